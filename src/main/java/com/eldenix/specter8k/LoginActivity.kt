/*
 * Signs the user in from a username and password form. A click validates the fields, disables the
 * button and authenticates on a background thread against the primary host. It retries the backup
 * host only after a network failure. The result returns to the UI thread, which either stores the
 * session and account and opens the home screen, or shows an error.
 */
package com.eldenix.specter8k

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

class LoginActivity : Activity() {

    /**
     * Resources and strings for this activity are resolved through the context returned by
     * Lang.wrap.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Lang.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Ui.applyOrientation(this)
        setContentView(R.layout.activity_login)

        val etUser = findViewById<EditText>(R.id.etUsername)
        val etPass = findViewById<EditText>(R.id.etPassword)
        val tvError = findViewById<TextView>(R.id.tvError)
        val btn = findViewById<Button>(R.id.btnLogin)

        btn.setOnClickListener {
            // Only the username is trimmed; the password is sent exactly as typed.
            val user = etUser.text.toString().trim()
            val pass = etPass.text.toString()
            if (user.isEmpty() || pass.isEmpty()) {
                showError(tvError, getString(R.string.login_empty)); return@setOnClickListener
            }
            tvError.visibility = View.GONE
            // The button stays disabled until the UI-thread callback re-enables it, which blocks
            // repeated taps while a request is in flight.
            btn.isEnabled = false
            btn.text = getString(R.string.logging_in)
            val cfg = AppStore.loadConfig(this)
            thread {
                var host = cfg.primaryHost
                var result = XtreamApi.authenticate(host, user, pass)
                // Primary unreachable -> try backup
                if (!result.ok && result.message == "network" && cfg.backupHost.isNotBlank()) {
                    // A non-network failure, such as rejected credentials, skips this retry. A
                    // blank backup host also skips it, so the primary's result stands.
                    host = cfg.backupHost
                    result = XtreamApi.authenticate(host, user, pass)
                }
                runOnUiThread {
                    btn.isEnabled = true
                    btn.text = getString(R.string.login_button)
                    if (result.ok) {
                        // expiryUnix is in seconds, hence the multiply by 1000 to get the
                        // milliseconds Date expects. A value of 0 or below is stored as an empty
                        // string.
                        val exp = if (result.expiryUnix > 0)
                            SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(result.expiryUnix * 1000))
                        else ""
                        // The host that accepted the login becomes the active one.
                        AppStore.setActiveHost(this, host)
                        AppStore.saveSession(this, user, pass, exp)
                        // Save the credential set as a reusable account.
                        AccountsStore.addOrUpdate(this, user, pass, exp)
                        startActivity(Intent(this, HomeComposeActivity::class.java))
                        // finish removes the login screen, so Back from the home screen does not
                        // return here.
                        finish()
                    } else {
                        val msg = if (result.message == "network") getString(R.string.login_network_error)
                                  else getString(R.string.login_failed)
                        showError(tvError, msg)
                    }
                }
            }
        }
    }

    private fun showError(tv: TextView, msg: String) {
        tv.text = msg; tv.visibility = View.VISIBLE
    }
}
