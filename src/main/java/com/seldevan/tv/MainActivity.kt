/*
 * Routes on launch to WelcomeActivity or PairActivity, after a background panel round-trip that
 * may drop a stale pairing.
 */
package com.seldevan.tv

import android.content.Intent
import android.os.Bundle

/**
 * Launcher entry point — routes to the pairing screen when the device hasn't
 * been paired with a room yet, otherwise straight to the guest-facing welcome.
 */
class MainActivity : TvActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PanelClient.runAsync {
            // Failures here are ignored; routing goes on regardless.
            try { PanelClient.recognise() } catch (e: Exception) {}
            // pollSignOut is asked only when paired. A true result clears the pairing, so the
            // isPaired check below then picks PairActivity.
            if (Prefs.isPaired && PanelClient.pollSignOut()) {
                Prefs.forgetPairing()   // the panel signed us out — stale token
            }
            runOnUiThread {
                val next = if (Prefs.isPaired) WelcomeActivity::class.java
                           else PairActivity::class.java
                startActivity(Intent(this, next))
                // finish removes this router from the back stack.
                finish()
            }
        }
    }
}
