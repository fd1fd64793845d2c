/*
 * Enumerates the stages an update download and install flow can be in, including an error stage.
 */
package com.example.ui.screens.system

enum class OtaDownloadStage {
    IDLE,

    DOWNLOADING,

    AWAITING_INSTALL_PERMISSION,

    INSTALLING,

    ERROR,
}
