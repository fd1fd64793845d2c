package com.example

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import com.example.push.PushNotifier
import com.example.ui.screens.SubScreen
import com.example.ui.screens.WinBateApp
import com.example.ui.theme.MyApplicationTheme
import com.example.ui.viewmodel.MainViewModel

/**
 * The launcher activity: its content is the app's shell inside MyApplicationTheme. It starts the
 * view model, tells it when the app comes to and leaves the foreground, asks for the notification
 * permission, and opens what a push notification names (its screen and url extras).
 */
class MainActivity : ComponentActivity() {
    /** Built by a factory of this activity's own Application (the shared default keeps the first one it saw). */
    val viewModel: MainViewModel by viewModels { ViewModelProvider.AndroidViewModelFactory(application) }

    /** The sub-screen the shell shows; SubScreen.NONE shows the tabs. */
    private val subScreen = mutableStateOf(SubScreen.NONE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.bootstrap()
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) = viewModel.setAppForeground(true)
            override fun onStop(owner: LifecycleOwner) = viewModel.setAppForeground(false)
        })
        routePush(intent)
        // Android 13+ posts no notification until the user allows it: asked once, when the app starts.
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
        setContent {
            MyApplicationTheme {
                WinBateApp(viewModel, subScreen)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        routePush(intent)
    }

    /** A push's screen is a SubScreen name (e.g. REQUESTS_HISTORY); its url opens in the browser. */
    private fun routePush(intent: Intent?) {
        intent?.getStringExtra(PushNotifier.EXTRA_SCREEN)
            ?.let { name -> SubScreen.entries.firstOrNull { it.name.equals(name, ignoreCase = true) } }
            ?.let { subScreen.value = it }
        intent?.getStringExtra(PushNotifier.EXTRA_URL)?.takeIf { it.isNotBlank() }?.let { url ->
            runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        }
        // Handled once: a recreated activity does not open them again.
        intent?.removeExtra(PushNotifier.EXTRA_SCREEN)
        intent?.removeExtra(PushNotifier.EXTRA_URL)
    }
}
