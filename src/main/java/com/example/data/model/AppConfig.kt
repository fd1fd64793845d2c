/*
 * Groups the app's configuration into optional sections, each defaulting to null so a missing
 * section simply stays null.
 */
package com.example.data.model

data class AppConfig(
    val brand: BrandConfig? = null,
    val localization: LocalizationConfig? = null,
    val providers: ProvidersConfig? = null,
    val layout: LayoutConfig? = null,
    val version: VersionConfig? = null,
    val maintenance: MaintenanceConfig? = null,
    val support: SupportConfig? = null,
    val features: FeaturesConfig? = null,
    val defaults: DefaultsConfig? = null,
    val turnoverRule: TurnoverRuleConfig? = null,
    val serverTime: String? = null,
)
