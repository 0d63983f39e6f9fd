/*
 * Shows the in-room welcome screen on a TV: greeting, property name, logo, backdrop and a clock,
 * then sends the guest on to HomeActivity. onCreate paints from saved prefs at once, then
 * FeedCache.fetch fills in the language list and images and picks the stage. The stage,
 * chooserOpen and the size of offered together decide what paintFace shows and what primaryAction
 * does. Choosing a language writes the room language and moves the stage to "open". Entering
 * through the gate stamps today's welcomed language and may speak a greeting before HomeActivity
 * starts.
 */
package com.seldevan.tv

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject

/**
 * Welcome / language gate. On re-entry (a room that has already met its guest)
 * the face turns warm and personal: "Welcome back, …" and the language chooser
 * sits behind a quiet "change language" door. See the state machine in [stage].
 */
class WelcomeActivity : TvActivity() {
    private lateinit var status: TextView
    private lateinit var image: ImageView              // welcome backdrop
    private lateinit var logo: ImageView               // brand mark
    private lateinit var hello: TextView
    private lateinit var property: TextView
    private lateinit var dateView: TextView
    private lateinit var timeView: TextView
    private lateinit var pill: Button
    private lateinit var changeLangBtn: Button
    private lateinit var chooserWrap: View
    private lateinit var langGrid: GridView

    /**
     * Empty until the feed arrives. Until then gateLang resolves to "en" and the pill reads "Tap
     * here to open", so an early OK enters in English.
     */
    private var offered: List<WelcomeLanguage> = emptyList()
    private var guestName = ""
    /**
     * Null until the fetch succeeds; speakWelcome stays silent while it is null.
     */
    private var feed: JSONObject? = null
    /**
     * While true the pill is hidden and primaryAction ignores presses; Back or a pick closes it.
     */
    private var chooserOpen = false

    /** The room's standing chosen language (ROOM-scoped), falling back to
        English — the language the voice gate speaks and the room remembers. */
    private fun gateLang(): String {
        // Example: saved "fr" with offered [es, en] gives "en"; offered [es] gives "es"; an empty
        // list gives "en".
        val saved = Prefs.roomLang(PanelClient.viewScope())
        if (offered.any { it.code == saved }) return saved
        return offered.firstOrNull { it.code == "en" }?.code
            ?: offered.firstOrNull()?.code ?: "en"
    }

    /** Tonight's soft welcome: the language of the most recent crossing today,
        if still offered; otherwise the standing gate language. */
    private fun softLang(): String {
        val m = Prefs.getWelcomedLangToday()
        if (m != null && offered.any { it.code == m }) return m
        return gateLang()
    }

    /** Face state machine:
         "choose" — first crossing / several languages: select, then open
         "open"   — language set, the guest opens tonight's experience
         "return" — the room is known: warm greeting, switch behind a quiet door */
    private var stage = "choose"
    /**
     * Set before leaving so repeated OK presses cannot start HomeActivity twice or speak twice.
     */
    private var entering = false
    private val ui = Handler(Looper.getMainLooper())
    private val clockTick = object : Runnable {
        // Repaints every 20 seconds only while posted; onResume and onPause add and remove it.
        override fun run() { paintClock(); ui.postDelayed(this, 20_000) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)
        image = findViewById(R.id.welcomeImage)
        logo = findViewById(R.id.welcomeLogo)
        hello = findViewById(R.id.welcomeHello)
        property = findViewById(R.id.welcomeProperty)
        dateView = findViewById(R.id.welcomeDate)
        timeView = findViewById(R.id.welcomeTime)
        pill = findViewById(R.id.welcomePill)
        changeLangBtn = findViewById(R.id.changeLangBtn)
        chooserWrap = findViewById(R.id.chooserWrap)
        langGrid = findViewById(R.id.langGrid)
        status = findViewById(R.id.welcomeStatus)

        pill.setOnClickListener { primaryAction() }
        changeLangBtn.setOnClickListener { openChooser() }
        langGrid.setOnItemClickListener { _, _, position, _ ->
            offered.getOrNull(position)?.let {
                ClickGold.land(langGrid, position)
                pickLanguage(it.code)
            }
        }

        // Paint what we already know at once.
        guestName = Prefs.guestName
        if (Prefs.propertyName.isNotEmpty()) property.text = Prefs.propertyName
        if (Prefs.logoUrl.isNotEmpty()) ImageLoader.load(PanelClient.resolveUrl(Prefs.logoUrl), logo)
        paintHello()
        paintClock()
        pill.requestFocus()

        // The first lambda runs with the feed JSON, the second with an error message. Each
        // repaints the face once its fields are set.
        FeedCache.fetch({ data ->
            feed = data
            // Assigned before the stage is chosen, because that choice and paintFace both read its
            // size.
            offered = FeedCache.welcomeLanguages(data)
            guestName = data.optString("guestName", "").trim()
            data.optString("propertyName", "").let { if (it.isNotEmpty()) property.text = it }
            data.optString("logoUrl", "").let {
                if (it.isNotEmpty()) ImageLoader.load(PanelClient.resolveUrl(it), logo)
            }
            (data.optString("welcomeUrl", "").ifEmpty { data.optString("backgroundUrl", "") })
                .let {
                    if (it.isNotEmpty()) ImageLoader.load(PanelClient.resolveUrl(it), image)
                }
            // Example: no crossing today and offers [en, es, fr] gives "choose"; only [en] gives
            // "open"; any crossing today gives "return" whatever is offered.
            stage = when {
                Prefs.getWelcomedLangToday() != null -> "return"
                offered.size <= 1 -> "open"
                else -> "choose"
            }
            status.text = ""
            paintFace()
        }, { msg ->
            stage = if (Prefs.getWelcomedLangToday() != null) "return" else "open"
            status.text = msg
            paintFace()
        })
    }

    /**
     * Removing first keeps onResume from posting a second tick loop beside one still queued.
     */
    override fun onResume() { super.onResume(); ui.removeCallbacks(clockTick); ui.post(clockTick) }
    override fun onPause() { ui.removeCallbacks(clockTick); super.onPause() }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Back closes the chooser door rather than the app.
        if (chooserOpen) { chooserOpen = false; paintFace(); pill.requestFocus() }
    }

    private fun paintClock() {
        val now = Calendar.getInstance()
        // Locale.US keeps the month and weekday names in English whatever the device locale.
        dateView.text = SimpleDateFormat("EEE, MMM d", Locale.US).format(now.time).uppercase(Locale.US)
        timeView.text = SimpleDateFormat("h:mm", Locale.US).format(now.time)
    }

    private fun paintHello() {
        val who = guestName.trim()
        // Example: "return" stage with soft language "es" and no name gives "Bienvenido de nuevo";
        // other stages with no name give "Welcome, Guest".
        hello.text = when (stage) {
            "return" -> welcomeBackText(softLang()) +
                if (who.isNotEmpty()) ", $who" else ""
            else -> "Welcome, " + who.ifEmpty { "Guest" }
        }
    }

    private fun paintFace() {
        paintHello()
        chooserWrap.visibility = if (chooserOpen) View.VISIBLE else View.GONE
        pill.visibility = if (chooserOpen) View.GONE else View.VISIBLE
        // The change-language button appears only for a return visit with at least two languages
        // and the chooser closed.
        changeLangBtn.visibility = if (chooserOpen || stage != "return" ||
            offered.size <= 1) View.GONE else View.VISIBLE
        pill.text = when {
            stage == "choose" && offered.size > 1 -> "🌐 Choose language"
            else -> "Tap here to open"
        }
        if (chooserOpen) {
            // A new adapter is set each time the chooser opens, so the marked row follows the
            // current room language.
            langGrid.adapter = LangAdapter()
            langGrid.post { langGrid.requestFocus() }
        }
    }

    /** The pill's contract — OPEN tonight's experience, unless the guest still
        owes a first decision (choose a language). Re-entries change language
        only through the quiet door, so OK here is never ambiguous. */
    private fun primaryAction() {
        if (entering || chooserOpen) return
        when {
            // The second check sends the guest through the gate instead if today's stamp is absent
            // by now.
            stage == "return" && Prefs.getWelcomedLangToday() != null -> enterHome()
            stage == "choose" && offered.size > 1 -> openChooser()
            else -> enterThroughGate()   // single language: language set == language chosen
        }
    }

    private fun openChooser() { chooserOpen = true; paintFace() }

    private fun pickLanguage(code: String) {
        Prefs.setRoomLang(PanelClient.viewScope(), code)
        chooserOpen = false
        // Moving to "open" makes the pill read "Tap here to open", so the next OK goes through
        // enterThroughGate and stamps the pick.
        if (stage == "return" || stage == "choose") stage = "open"
        paintFace()
        pill.requestFocus()
    }

    /** Opening a new day's experience: stamp the soft key, speak once (when the
        voice toggle is on), enter. */
    private fun enterThroughGate() {
        if (entering) return
        entering = true
        // gateLang now returns the language just picked, if it is offered, because pickLanguage
        // stored it as the room language.
        val lang = gateLang()
        Prefs.saveWelcomed(lang)
        speakWelcome(lang)
        enterHome()
    }

    /** Enter home immediately. */
    private fun enterHome() {
        entering = true
        startActivity(Intent(this, HomeActivity::class.java))
        finish()
    }

    /** Speak the gate greeting in the standing language: uploaded audio if present,
        else live TTS of the text (English and Spanish only). Silent when the voice
        toggle is off. */
    private fun speakWelcome(lang: String) {
        if (!Prefs.voiceOn) return
        val data = feed ?: return
        // Uploaded audio wins over spoken text and ends the method; its language is not limited to
        // English or Spanish.
        FeedCache.welcomeAudioUrl(data, lang).takeIf { it.isNotEmpty() }?.let {
            Speech.playUrl(it); return
        }
        if (lang != "en" && lang != "es") return
        // When welcomeText returns null, English falls back to the feed's top-level welcomeTitle
        // and welcomeMessage, while Spanish stays silent.
        val (title, message) = FeedCache.welcomeText(data, lang)
            ?: if (lang == "en") data.optString("welcomeTitle", "") to
                data.optString("welcomeMessage", "") else return
        val hello = title.ifEmpty { if (lang == "es") "Bienvenido" else "Welcome" } +
            if (guestName.isNotEmpty()) ", $guestName" else ""
        // Blank parts are dropped. Example: title "Welcome", no name and an empty message speak
        // just "Welcome".
        listOf(hello, message).filter { it.isNotBlank() }.joinToString(" ")
            .let { if (it.isNotEmpty()) Speech.speakLive(it, lang) }
    }

    private inner class LangAdapter : BaseAdapter() {
        override fun getCount() = offered.size
        override fun getItem(position: Int) = offered[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses a recycled row when the grid offers one, and inflates a new row otherwise.
            val row = convertView ?: LayoutInflater.from(this@WelcomeActivity)
                .inflate(R.layout.row_gate_lang, parent, false)
            val language = offered[position]
            row.findViewById<TextView>(R.id.langNative).text =
                language.nativeName.ifEmpty { language.name }
            row.findViewById<TextView>(R.id.langName).text = language.name
            // Marks the row whose code matches the room's standing language. gateLang is read
            // again for each row.
            row.findViewById<TextView>(R.id.langLast).visibility =
                if (language.code == gateLang()) View.VISIBLE else View.GONE
            return row
        }
    }

    companion object {
        /** "Welcome back" in the room's language — offline labels for the soft
            face (the feed's welcome text is for first greetings, not this). */
        private val WELCOME_BACK = mapOf(
            "en" to "Welcome back", "es" to "Bienvenido de nuevo",
            "fr" to "Bon retour", "de" to "Willkommen zurück",
            "it" to "Bentornato", "pt" to "Bem-vindo de volta",
            "zh" to "欢迎回来", "ja" to "おかえりなさい",
            "ar" to "مرحباً بعودتك", "patois" to "Glad fi see unuh back",
            "hindi" to "फिर से स्वागत है", "korean" to "다시 오신 것을 환영합니다",
        )
        /**
         * Unknown codes fall back to English, and the !! holds because the map has an "en" entry.
         */
        fun welcomeBackText(lang: String) =
            WELCOME_BACK[lang] ?: WELCOME_BACK["en"]!!
    }
}
