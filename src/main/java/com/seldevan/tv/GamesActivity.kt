/*
 * Shows a web arcade page in a WebView behind a native access-code gate and steers that page with
 * injected JavaScript. onCreate asks the panel for the arcade URL in a background call, then opens
 * the page if a code is stored or shows the gate. Each finished load seeds the code into the page,
 * and verifySeed checks a moment later whether the page opened. Select-key, touch and mouse-button
 * presses are timestamped, and delayed checks press the page's visible Start control when the
 * press came after that control appeared. ArcadeBridge flags for the popover and store let Back
 * close those before navigating back.
 */
package com.seldevan.tv

import android.graphics.Bitmap
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.security.MessageDigest
import org.json.JSONObject

/**
 * The arcade screen: a web arcade page behind a native access-code gate.
 * Once the page is open, Start presses (touch, mouse button or select key)
 * that the page's start screens miss are re-delivered to the start control.
 */
class GamesActivity : TvActivity() {

    /**
     * Hidden while the gate shows; openArcade makes it visible and loads arcadeUrl into it.
     */
    private lateinit var web: WebView
    /**
     * Covers the page during loads and after a main-frame error; only onPageFinished's reveal
     * branch, verifySeed's success branch and showGate hide it.
     */
    private lateinit var veil: View
    /**
     * Set to the opening message in openArcade and to the connection message when the main frame
     * fails to load.
     */
    private lateinit var status: TextView
    /**
     * Native code form; while it is VISIBLE, focus requests, key stamping, both press checks and
     * Back handling all leave the page alone.
     */
    private lateinit var gate: View
    private lateinit var codeInput: EditText
    private lateinit var gateError: TextView

    /**
     * Replaced in onCreate by a non-empty gamesPanelLink from the panel; written in the background
     * call and read later by openArcade on the UI thread.
     */
    private var arcadeUrl = "https://arcade-panel.example"
    /**
     * True once the stored code has been seeded into the current load, so the reload that
     * seedAndOpen may start only reveals the page; openArcade and a gate or reload result in
     * verifySeed clear it.
     */
    private var seeded = false
    /**
     * Limits verifySeed to one owner-unlock reload per openArcade.
     */
    private var ownerReloadTried = false
    /**
     * Mirrors of the page's game popover and store modal, set through ArcadeBridge; onKeyDown
     * reads them to choose what Back closes, and showGate and openArcade reset them.
     */
    private var gamePopOpen = false
    private var storeOpen = false

    /**
     * Time of the last fresh select or enter press; keyPressChecked true means no check is
     * pending, so extra posted runKeyCheck calls return at once.
     */
    private var keyPressEpochMs = 0L
    private var keyPressChecked = true
    /**
     * Last touch or mouse press: its time and its position as a fraction of the web view's width
     * and height. A value of -1 means no press has been recorded yet. pressChecked marks whether
     * that press has been checked.
     */
    private var pressEpochMs = 0L
    private var pressFx = -1f
    private var pressFy = -1f
    private var pressChecked = true

    /**
     * Views must be found before the client and listeners that use them are set up. The panel call
     * comes last, so openArcade or showGate find everything wired.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_games)
        // Applied once here; onWindowFocusChanged reapplies it each time window focus returns.
        applyImmersive()

        web = findViewById(R.id.gamesWeb)
        veil = findViewById(R.id.gamesVeil)
        status = findViewById(R.id.gamesStatus)
        gate = findViewById(R.id.gamesGate)
        codeInput = findViewById(R.id.gamesCodeInput)
        gateError = findViewById(R.id.gamesGateError)

        // JavaScript and DOM storage are needed for the injected scripts and the page's
        // localStorage code. No cache means each load is fetched fresh. Zoom, wide viewport and
        // overview mode are all off.
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            loadWithOverviewMode = false
            useWideViewPort = false
            setSupportZoom(false)
            cacheMode = WebSettings.LOAD_NO_CACHE
        }
        web.setInitialScale(100)
        web.clearCache(true)
        // The injected scripts call the bridge by the literal name SeldeVanGamesBridge, so
        // BRIDGE_NAME and those scripts must change together.
        web.addJavascriptInterface(ArcadeBridge(), BRIDGE_NAME)
        web.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // Cover the page while it loads.
                veil.visibility = View.VISIBLE
                // Loads started from inside the page also pull key focus back to the web view
                // unless the gate is showing.
                assertWebFocus()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // Seed the stored code once per load; otherwise just reveal the page.
                if (!seeded && Prefs.arcadeCode.isNotEmpty()) {
                    seeded = true
                    seedAndOpen()
                    web.requestFocus()
                } else {
                    veil.visibility = View.GONE
                    web.requestFocus()
                }
                // Each watcher checks its own window flag, so running both on every finished load
                // installs each of them once per page document, including after a reload.
                web.evaluateJavascript(POP_WATCH_JS, null)
                web.evaluateJavascript(STORE_WATCH_JS, null)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // Only a main-frame failure shows the message and the veil; failed sub-resources
                // are ignored.
                if (request?.isForMainFrame == true) {
                    status.text = "The arcade could not be reached — check this TV's " +
                        "internet connection, then come back."
                    veil.visibility = View.VISIBLE
                }
            }
        }

        // The web view takes key focus for D-pad navigation.
        web.isFocusable = true
        web.isFocusableInTouchMode = true

        // Observe touches only, so a Start press the page missed can be re-delivered.
        web.setOnTouchListener { _, ev ->
            when (ev.actionMasked) {
                // A quick tap with DOWN at 0 and UP at 100 queues checks at 700 and 450 ms; the
                // 450 ms one runs first and consumes the press. On a 1 s hold, the DOWN check at
                // 700 ms runs and the UP one finds it already checked.
                MotionEvent.ACTION_DOWN -> notePress(ev.x, ev.y)
                MotionEvent.ACTION_UP -> schedulePressCheck(PRESS_CHECK_UP_MS)
            }
            false   // observe only — the WebView's own gesture stays untouched
        }

        findViewById<Button>(R.id.gamesEnterBtn).setOnClickListener { submitGate() }
        // GO or DONE from the on-screen keyboard submits like the Enter button; other actions
        // return false and get default handling.
        codeInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE) {
                submitGate(); true
            } else false
        }

        // Ask the panel for the arcade's URL, then open it or show the code gate.
        PanelClient.runAsync {
            try {
                // A thrown call or an empty or missing gamesPanelLink leaves arcadeUrl as it was.
                val r = PanelClient.call("checkGamesAccess", JSONObject())
                (r.optString("gamesPanelLink", "").takeIf { it.isNotEmpty() })
                    ?.let { arcadeUrl = it }
            } catch (e: Exception) {
                // Unreachable panel: keep the default arcade URL.
            }
            runOnUiThread {
                // Decided only after the URL lookup, so openArcade always loads the final URL;
                // Prefs is read at this moment.
                if (Prefs.arcadeCode.isNotEmpty()) openArcade() else showGate()
            }
        }
    }

    // ---- gate ----

    private fun showGate(note: String? = null) {
        // Clearing the popover and store flags makes Back fall through to default handling while
        // the gate is up. A null note leaves the previous error line as it was.
        veil.visibility = View.GONE
        web.visibility = View.GONE
        gamePopOpen = false
        storeOpen = false
        gate.visibility = View.VISIBLE
        if (note != null) { gateError.text = note; gateError.visibility = View.VISIBLE }
        codeInput.requestFocus()
    }

    private fun submitGate() {
        // Uppercased, then stripped of everything outside A-Z and 0-9 before hashing, so " ab-12 "
        // is tried as "AB12" and the stored code is always plain letters and digits.
        val code = codeInput.text.toString().uppercase().replace(NON_CODE_CHARS, "")
        when {
            // Both branches require a non-empty code, so a blank entry always reaches the error
            // branch. A valid code replaces any stored code.
            code.isNotEmpty() && sha256Hex(code) in VALID_CODE_HASHES -> {
                Prefs.arcadeCode = code
                gateError.visibility = View.GONE
                openArcade()
            }
            // arcadeOwnerUnlocked is only ever set true in this activity; forgetArcadeCode clears
            // the code but not this flag.
            code.isNotEmpty() && sha256Hex(code) == OWNER_HASH -> {
                // Owner bypass: remember that this TV is unlocked for free play.
                // The owner code is only stored when no code is stored yet.
                Prefs.arcadeOwnerUnlocked = true
                if (Prefs.arcadeCode.isEmpty()) Prefs.arcadeCode = code
                gateError.visibility = View.GONE
                openArcade()
            }
            else -> {
                gateError.text = "That code did not work — check it and try again."
                gateError.visibility = View.VISIBLE
                // Selecting the bad entry lets the next typing replace it.
                codeInput.selectAll()
            }
        }
    }

    // ---- arcade ----

    private fun openArcade() {
        gate.visibility = View.GONE
        status.text = "Opening the arcade…"
        veil.visibility = View.VISIBLE
        // Resetting these before the load makes the next onPageFinished seed the stored code, and
        // lets verifySeed try one owner reload.
        seeded = false
        ownerReloadTried = false
        gamePopOpen = false
        storeOpen = false
        web.visibility = View.VISIBLE
        web.requestFocus()
        web.loadUrl(arcadeUrl)
    }

    /**
     * Stores the code in the page's localStorage, hooks its change-code
     * buttons, overlay and game title screens, and opens the arcade view
     * directly (or reloads so the page picks up the stored code).
     */
    private fun seedAndOpen() {
        // Prefs.arcadeOwnerUnlocked is read while the script is built, so the free-play block is
        // included only when the owner flag is already set.
        val code = Prefs.arcadeCode   // alphanumeric — safe inside the JS literal
        // In order, the script stores the code under seldevanArcadeCode. It hooks the change-code
        // buttons to call forgetArcadeCode and wraps showOverlay and hideOverlay to stamp
        // __seldevanOverlayAt and __seldevanOverlayGoneAt. It starts a 500 ms scan that stamps
        // __seldevanTitleAt when a title screen, start id or start-worded button is visible inside
        // cineFrame, resetting it to 0 when none is. Finally it opens the arcade with showArcade,
        // or reloads so the page reads the stored code. Flags stop any hook from wrapping twice.
        val js = """
            (function () {
              try {
                localStorage.setItem('seldevanArcadeCode', '$code');
                ['changeCodeTop', 'changeCodeBottom'].forEach(function (id) {
                  var b = document.getElementById(id);
                  if (b && !b.dataset.seldevanHook) {
                    b.dataset.seldevanHook = '1';
                    b.addEventListener('click', function () {
                      try { SeldeVanGamesBridge.forgetArcadeCode(); } catch (e) {}
                    });
                  }
                });
                try {
                  if (typeof showOverlay === 'function' && !window.__seldevanOverlayHook) {
                    window.__seldevanOverlayHook = true;
                    window.__seldevanOverlayAt = 0;
                    var __origShowOverlay = showOverlay;
                    showOverlay = function () {
                      window.__seldevanOverlayAt = Date.now();
                      return __origShowOverlay.apply(this, arguments);
                    };
                    if (typeof hideOverlay === 'function') {
                      var __origHideOverlay = hideOverlay;
                      hideOverlay = function () {
                        window.__seldevanOverlayAt = 0;
                        window.__seldevanOverlayGoneAt = Date.now();
                        return __origHideOverlay.apply(this, arguments);
                      };
                    }
                  }
                } catch (e) {}
                try {
                  if (!window.__seldevanTitleHook) {
                    window.__seldevanTitleHook = true;
                    window.__seldevanTitleAt = 0;
                    window.__seldevanTitleScan = function () {
                      var vis = false;
                      try {
                        var pop = document.getElementById('gamePop');
                        var fr = document.getElementById('cineFrame');
                        if (pop && !pop.hidden && fr && fr.contentDocument) {
                          var d = fr.contentDocument;
                          var fw = fr.contentWindow;
                          var visEl = function (e) {
                            if (!e) return false;
                            try {
                              var cs = fw.getComputedStyle(e);
                              return cs.display !== 'none' && cs.visibility !== 'hidden' &&
                                e.getClientRects().length > 0;
                            } catch (e2) { return false; }
                          };
                          var titleIds = ['scr-title', 'screen-title', 'titleScreen'];
                          for (var t = 0; t < titleIds.length && !vis; t++) {
                            if (visEl(d.getElementById(titleIds[t]))) vis = true;
                          }
                          var startIds = ['btnStart', 'startBtn', 'btn-start', 'csBegin',
                            'btn-play', 'cinePlay', 'btn-run', 'runBtn'];
                          for (var i = 0; i < startIds.length && !vis; i++) {
                            if (visEl(d.getElementById(startIds[i]))) vis = true;
                          }
                          if (!vis) {
                            var btns = d.querySelectorAll('button');
                            for (var j = 0; j < btns.length; j++) {
                              var tx = (btns[j].textContent || '').trim();
                              if (!visEl(btns[j])) continue;
                              if (/again/i.test(tx) || /^how to/i.test(tx)) continue;
                              if (/(start|begin)/i.test(tx) ||
                                  /^(\u25B6|\u25BA)?\s*(play|run)\b/i.test(tx)) {
                                vis = true;
                                break;
                              }
                            }
                          }
                        }
                      } catch (e) {}
                      if (vis && !window.__seldevanTitleAt) {
                        window.__seldevanTitleAt = Date.now();
                      }
                      if (!vis) window.__seldevanTitleAt = 0;
                    };
                    setInterval(window.__seldevanTitleScan, 500);
                    window.__seldevanTitleScan();
                  }
                } catch (e) {}
                if (typeof showArcade === 'function') {
                  currentCode = '${code}';
                  showArcade();
                  ${if (Prefs.arcadeOwnerUnlocked) """
                      try {
                        localStorage.setItem('seldevanArcadeOwnerUnlocked', '1');
                        if (typeof setFreePlay === 'function') {
                          ownerUnlocked = true;
                          if (typeof closeOwner === 'function') closeOwner();
                          setFreePlay(true);
                        }
                      } catch (e) {}
                  """.trimIndent() else ""}
                  return 'opened';
                }
                location.reload();
                return 'seeded';
              } catch (e) { return 'error'; }
            })()
        """.trimIndent()
        // The result is ignored; verifySeed reads the page state itself 1200 ms later, possibly on
        // the reloaded page.
        web.evaluateJavascript(js, null)
        // Check shortly afterwards whether the page actually opened.
        web.postDelayed({ verifySeed() }, GATE_CHECK_DELAY_MS)
    }

    private fun verifySeed() {
        // Returns 'gate' when the page's own gateView is showing. With owner unlock, it returns
        // 'open' only if ownerUnlocked, freePlay and the stored flag all hold, else 'locked'.
        // Without owner unlock it returns 'open'. The value arrives JSON-encoded with quotes, so
        // contains is used rather than equality.
        web.evaluateJavascript(
            """
            (function () {
              var g = document.getElementById('gateView');
              if (g && !g.hidden) return 'gate';
              ${if (Prefs.arcadeOwnerUnlocked) """
                  var ok = false;
                  try {
                    ok = (typeof ownerUnlocked !== 'undefined' && ownerUnlocked === true) &&
                         (typeof freePlay !== 'undefined' && freePlay === true) &&
                         localStorage.getItem('seldevanArcadeOwnerUnlocked') === '1';
                  } catch (e) {}
                  return ok ? 'open' : 'locked';
              """.trimIndent() else "return 'open';"}
            })()
            """.trimIndent()
        ) { result ->
            if (result?.contains("gate") == true) {
                // The page still shows its own gate: forget the code and ask again.
                Prefs.arcadeCode = ""
                seeded = false
                showGate("The arcade page would not open on this TV — try the code again.")
            } else if (result?.contains("locked") == true && !ownerReloadTried) {
                // Owner unlock did not take: reload once with the unlock flags set.
                ownerReloadTried = true
                // With seeded false, the reloaded page's onPageFinished seeds again and posts a
                // new verifySeed. If that one also reports 'locked', ownerReloadTried sends it to
                // the reveal branch below.
                seeded = false
                web.evaluateJavascript(
                    """
                    (function(){try{localStorage.setItem('seldevanArcadeOwnerUnlocked','1');localStorage.setItem('seldevanArcadeFreePlay','1');}catch(e){}location.reload();return 'reloading';})()
                    """.trimIndent(), null
                )
            } else {
                // Also reached for a null result, an 'error' result, or 'locked' after the one
                // reload.
                veil.visibility = View.GONE
                web.requestFocus()   // keys must reach the page, not the veil
            }
        }
    }

    /** Give the web view key focus whenever it is showing. */
    private fun assertWebFocus() {
        if (gate.visibility == View.VISIBLE) return   // the gate's form owns focus
        if (web.visibility == View.VISIBLE) web.requestFocus()
    }

    override fun onResume() {
        super.onResume()
        // Each resume puts D-pad keys back on the page unless the gate is showing.
        assertWebFocus()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Regaining window focus reapplies both the immersive flags and page focus.
        if (hasFocus) {
            applyImmersive()
            assertWebFocus()
        }
    }

    private fun applyImmersive() {
        // Sticky immersive full screen: the status and navigation bars stay hidden over a stable layout.
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
    }

    // ---- missed-press re-delivery ----

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // A fresh select/enter press on the open arcade is checked shortly after.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0 &&
            (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                event.keyCode == KeyEvent.KEYCODE_ENTER ||
                event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)
        ) {
            // Only the first DOWN, with repeatCount 0, of centre, enter or numpad enter is
            // stamped, so holding the key queues one check. The event is still passed on, so the
            // page gets its own key too.
            if (gate.visibility != View.VISIBLE && web.visibility == View.VISIBLE) {
                noteKeyPress()
            }
        }
        return super.dispatchKeyEvent(event)
    }

    private fun noteKeyPress() {
        // Each press restamps the time and posts its own check 350 ms later. Because
        // keyPressChecked is a single flag, the first check to run uses the newest stamp and the
        // later ones return.
        keyPressEpochMs = System.currentTimeMillis()
        keyPressChecked = false
        web.postDelayed({ runKeyCheck() }, KEY_CHECK_MS)
    }

    /** Presses the visible start control if the key press came after it appeared. */
    private fun runKeyCheck() {
        // The pending press is consumed before the gate test, so a press that finds the gate up is
        // dropped, not retried.
        if (keyPressChecked) return
        keyPressChecked = true
        if (gate.visibility == View.VISIBLE || web.visibility != View.VISIBLE) return
        // The Kotlin timestamp is spliced in as a number and compared with the page's Date.now
        // stamps, both epoch milliseconds. An open storeModal blocks any press. With the shell
        // overlay up, the press must come at least 250 ms after showOverlay, and then ovButton or
        // btnPlay is pressed. Otherwise, in cineFrame, it must come 250 ms after both the title
        // stamp and the overlay's hiding: a title at 10000, hiding at 10100 and a press at 10300
        // give 'predates-title'.
        val js = """
            (function () {
              var visEl = function (e) {
                if (!e) return false;
                try {
                  var cs = window.getComputedStyle(e);
                  return cs.display !== 'none' && cs.visibility !== 'hidden' &&
                    e.getClientRects().length > 0;
                } catch (e2) { return false; }
              };
              var pressOn = function (t) {
                try {
                  t.dispatchEvent(new PointerEvent('pointerdown', { bubbles: true, cancelable: true }));
                } catch (e) {}
                t.dispatchEvent(new MouseEvent('mousedown', { bubbles: true, cancelable: true }));
              };
              // v18: the store is the bridge's third state —
              // while Buy tokens is open the guest is shopping,
              // every key belongs to the page's own D-pad nav,
              // and the bridge delivers NOTHING, whatever the
              // stamps say (see the class doc). The live DOM
              // decides, at check time.
              var storeModal = document.getElementById('storeModal');
              if (storeModal && !storeModal.hidden) return 'store-open';
              var ov = document.getElementById('overlay');
              if (ov && !ov.hidden) {
                var at = window.__seldevanOverlayAt || 0;
                if (!at || $keyPressEpochMs < at + 250) return 'predates-overlay';
                var start = document.getElementById('ovButton');
                var play = document.getElementById('btnPlay');
                var target = visEl(start) ? start : (visEl(play) ? play : null);
                if (!target) return 'not-start';
                pressOn(target);
                return 'key-redelivered';
              }
              var pop = document.getElementById('gamePop');
              var fr = document.getElementById('cineFrame');
              if (!pop || pop.hidden || !fr) return 'no-title';
              var d = null;
              try { d = fr.contentDocument; } catch (e) {}
              if (!d) return 'no-title';
              var titleAt = window.__seldevanTitleAt || 0;
              if (!titleAt) return 'no-title';
              var goneAt = window.__seldevanOverlayGoneAt || 0;
              if ($keyPressEpochMs < Math.max(titleAt, goneAt) + 250) return 'predates-title';
              var fw = fr.contentWindow;
              var visInFrame = function (e) {
                if (!e) return false;
                try {
                  var cs = fw.getComputedStyle(e);
                  return cs.display !== 'none' && cs.visibility !== 'hidden' &&
                    e.getClientRects().length > 0;
                } catch (e2) { return false; }
              };
              var pressInFrame = function (t) {
                try {
                  t.dispatchEvent(new fw.PointerEvent('pointerdown', { bubbles: true, cancelable: true }));
                } catch (e) {}
                t.dispatchEvent(new fw.MouseEvent('mousedown', { bubbles: true, cancelable: true }));
              };
              var startText = function (e) {
                var tx = (e.textContent || '').trim();
                if (/again/i.test(tx) || /^how to/i.test(tx)) return false;
                return /(start|begin)/i.test(tx) ||
                  /^(\u25B6|\u25BA)?\s*(play|run)\b/i.test(tx);
              };
              var control = null;
              var ids = ['btnStart', 'startBtn', 'btn-start', 'csBegin',
                'btn-play', 'cinePlay', 'btn-run', 'runBtn'];
              for (var i = 0; i < ids.length; i++) {
                var c = d.getElementById(ids[i]);
                if (visInFrame(c)) { control = c; break; }
              }
              var titleScr = null;
              var titleIds = ['scr-title', 'screen-title', 'titleScreen'];
              for (var t = 0; t < titleIds.length; t++) {
                var cand = d.getElementById(titleIds[t]);
                if (visInFrame(cand)) { titleScr = cand; break; }
              }
              var titleVis = !!titleScr;
              if (!control && titleScr) {
                var btns = titleScr.querySelectorAll('button');
                for (var j = 0; j < btns.length; j++) {
                  if (visInFrame(btns[j]) && startText(btns[j])) {
                    control = btns[j];
                    break;
                  }
                }
                if (!control) {
                  for (var k = 0; k < btns.length; k++) {
                    if (visInFrame(btns[k])) { control = btns[k]; break; }
                  }
                }
              }
              if (!control && !titleVis) {
                var all = d.querySelectorAll('button');
                for (var m = 0; m < all.length; m++) {
                  if (visInFrame(all[m]) && startText(all[m])) {
                    control = all[m];
                    break;
                  }
                }
              }
              if (control) {
                pressInFrame(control);
                return 'frame-key-redelivered';
              }
              if (titleVis) {
                var iw = fw.innerWidth || 0;
                var ih = fw.innerHeight || 0;
                var cel = d.elementFromPoint(iw / 2, ih / 2) || d.body;
                if (cel) {
                  pressInFrame(cel);
                  return 'frame-centre';
                }
              }
              return 'no-title';
            })()
        """.trimIndent()
        // The result is ignored. In the frame the script picks the first visible known start id.
        // Failing that, inside a visible title screen it takes a start-worded button, then any
        // visible button; with no title screen, a start-worded visible button anywhere. A visible
        // title screen with no control gets a press at the frame's centre. Only pointerdown and
        // mousedown are dispatched, never up or click events.
        web.evaluateJavascript(js, null)
    }

    /** Records where (as a fraction of the web view) and when a press landed. */
    private fun notePress(x: Float, y: Float) {
        // Fractions keep the point valid across view pixels and page CSS pixels: x 480 on a
        // 1920-wide view gives 0.25, which the script multiplies by window.innerWidth. A hidden or
        // zero-sized view records nothing.
        if (web.visibility == View.VISIBLE && web.width > 0 && web.height > 0) {
            pressFx = x / web.width
            pressFy = y / web.height
            pressEpochMs = System.currentTimeMillis()
            pressChecked = false
            schedulePressCheck(PRESS_CHECK_DOWN_MS)
        }
    }

    private fun schedulePressCheck(delayMs: Long) {
        // Checks are never cancelled; pressChecked makes only the first one per press do anything.
        web.postDelayed({ runPressCheck() }, delayMs)
    }

    /** Presses the start control under the recorded point if the page missed it. */
    private fun runPressCheck() {
        // A release with no recorded press finds pressFx at -1 and does nothing; a release after
        // an already-checked press finds pressChecked true.
        if (pressChecked || pressFx < 0f) return
        pressChecked = true
        if (gate.visibility == View.VISIBLE || web.visibility != View.VISIBLE) return
        // Same store guard and time stamps as the key check, but only the control actually under
        // the recorded point is re-pressed. In the overlay, the element at (x, y) must be ovButton
        // or btnPlay or lie inside one. In the game, the point must fall inside cineFrame and is
        // scaled into the frame's viewport. Example: a frame at left 100, width 800 and inner
        // width 400 maps page x 500 to ix (500 − 100) · 400 / 800 = 200.
        val js = """
            (function () {
              var x = $pressFx * window.innerWidth;
              var y = $pressFy * window.innerHeight;
              // v18: the store guard, same as the key check's —
              // a press while Buy tokens is open (including the
              // very Start press that opened it, when the tokens
              // ran out) is the page's, never a re-delivery.
              var storeModal = document.getElementById('storeModal');
              if (storeModal && !storeModal.hidden) return 'store-open';
              var ov = document.getElementById('overlay');
              if (ov && !ov.hidden) {
                var at = window.__seldevanOverlayAt || 0;
                if (!at || $pressEpochMs < at + 250) return 'predates-overlay';
                var el = document.elementFromPoint(x, y);
                if (!el) return 'no-element';
                var start = document.getElementById('ovButton');
                var play = document.getElementById('btnPlay');
                var target = (el === start || (start && start.contains(el))) ? start
                  : (el === play || (play && play.contains(el))) ? play : null;
                if (!target) return 'not-start';
                try {
                  target.dispatchEvent(new PointerEvent('pointerdown', { bubbles: true, cancelable: true }));
                } catch (e) {}
                target.dispatchEvent(new MouseEvent('mousedown', { bubbles: true, cancelable: true }));
                return 'redelivered';
              }
              // v12: the game iframe's own title screen (see the
              // class doc). The shell overlay is down; the game
              // inside #cineFrame is waiting on its own Start.
              var pop = document.getElementById('gamePop');
              var fr = document.getElementById('cineFrame');
              if (!pop || pop.hidden || !fr) return 'no-title';
              var d = null;
              try { d = fr.contentDocument; } catch (e) {}
              if (!d) return 'no-title';
              var titleAt = window.__seldevanTitleAt || 0;
              if (!titleAt) return 'no-title';
              var goneAt = window.__seldevanOverlayGoneAt || 0;
              if ($pressEpochMs < Math.max(titleAt, goneAt) + 250) return 'predates-title';
              var rect = fr.getBoundingClientRect();
              if (rect.width <= 0 || rect.height <= 0) return 'no-title';
              if (x < rect.left || x > rect.right || y < rect.top || y > rect.bottom) {
                return 'outside-frame';
              }
              var fw = fr.contentWindow;
              var iw = fw.innerWidth || rect.width;
              var ih = fw.innerHeight || rect.height;
              var ix = (x - rect.left) * iw / rect.width;
              var iy = (y - rect.top) * ih / rect.height;
              var visEl = function (e) {
                if (!e) return false;
                try {
                  var cs = fw.getComputedStyle(e);
                  return cs.display !== 'none' && cs.visibility !== 'hidden' &&
                    e.getClientRects().length > 0;
                } catch (e2) { return false; }
              };
              var pressInFrame = function (t) {
                try {
                  t.dispatchEvent(new fw.PointerEvent('pointerdown', { bubbles: true, cancelable: true }));
                } catch (e) {}
                t.dispatchEvent(new fw.MouseEvent('mousedown', { bubbles: true, cancelable: true }));
              };
              var startText = function (e) {
                var tx = (e.textContent || '').trim();
                if (/again/i.test(tx) || /^how to/i.test(tx)) return false;
                return /(start|begin)/i.test(tx) ||
                  /^(\u25B6|\u25BA)?\s*(play|run)\b/i.test(tx);
              };
              var control = null;
              var ids = ['btnStart', 'startBtn', 'btn-start', 'csBegin',
                'btn-play', 'cinePlay', 'btn-run', 'runBtn'];
              for (var i = 0; i < ids.length; i++) {
                var c = d.getElementById(ids[i]);
                if (visEl(c)) { control = c; break; }
              }
              var titleScr = null;
              var titleIds = ['scr-title', 'screen-title', 'titleScreen'];
              for (var t = 0; t < titleIds.length; t++) {
                var cand = d.getElementById(titleIds[t]);
                if (visEl(cand)) { titleScr = cand; break; }
              }
              var titleVis = !!titleScr;
              if (!control && titleScr) {
                var btns = titleScr.querySelectorAll('button');
                for (var j = 0; j < btns.length; j++) {
                  if (visEl(btns[j]) && startText(btns[j])) {
                    control = btns[j];
                    break;
                  }
                }
                if (!control) {
                  for (var k = 0; k < btns.length; k++) {
                    if (visEl(btns[k])) { control = btns[k]; break; }
                  }
                }
              }
              if (!control && !titleVis) {
                var all = d.querySelectorAll('button');
                for (var m = 0; m < all.length; m++) {
                  if (visEl(all[m]) && startText(all[m])) {
                    control = all[m];
                    break;
                  }
                }
              }
              if (control) {
                var hit = d.elementFromPoint(ix, iy);
                if (hit && (hit === control || control.contains(hit))) {
                  pressInFrame(control);
                  return 'frame-redelivered';
                }
                return 'frame-not-start';
              }
              if (titleVis) {
                var cel = d.elementFromPoint(iw / 2, ih / 2) || d.body;
                if (cel) {
                  pressInFrame(cel);
                  return 'frame-centre';
                }
              }
              return 'no-title';
            })()
        """.trimIndent()
        // The result is ignored. A chosen control is pressed only if the element at the scaled
        // point is it or inside it, else 'frame-not-start'. With no control but a visible title
        // screen, the frame centre is pressed whatever was hit.
        web.evaluateJavascript(js, null)
    }

    override fun dispatchGenericMotionEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_BUTTON_PRESS -> {
                // Translate window coordinates into the web view's own.
                val webLoc = IntArray(2)
                web.getLocationOnScreen(webLoc)
                val decor = window?.decorView
                val decorLoc = IntArray(2)
                decor?.getLocationOnScreen(decorLoc)
                notePress(ev.x + decorLoc[0] - webLoc[0], ev.y + decorLoc[1] - webLoc[1])
            }
            // A button release queues the same 350 ms check as a touch UP.
            MotionEvent.ACTION_BUTTON_RELEASE -> schedulePressCheck(PRESS_CHECK_UP_MS)
        }
        // Always passed on, so the page still receives the mouse button events.
        return super.dispatchGenericMotionEvent(ev)
    }

    // ---- back ----

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // With the gate up, every key, Back included, gets default handling.
        if (gate.visibility == View.VISIBLE) return super.onKeyDown(keyCode, event)
        // The popover is tried before the store, then page history, so with both flags set one
        // Back closes only the popover. The default Back runs only when none applies.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (gamePopOpen) { closeGamePop(); return true }
            if (storeOpen) { closeStoreModal(); return true }
            if (web.canGoBack()) { web.goBack(); return true }
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun closeGamePop() {
        // The flag is cleared at once; if the popover stays open, the watcher's 300 ms poll
        // reports it true again. BACK_CLOSE_JS calls closePop if defined, else clicks gameClose.
        gamePopOpen = false
        web.evaluateJavascript(BACK_CLOSE_JS, null)
    }

    private fun closeStoreModal() {
        // Cleared at once, like the popover flag. STORE_CLOSE_JS tries closeStore, then the
        // storeClose button, then storeBack.
        storeOpen = false
        web.evaluateJavascript(STORE_CLOSE_JS, null)
    }

    override fun onDestroy() {
        web.destroy()
        super.onDestroy()
    }

    /** Called from the arcade page as SeldeVanGamesBridge. */
    inner class ArcadeBridge {
        /**
         * JavascriptInterface methods are called on a WebView background thread, so each one hops
         * to the UI thread before touching Prefs or the flags.
         */
        @JavascriptInterface
        fun forgetArcadeCode() {
            // Only the stored code is cleared and the native gate is not shown; the next onCreate
            // finds no code and shows it.
            runOnUiThread { Prefs.arcadeCode = "" }
        }

        @JavascriptInterface
        fun setGamePopOpen(open: Boolean) {
            // Called by POP_WATCH_JS every 300 ms and right after the wrapped openPop and closePop
            // run.
            runOnUiThread { gamePopOpen = open }
        }

        @JavascriptInterface
        fun setStoreOpen(open: Boolean) = runOnUiThread {
            storeOpen = open
        }
    }

    /**
     * The watcher scripts run at each finished load and wrap the page's open and close functions,
     * also polling every 300 ms. The closer scripts run on Back and try the page's function before
     * its buttons. The store state reaches onKeyDown only, since the press checks read storeModal
     * from the DOM.
     */
    companion object {
        /**
         * Must match the SeldeVanGamesBridge name written literally in every injected script.
         */
        private const val BRIDGE_NAME = "SeldeVanGamesBridge"

        /**
         * Delays in milliseconds. verifySeed waits 1200 ms after seeding. A key check waits 350
         * ms, a press check 700 ms after DOWN or 350 ms after UP. Each check then looks at the
         * page as it stands, so a start screen already gone means nothing is pressed.
         */
        private const val GATE_CHECK_DELAY_MS = 1200L
        private const val KEY_CHECK_MS = 350L
        private const val PRESS_CHECK_DOWN_MS = 700L
        private const val PRESS_CHECK_UP_MS = 350L

        /** Accepted access codes, as SHA-256 hex. */
        private val VALID_CODE_HASHES = setOf(
            "32dd5a4af14b3370c5fc9148b341a019bb144ec3ebe248470733a1cae546ce49",
            "da5956444c0bdde9dd277aa4882474be967ba85463771b4dc3b9d95ea95fe90f",
            "702fdcbf5bc3a37ad37f4b16ec7184a9c170116fa825399a4daf5e86659782c8",
            "2cc74a665eaca4f67401b3ef6f54d3cef28b8ff8bf9505fe174be3a65d017b24",
            "c039a1fd322a3a4d12afec369ba061b64c7e868d2e57b284b03ba76b2051b1a1")

        /** Reports the game popover's open state to the bridge. */
        private val POP_WATCH_JS = """
            (function () {
              try {
                if (window.__seldevanPopHook) return 'already';
                window.__seldevanPopHook = true;
                var report = function () {
                  try {
                    var pop = document.getElementById('gamePop');
                    SeldeVanGamesBridge.setGamePopOpen(!!(pop && !pop.hidden));
                  } catch (e) {}
                };
                if (typeof openPop === 'function' && !openPop.__seldevanWrapped) {
                  var __origOpenPop = openPop;
                  openPop = function () {
                    var r = __origOpenPop.apply(this, arguments);
                    report();
                    return r;
                  };
                  openPop.__seldevanWrapped = true;
                }
                if (typeof closePop === 'function' && !closePop.__seldevanWrapped) {
                  var __origClosePop = closePop;
                  closePop = function () {
                    var r = __origClosePop.apply(this, arguments);
                    report();
                    return r;
                  };
                  closePop.__seldevanWrapped = true;
                }
                setInterval(report, 300);
                report();
                return 'installed';
              } catch (e) { return 'error'; }
            })()
        """.trimIndent()

        /** Same shape as POP_WATCH_JS, for the page's store modal. */
        private val STORE_WATCH_JS = """
            (function () {
              try {
                if (window.__seldevanStoreHook) return 'already';
                window.__seldevanStoreHook = true;
                var report = function () {
                  try {
                    var m = document.getElementById('storeModal');
                    SeldeVanGamesBridge.setStoreOpen(!!(m && !m.hidden));
                  } catch (e) {}
                };
                if (typeof openStore === 'function' && !openStore.__seldevanWrapped) {
                  var __origOpenStore = openStore;
                  openStore = function () {
                    var r = __origOpenStore.apply(this, arguments);
                    report();
                    return r;
                  };
                  openStore.__seldevanWrapped = true;
                }
                if (typeof closeStore === 'function' && !closeStore.__seldevanWrapped) {
                  var __origCloseStore = closeStore;
                  closeStore = function () {
                    var r = __origCloseStore.apply(this, arguments);
                    report();
                    return r;
                  };
                  closeStore.__seldevanWrapped = true;
                }
                setInterval(report, 300);
                report();
                return 'installed';
              } catch (e) { return 'error'; }
            })()
        """.trimIndent()

        /** Closes the page's store modal: closeStore(), else its close or back button. */
        private val STORE_CLOSE_JS = """
            (function () {
              try {
                if (typeof closeStore === 'function') { closeStore(); return 'closed-by-fn'; }
                var x = document.getElementById('storeClose');
                if (x) { x.click(); return 'closed-by-close-btn'; }
                var b = document.getElementById('storeBack');
                if (b) { b.click(); return 'closed-by-back-btn'; }
                return 'no-close';
              } catch (e) { return 'error'; }
            })()
        """.trimIndent()

        /** Closes the page's game popover: closePop(), else its close button. */
        private val BACK_CLOSE_JS = """
            (function () {
              try {
                if (typeof closePop === 'function') { closePop(); return 'closed-by-fn'; }
                var b = document.getElementById('gameClose');
                if (b) { b.click(); return 'closed-by-button'; }
                return 'no-close';
              } catch (e) { return 'error'; }
            })()
        """.trimIndent()

        /**
         * Applied after uppercasing, so lowercase letters survive as capitals while spaces, dashes
         * and every other character are removed.
         */
        private val NON_CODE_CHARS = Regex("[^A-Z0-9]")

        /** SHA-256 of the owner bypass code. */
        private const val OWNER_HASH =
            "337774361d4ea6e8447ec4a21d7e0d74033e059a508fc2fc93c7ec96c22a40ac"

        /**
         * Each byte is formatted as unsigned two-digit lowercase hex, so a byte of -1 becomes ff.
         * This gives 64 characters to compare against VALID_CODE_HASHES and OWNER_HASH.
         */
        private fun sha256Hex(s: String): String =
            MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
    }
}
