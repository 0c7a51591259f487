/*
 * Shows a privacy consent screen before the main activity and skips it when consent is already
 * stored or arrives as an intent extra. Both onCreate and onNewIntent check the extra first, then
 * the flag stored through PrivacyManager. Either way, the current intent is forwarded to
 * MainActivity and this activity finishes. Only when neither holds is the layout shown and its
 * listeners bound. Accepting stores consent and then forwards; declining or pressing back ends the
 * app.
 */
package com.elnonix.pro.app

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity

import com.data.response.app.MainActivity

import core.PrivacyManager
import core.StringDecoder2

import locale.LocaleWrapper

class PrivacyGateActivity : AppCompatActivity() {

    private fun isPrivacyAccepted(): Boolean {
        return PrivacyManager.isAccepted(context = this)
    }

    private fun bindClickListeners() {
        val termsLink: TextView = findViewById(R.id.termsLink)
        val policyLink: TextView = findViewById(R.id.policyLink)
        val declineButton: TextView = findViewById(R.id.declineButton)
        val acceptButton: TextView = findViewById(R.id.acceptButton)

        termsLink.setOnClickListener {
            openUrl(url = StringDecoder2.decode(byteArrayOf(), byteArrayOf()))
        }

        policyLink.setOnClickListener {
            openUrl(url = StringDecoder2.decode(byteArrayOf(), byteArrayOf()))
        }

        declineButton.setOnClickListener {
            exitApp()
        }

        // Consent is stored before navigating, so MainActivity and later launches already see it.
        acceptButton.setOnClickListener {
            markPrivacyAccepted()
            openMainActivity()
        }
    }

    /**
     * The callback is enabled from the start, so back never returns to an earlier screen and
     * always goes through exitApp.
     */
    private fun registerBackCallback() {
        onBackPressedDispatcher.addCallback(
            owner = this,
            onBackPressedCallback = object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    exitApp()
                }
            }
        )
    }

    // The extra may arrive as a boolean, an int or long of 1, or a matching string.
    private fun isAcceptedByIntent(): Boolean {
        val sourceIntent: Intent = intent ?: return false
        val key: String = EXTRA_PRIVACY_ACCEPTED
        // Each typed getter below returns its default when the stored value has another type, so
        // the types are tried in turn. For example, an Int extra of 1 fails the boolean check and
        // passes the int check.
        if (!sourceIntent.hasExtra(key)) {
            return false
        }

        if (sourceIntent.getBooleanExtra(key, false)) {
            return true
        }
        if (sourceIntent.getIntExtra(key, 0) == 1) {
            return true
        }
        if (sourceIntent.getLongExtra(key, 0L) == 1L) {
            return true
        }

        // An extra of a type not tested above gives null here, and the method returns false.
        val textValue: String = sourceIntent.getStringExtra(key) ?: return false
        return textValue == StringDecoder2.decode(byteArrayOf(), byteArrayOf()) ||
            textValue.equals(
                StringDecoder2.decode(byteArrayOf(), byteArrayOf()),
                ignoreCase = true
            )
    }

    private fun markPrivacyAccepted() {
        PrivacyManager.markAccepted(context = this)
    }

    private fun openMainActivity() {
        // Copying the launching intent carries its data and extras, including the consent extra,
        // on to MainActivity. With CLEAR_TOP and SINGLE_TOP, an existing MainActivity in the task
        // receives it through onNewIntent instead of a new copy being stacked.
        val nextIntent: Intent = Intent(intent)
        nextIntent.setClass(this, MainActivity::class.java)
        nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(nextIntent)
        finish()
    }

    private fun openUrl(url: String) {
        // A failure to start the intent, such as when no app can handle it, is swallowed, so
        // tapping the link does nothing instead of crashing.
        runCatching {
            val browserIntent: Intent = Intent(
                StringDecoder2.decode(byteArrayOf(), byteArrayOf()),
                Uri.parse(url)
            )
            startActivity(browserIntent)
        }
    }

    private fun exitApp() {
        // Finishes this activity and the ones below it in the task that share its affinity, then
        // ends the process.
        finishAffinity()
        System.exit(0)
        throw RuntimeException(StringDecoder2.decode(byteArrayOf(), byteArrayOf()))
    }

    override fun applyOverrideConfiguration(overrideConfiguration: Configuration?) {
        super.applyOverrideConfiguration(
            LocaleWrapper.wrap(overrideConfiguration)
        )
    }

    /**
     * Resources loaded by this activity then use the locale configuration supplied by
     * LocaleWrapper.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleWrapper.wrapContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra is checked first because it also records consent, while the stored flag only
        // forwards.
        if (isAcceptedByIntent()) {
            markPrivacyAccepted()
            openMainActivity()
            return
        }
        if (isPrivacyAccepted()) {
            openMainActivity()
            return
        }
        // Reached only when consent is neither passed in nor stored.
        setContentView(R.layout.activity_privacy_gate)
        bindClickListeners()
        registerBackCallback()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the intent makes isAcceptedByIntent and openMainActivity read the new intent,
        // not the one that first launched this activity.
        setIntent(intent)
        if (isAcceptedByIntent()) {
            markPrivacyAccepted()
            openMainActivity()
            return
        }
        // If consent is still missing, the gate screen already showing stays as it is.
        if (isPrivacyAccepted()) {
            openMainActivity()
        }
    }

    private companion object {
        @JvmField
        val EXTRA_PRIVACY_ACCEPTED: String =
            StringDecoder2.decode(byteArrayOf(), byteArrayOf())
    }
}
