/*
 * Shows the room's bulletins in a list, loaded once through FeedCache.get and kept in the shared
 * bulletins field that the inner adapter reads on every render. A row click toggles which single
 * bulletin is expanded through openId, flips an unread bulletin to read at once, and reports the
 * read to the panel on a background call. After each click the count line is repainted and the
 * adapter is told to redraw. The adapter exists only after the feed arrives, so clicks before then
 * find no row.
 */
package com.seldevan.tv

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The room's bulletin list. Unread messages are flagged, bulletins pushed
 * from SeldeVan Post are labeled, and opening a message marks it read.
 */
class MessagesActivity : TvActivity() {

    private lateinit var list: ListView
    private lateinit var count: TextView
    private lateinit var status: TextView
    private var bulletins = listOf<Bulletin>()
    /**
     * Id of the one expanded bulletin, or -1 when none is open; only one row can be open at a
     * time.
     */
    private var openId = -1

    companion object {
        // ISO timestamp -> "MMM d, yyyy" for the expiry line; unparseable input is returned as is.
        fun formatDay(iso: String): String = try {
            // take(19) keeps just the date and seconds part, so a trailing fraction or zone does
            // not break the fixed pattern; a parse failure throws and falls back to the raw
            // string.
            val d = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(iso.take(19))
            if (d != null) SimpleDateFormat("MMM d, yyyy", Locale.US).format(d) else iso
        } catch (e: Exception) { iso }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_messages)
        list = findViewById(R.id.bulletinList)
        count = findViewById(R.id.messagesCount)
        status = findViewById(R.id.messagesStatus)

        list.setOnItemClickListener { _, _, position, _ ->
            val b = bulletins.getOrNull(position) ?: return@setOnItemClickListener
            ClickGold.land(list, position)
            // Clicking the open row collapses it; clicking any other row moves the expansion
            // there.
            openId = if (openId == b.id) -1 else b.id
            // Opening a message marks it read.
            if (!b.read) {
                // The local flag flips before the network call, so the dot and "New" chip vanish
                // on this redraw; it is not set back if the call fails.
                b.read = true
                PanelClient.runAsync {
                    try {
                        PanelClient.call("markBulletinRead",
                            PanelClient.viewerArgs().put("bulletinId", b.id))
                    } catch (e: Exception) { /* best effort */ }
                    // Runs after the mark call whether it succeeded or not; both callbacks are
                    // empty, so nothing on this screen reacts.
                    FeedCache.fetch({}, {})
                }
            }
            // Counted from the local read flags, so the number drops without waiting for the
            // server.
            paintCount()
            (list.adapter as? BaseAdapter)?.notifyDataSetChanged()
        }

        // Buttons page the list.
        PageScroll.attach(findViewById(R.id.msgScrollUp), findViewById(R.id.msgScrollDown), list)
        ClickGold.syncSelection(list)
        ClickGold.followDrag(list, true)

        status.text = "Loading your messages…"
        // The adapter is created only once data is in hand; the error callback just shows its
        // message in the status line.
        FeedCache.get(true, { feed ->
            bulletins = FeedCache.bulletins(feed)
            list.adapter = BulletinAdapter()
            paintCount()
            status.text = if (bulletins.isEmpty())
                "No messages yet. When the team posts a bulletin for this room — in the panel's Bulletin Board or from SeldeVan Post — it appears here."
            else ""
            if (bulletins.isNotEmpty()) list.requestFocus()
        }, { msg -> status.text = msg })
    }

    /**
     * Example: five bulletins with two unread show "2 new"; once all five are read, "5 messages";
     * an empty list shows nothing.
     */
    private fun paintCount() {
        val unread = bulletins.count { !it.read }
        count.text = when {
            bulletins.isEmpty() -> ""
            unread > 0 -> "$unread new"
            else -> "${bulletins.size} messages"
        }
    }

    private inner class BulletinAdapter : BaseAdapter() {
        override fun getCount() = bulletins.size
        override fun getItem(position: Int) = bulletins[position]
        override fun getItemId(position: Int) = bulletins[position].id.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Rows are recycled, so every field, including both visibilities, is set on every call
            // to clear the previous bulletin's state.
            val row = convertView
                ?: LayoutInflater.from(this@MessagesActivity)
                    .inflate(R.layout.row_bulletin, parent, false)
            val b = bulletins[position]
            val open = openId == b.id

            row.findViewById<View>(R.id.bulletinDot).visibility =
                if (b.read) View.GONE else View.VISIBLE
            row.findViewById<TextView>(R.id.bulletinTitle).text = b.title
            // Example: an unread pinned bulletin gives "New · Pinned"; one with no flags gives an
            // empty string.
            row.findViewById<TextView>(R.id.bulletinChips).text = buildList {
                if (!b.read) add("New")
                if (b.pinned) add("Pinned")
                if (b.source == "bulletin_app") add("From SeldeVan Post")
            }.joinToString(" · ")
            row.findViewById<TextView>(R.id.bulletinBody).text =
                if (open) b.body else b.body.take(120)
            row.findViewById<TextView>(R.id.bulletinMeta).apply {
                if (open && b.expiresAt.isNotEmpty()) {
                    text = "This message stays until ${formatDay(b.expiresAt)}"
                    visibility = View.VISIBLE
                } else visibility = View.GONE
            }
            return row
        }
    }
}
