/*
 * Walks the app from a launcher start the way a user would and records every screen on the way.
 * Each step launches the current intent and waits until the activity starts another one or has
 * been idle for 8 s. It then prints the screen's visible and Compose texts, plus any open dialog's
 * message, and writes a PNG of the window under target/start. Screens that wait for input, the
 * language gate and the login, are answered by answer, which returns the intent they lead to. The
 * walk ends when a screen leads nowhere or after 8 steps.
 */
package com.eldenix.specter8k

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import panel.PanelServer

/**
 * The start run (README): the stand-in panel on 127.0.0.1, its address given to the app as the
 * cached panel config, then SplashActivity launched as the launcher would. Every activity the app
 * starts is followed: its texts are printed and a PNG of it is written under target/start/.
 * The language gate is answered with English and the login with the panel's demo account.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createEmptyComposeRule().also { Panel.compose = it }

    @Test fun run() {
        PanelServer().use { panel ->
            Panel.useConfig(panel.host)
            val out = File("target/start").apply { mkdirs() }
            var intent: Intent? = Intent(Panel.ctx, SplashActivity::class.java)
                .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            var step = 0
            // The cap of 8 steps ends the walk even if screens keep starting one another.
            while (intent != null && step < 8) {
                step++
                val name = intent.component!!.shortClassName.trimStart('.')
                val scenario = ActivityScenario.launch<Activity>(intent)
                var next: Intent? = null
                // Polls for up to 20 s. The wait ends as soon as an activity is started, or once
                // settled reports 8 s without one.
                Panel.waitFor(20_000) { next = shadowOf(Panel.app).nextStartedActivity; next != null || settled() }
                var activity: Activity? = null
                scenario.onActivity { activity = it }
                println("== $step $name")
                activity?.let { describe(it, File(out, "$step-$name.png")) }
                // answer acts only when the screen started nothing by itself.
                if (next == null) next = answer(name, panel)
                intent = next
            }
        }
    }

    /**
     * Zero means timing has not started. settled starts the clock on its first call after that,
     * and answer resets it to zero.
     */
    private var lastPoll = 0L
    private fun settled(): Boolean {
        if (lastPoll == 0L) lastPoll = System.currentTimeMillis()
        return System.currentTimeMillis() - lastPoll > 8_000
    }

    /** What a user does on the screens that wait for one. */
    private fun answer(screen: String, panel: PanelServer): Intent? {
        lastPoll = 0L
        when (screen) {
            "LanguageGateActivity" -> rule.onNodeWithText("English").performClick()
            "LoginComposeActivity" -> {
                rule.onNodeWithText(Panel.ctx.getString(R.string.username_label)).performTextInput(panel.user)
                rule.onNodeWithText(Panel.ctx.getString(R.string.password_label)).performTextInput(panel.pass)
                rule.onNodeWithText(Panel.ctx.getString(R.string.login_button)).performClick()
            }
            else -> return null
        }
        var next: Intent? = null
        // Waits for whatever activity the answered screen starts next.
        Panel.waitFor { next = shadowOf(Panel.app).nextStartedActivity; next != null }
        return next
    }

    /**
     * Gathers the text of shown, non-blank TextViews, and for any Compose root in the view tree
     * walks its unmerged semantics nodes for Text and EditableText. It adds the message of a
     * showing AlertDialog and prints each text once.
     */
    private fun describe(activity: Activity, png: File) {
        val texts = mutableListOf<String>()
        fun node(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { texts.add(it.text) }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { texts.add(it.text) }
            n.children.forEach { node(it) }
        }
        fun walk(v: View) {
            if (v is TextView && v.isShown && v.text.isNotBlank()) texts.add(v.text.toString())
            if (v is ViewRootForTest) node(v.semanticsOwner.unmergedRootSemanticsNode)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.let { texts.add("[dialog] " + shadowOf(it).message) }
        println(texts.distinct().joinToString("\n") { "   $it" })
        val root = activity.window.decorView
        // A window of zero width or height has not been laid out, and Bitmap.createBitmap rejects
        // zero sizes, so no PNG is written then.
        if (root.width > 0 && root.height > 0) {
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("   -> $png")
        }
    }
}
