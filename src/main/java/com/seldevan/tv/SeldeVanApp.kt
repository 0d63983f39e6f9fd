/*
 * Runs once per process: installs a process-wide cookie store accepting every cookie, then
 * initialises the singletons, starting IdleWatch after Prefs and RadioPlayer, which its ticks
 * query.
 */
package com.seldevan.tv

import android.app.Application
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy

/**
 * Application singleton. Installs a JVM-wide CookieManager and initialises
 * the app-wide singletons.
 */
class SeldeVanApp : Application() {

    override fun onCreate() {
        super.onCreate()
        CookieHandler.setDefault(CookieManager(null, CookiePolicy.ACCEPT_ALL))
        Prefs.init(this)
        Favourites.init(this)
        Speech.init(this)
        RadioPlayer.init(this)
        // Screensaver-returns-home — global activity-lifecycle watch.
        IdleWatch.start(this)
    }
}
