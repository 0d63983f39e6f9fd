package com.seldevan.tv

import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import org.json.JSONObject

/**
 * Concierge screen. The guest taps a guide topic or types a question, and the
 * panel's answer appears as a card and, with voice on, plays out loud (the
 * panel's audio when it sends one, the on-device voice otherwise).
 *
 * Every language in LANGS is one tap away; answers without panel audio in any
 * language other than English/Spanish are shown in writing only.
 */
class ConciergeActivity : TvActivity() {

    /**
     * LANGS pairs each stored language code with the label shown on its button. The list order
     * sets the button order in paintLangs, and getLang accepts only codes that appear here.
     */
    companion object {
        val LANGS = listOf(
            "en" to "English", "es" to "Español", "patois" to "Patwa",
            "fr" to "Français", "de" to "Deutsch", "zh" to "中文",
            "hindi" to "हिन्दी", "ko" to "한국어", "ja" to "日本語"
        )
    }

    private lateinit var status: TextView
    private lateinit var voiceBtn: Button
    private lateinit var hint: TextView
    private lateinit var langRow: LinearLayout
    private lateinit var topicList: ListView
    private lateinit var questionField: EditText
    private lateinit var askBtn: Button
    private lateinit var answerStack: LinearLayout

    /**
     * Holds the topics only after FeedCache delivers a feed. Until then it is empty, so a tap on a
     * list row finds no topic through getOrNull and does nothing.
     */
    private var topics: List<GuideItem> = emptyList()
    /**
     * Allows one question in flight at a time. ask sets it before the background call, and both
     * the success and failure branches clear it on the UI thread.
     */
    private var busy = false

    /**
     * Reads the stored language and falls back to "en" when nothing is stored or the code is not
     * in LANGS. For example, a stored "it" gives "en".
     */
    private fun getLang(): String = Prefs.conciergeLang.takeIf { code -> LANGS.any { it.first == code } } ?: "en"
    private fun setLang(v: String) { Prefs.conciergeLang = v }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_concierge)

        voiceBtn = findViewById(R.id.voiceBtn)
        hint = findViewById(R.id.conciergeHint)
        langRow = findViewById(R.id.langRow)
        topicList = findViewById(R.id.topicList)
        questionField = findViewById(R.id.questionField)
        askBtn = findViewById(R.id.askBtn)
        status = findViewById(R.id.conciergeStatus)
        answerStack = findViewById(R.id.answerStack)

        // Flipping voice stops any playback when voice turns off. Cards built earlier keep or lack
        // their Hear button as they were built.
        voiceBtn.setOnClickListener {
            val on = !Prefs.voiceOn
            Prefs.voiceOn = on
            if (!on) Speech.stop()
            paintVoice()
        }
        askBtn.setOnClickListener { ask(questionField.text.toString()) }
        // The IME's submit key asks the question — same path as tapping Ask.
        questionField.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE) {
                ask(questionField.text.toString())
                true
            } else {
                false
            }
        }
        // The text sent is the topic's plain title. The row itself shows titleFor(getLang()).
        topicList.setOnItemClickListener { _, _, position, _ ->
            val topic = topics.getOrNull(position) ?: return@setOnItemClickListener
            ClickGold.land(topicList, position)
            ask(topic.title)
        }
        // Page-scroll arrows, selection sync and drag following for the topic list.
        PageScroll.attach(
            findViewById<Button>(R.id.topicScrollUp),
            findViewById<Button>(R.id.topicScrollDown),
            topicList,
        )
        ClickGold.syncSelection(topicList)
        ClickGold.followDrag(topicList, true)

        paintVoice()
        paintLangs()
        // This placeholder stays until FeedCache calls either onDone or onError.
        status.text = "Loading the guide…"
        // On success, the adapter is installed and the status line is chosen by whether any topics
        // exist. The language row is then repainted, and focus moves to the list only when it has
        // rows. On failure, the error message replaces the status text.
        FeedCache.get(onDone = { feed ->
            topics = FeedCache.guideItems(feed)
            topicList.adapter = TopicAdapter()
            val propertyName = feed.optString("propertyName", "")
            status.text = if (topics.isEmpty()) {
                "The guide has no topics yet — ask the front desk, they'll be happy to help."
            } else {
                "Ask anything about your stay" +
                    (if (propertyName.isNotEmpty()) " at $propertyName" else "") +
                    " — checkout times, parking, breakfast, the pool. For anything the concierge can't answer, the front desk is happy to help."
            }
            paintLangs()
            if (topics.isNotEmpty()) topicList.requestFocus()
        }, onError = { msg -> status.text = msg })
    }

    private fun paintVoice() {
        voiceBtn.text = if (Prefs.voiceOn) "🔊 Voice: On" else "🔇 Voice: Off"
    }

    /**
     * Rebuilds every language button from scratch. The selected code gets the gold background with
     * navy text, and the others get the dark background with muted text.
     */
    private fun paintLangs() {
        langRow.removeAllViews()
        LANGS.forEach { (code, name) ->
            val b = Button(this).apply {
                text = name
                textSize = 15f
                setBackgroundResource(if (code == getLang()) R.drawable.btn_gold else R.drawable.btn_dark)
                setTextColor(getColor(if (code == getLang()) R.color.navy else R.color.muted))
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)
                ).apply { marginEnd = dp(10) }
                setPadding(dp(18), 0, dp(18), 0)

                // Saves the choice, repaints the row so the highlight moves, and refreshes the
                // adapter so each topic title is drawn again in the new language.
                setOnClickListener {
                    setLang(code)
                    paintLangs()
                    (topicList.adapter as? BaseAdapter)?.notifyDataSetChanged()
                }
            }
            langRow.addView(b)
        }
    }

    /**
     * The input is trimmed first, and anything under two characters is ignored. For example, " a "
     * becomes "a", which has length 1, so nothing is sent. Taps and IME submits while a question
     * is pending are dropped too.
     */
    private fun ask(raw: String) {
        val q = raw.trim()
        if (q.length < 2 || busy) return
        busy = true
        askBtn.isEnabled = false
        status.text = "One moment — checking the guide…"
        // The language is captured before the background call, so switching language mid-request
        // does not change the language the turn is stored and played with.
        val questionLang = getLang()
        PanelClient.runAsync {
            try {
                val body = JSONObject().put("question", q).put("lang", questionLang)
                // guestName is added to the request only when one is stored.
                Prefs.guestName.let { if (it.isNotEmpty()) body.put("guestName", it) }
                val out = PanelClient.call("conciergeChat", body)
                // An empty or missing answer is replaced by the front-desk fallback sentence, so a
                // card is always added.
                val answer = out.optString("answer", "").ifEmpty {
                    "Sorry, I couldn't get an answer just now — please ask the front desk and they'll be happy to help."
                }
                // Pre-rendered audio for this answer, when the panel sends one.
                val audioUrl = out.optString("audioUrl", "")
                // All view changes happen back on the UI thread, because this block runs from the
                // background task.
                runOnUiThread {
                    busy = false
                    askBtn.isEnabled = true
                    status.text = ""
                    // The field is cleared only if it still holds the question just asked, so text
                    // typed during the wait is kept.
                    if (questionField.text.toString().trim() == q) questionField.setText("")
                    addTurn(Turn(q, answer, questionLang, audioUrl))
                    // Auto-play depends on the voice setting when the answer arrives, not when the
                    // question was asked.
                    if (Prefs.voiceOn) playAnswer(answer, questionLang, audioUrl)
                }
            } catch (e: Exception) {
                runOnUiThread {
                    busy = false
                    askBtn.isEnabled = true
                    // Shows the exception's message, or a generic retry line when the message is
                    // null.
                    status.text = e.message ?: "That question could not be sent — please try again."
                }
            }
        }
    }

    /** Play an answer: the panel's audio when present, else the on-device
     * voice for the languages it speaks (English and Spanish). */
    private fun playAnswer(text: String, lang: String, audioUrl: String) {
        // Panel audio wins whenever a URL came back. Without one, only "en" and "es" are spoken,
        // and every other language stays silent.
        if (audioUrl.isNotEmpty()) {
            Speech.playUrl(audioUrl)
        } else if (lang == "en" || lang == "es") {
            Speech.speakLive(text, lang)
        }
    }

    /**
     * Each answer becomes a card with the question in bold gold above the answer text. The Hear
     * button is added only if voice is on at the moment the card is built.
     */
    private fun addTurn(turn: Turn) {
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.glass_bg)
            setPadding(dp(18), dp(16), dp(18), dp(16))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(14) }
        }
        card.addView(TextView(this).apply {
            text = turn.q
            setTextColor(getColor(R.color.gold_2))
            textSize = 16f
            typeface = Typeface.DEFAULT_BOLD
        })
        card.addView(TextView(this).apply {
            text = turn.a
            setTextColor(getColor(R.color.cream))
            textSize = 18f
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(8) }
        })
        if (Prefs.voiceOn) {
            card.addView(Button(this).apply {
                text = "🔊 Hear the answer"
                setTextColor(getColor(R.color.navy))
                textSize = 15f
                typeface = Typeface.DEFAULT_BOLD
                setBackgroundResource(R.drawable.btn_gold)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)
                ).apply { topMargin = dp(12) }
                setPadding(dp(20), 0, dp(20), 0)
                gravity = Gravity.CENTER

                // Replays with the language and audio URL stored in the turn, not the current
                // selection.
                setOnClickListener { playAnswer(turn.a, turn.lang, turn.audioUrl) }
            })
        }
        // Newest answer first.
        answerStack.addView(card, 0)
    }

    /**
     * Converts density-independent pixels to pixels and drops any fraction. For example, at
     * density 1.5, dp(18) gives 27, and at 1.33 it gives 23.
     */
    private fun dp(value: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()

    /**
     * Reads the topics field on every call, so replacing topics and notifying the adapter is
     * enough to refresh the list.
     */
    private inner class TopicAdapter : BaseAdapter() {
        override fun getCount() = topics.size
        override fun getItem(position: Int): GuideItem = topics[position]
        override fun getItemId(position: Int): Long = position.toLong()
        // Reuses convertView when one is given and only resets its title text.
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val v = convertView ?: LayoutInflater.from(this@ConciergeActivity)
                .inflate(R.layout.row_topic, parent, false)
            v.findViewById<TextView>(R.id.topicTitle).text = topics[position].titleFor(getLang())
            return v
        }
    }

    /**
     * A turn holds the question, the answer, the language captured at ask time and the audio URL,
     * which is empty when the panel sent none.
     */
    data class Turn(val q: String, val a: String, val lang: String, val audioUrl: String)
}
