package com.eldenix.specter8k

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import java.util.Locale

/** In-app language selection. */
object Lang {
    /**
     * CODES and NAMES are parallel lists. The stored language is an index into both.
     */
    val CODES = listOf("ar", "en", "it", "es", "fr", "de", "pt", "tr")
    val NAMES = listOf("العربية", "English", "Italiano", "Español", "Français", "Deutsch", "Português", "Türkçe")

    /**
     * A stored index out of range falls back to Arabic, while an unknown device language falls
     * back to English.
     */
    fun code(ctx: Context): String = CODES.getOrElse(effectiveIndex(ctx)) { "ar" }

    /** True once the user has explicitly chosen a language (or already signed in). */
    fun hasChosen(ctx: Context): Boolean = SettingsStore.langChosen(ctx) || AppStore.hasSession(ctx)

    /** Best language from the device locale, falling back to English. */
    fun deviceIndex(): Int {
        val lang = try { Resources.getSystem().configuration.locales.get(0).language } catch (_: Throwable) { "en" }
        val i = CODES.indexOf(lang)
        return if (i >= 0) i else 1 // 1 = English
    }

    /** Device-based until the user chooses, then their explicit pick. */
    fun effectiveIndex(ctx: Context): Int = if (hasChosen(ctx)) SettingsStore.lang(ctx) else deviceIndex()

    /** Pick a language explicitly (overrides the device default). */
    fun choose(ctx: Context, idx: Int) { SettingsStore.setLang(ctx, idx) }

    fun locale(ctx: Context): Locale = Locale.forLanguageTag(code(ctx))

    /**
     * Arabic is the only right-to-left code in the list.
     */
    fun isRtl(ctx: Context): Boolean = code(ctx) == "ar"

    /** Wrap a base context so resources, strings and layout direction reflect the chosen language. */
    fun wrap(base: Context): Context {
        val locale = try {
            val code = CODES.getOrElse(effectiveIndex(base)) { "ar" }
            Locale.forLanguageTag(code)
        } catch (_: Throwable) { Locale.forLanguageTag("ar") }
        // Sets the process-wide default so Locale-dependent formatting also follows the chosen
        // language.
        Locale.setDefault(locale)
        val cfg = Configuration(base.resources.configuration)
        cfg.setLocale(locale)
        cfg.setLayoutDirection(locale)
        return base.createConfigurationContext(cfg)
    }
}
