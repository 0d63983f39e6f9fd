/*
 * Collects a pairing code typed on the TV, trades it with the panel for a device credential and
 * line settings, and then opens the welcome screen. submit() checks the code's length, locks the
 * screen through setBusy and runs the panel calls inside PanelClient.runAsync. Both success and
 * failure come back through runOnUiThread, which unlocks the screen again. showError is the one
 * place the error label is shown or hidden.
 */
package com.seldevan.tv

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import org.json.JSONObject

/**
 * Pairing screen: takes the pairing code from the panel. A successful pair
 * stores the device credential and the line in Prefs, then moves to Welcome.
 */
class PairActivity : TvActivity() {

    private lateinit var codeInput: EditText
    private lateinit var errorView: TextView
    private lateinit var busy: ProgressBar
    private lateinit var connectBtn: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pair)
        codeInput = findViewById(R.id.codeInput)
        errorView = findViewById(R.id.pairError)
        busy = findViewById(R.id.pairBusy)
        connectBtn = findViewById(R.id.connectBtn)

        // The button and the keyboard's Done action both lead to submit(). Other editor actions
        // return false, so their default handling still runs.
        connectBtn.setOnClickListener { submit() }
        codeInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) { submit(); true } else false
        }
        codeInput.requestFocus()
    }

    private fun submit() {
        val code = codeInput.text.toString().trim()
        // Length is counted after trimming, so "  12 " (two characters) is rejected without any
        // panel call.
        if (code.length < 4) {
            showError("Type the pairing code from the panel first.")
            return
        }
        // Disabling the input and the button before the call stops a second press from starting a
        // parallel pairing request.
        setBusy(true)
        showError(null)

        PanelClient.runAsync {
            try {
                PanelClient.recognise()
                val resp = PanelClient.call(
                    "pairEnrolmentCode",
                    JSONObject()
                        .put("code", code)
                        .put("deviceKey", Prefs.getDeviceKey())
                        .put("label", "SeldeVan TV")
                )
                // A staff-app pairing code is rejected with a pointer to the right panel button.
                val appKind = resp.optString("appKind", "guest_tv")
                // A response without appKind defaults to "guest_tv" and is accepted.
                if (appKind != "guest_tv") {
                    throw PanelException("That code is for SeldeVan Post, the staff app. Use a pairing code from the panel's Pair a TV button.")
                }
                val credential = resp.optString("deviceCredential", "")
                if (credential.isEmpty()) throw PanelException("That code did not work \u2014 check it in the panel and try again.")

                val line = resp.optJSONObject("line")
                Prefs.deviceCredential = credential
                // A missing or zero deviceId leaves any stored Prefs.deviceId unchanged.
                val deviceId = resp.optInt("deviceId", 0)
                if (deviceId > 0) Prefs.deviceId = deviceId
                Prefs.propertyName = resp.optString("propertyName", "")
                // The top-level roomNumber wins. The line's roomNumber is only the fallback, and
                // after that an empty string.
                Prefs.roomNumber = resp.optString("roomNumber", line?.optString("roomNumber", "") ?: "")
                // Without a line object, the stored server, login and subscriberId keep their
                // previous values.
                if (line != null) {
                    Prefs.lineServerUrl = line.optString("serverUrl", "")
                    Prefs.lineUsername = line.optString("username", "")
                    Prefs.linePassword = line.optString("password", "")
                    Prefs.subscriberId = line.optInt("subscriberId", 0)
                }
                runOnUiThread {
                    setBusy(false)
                    startActivity(Intent(this, WelcomeActivity::class.java))
                    // finish() removes the pairing screen, so Back from Welcome does not return
                    // here.
                    finish()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    setBusy(false)
                    // Any exception lands here, including the PanelException texts above. One
                    // without a message gets the generic hint.
                    showError(e.message ?: "That code did not work \u2014 check it in the panel and try again.")
                }
            }
        }
    }

    private fun setBusy(on: Boolean) {
        busy.visibility = if (on) View.VISIBLE else View.GONE
        connectBtn.isEnabled = !on
        codeInput.isEnabled = !on
    }

    private fun showError(msg: String?) {
        // Both null and "" hide the label, which is how submit clears an old error before a new
        // attempt.
        if (msg.isNullOrEmpty()) {
            errorView.visibility = View.GONE
        } else {
            errorView.text = msg
            errorView.visibility = View.VISIBLE
        }
    }
}
