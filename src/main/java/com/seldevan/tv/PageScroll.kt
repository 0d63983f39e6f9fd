/*
 * Makes a pair of buttons scroll a list a page at a time. A tap reaches the click listener and
 * pages once; a press starts a runnable on the main looper that pages after 450 ms and then every
 * 320 ms until release or cancel removes it. Each button keeps its own handler, runnable and
 * holding flag in closures. The holding flag lets the click that follows a long hold be swallowed,
 * so that release does not add one more page.
 */
package com.seldevan.tv

import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.AbsListView
import android.widget.Button

/**
 * Page Up / Page Down buttons that scroll a long list. A tap pages once;
 * holding a button keeps paging until it is released.
 */
object PageScroll {

    /** Tag attach() sets on each button it wires. */
    const val VIEW_TAG = "seldevanPageScroll"

    // Duration of one page scroll.
    private const val PAGE_MS = 300

    // Holding the button keeps paging: first repeat after the hold delay, then every repeat interval.
    private const val HOLD_DELAY_MS = 450L
    private const val REPEAT_MS = 320L

    /**
     * Wires the pair to scroll [list].
     */
    fun attach(up: Button, down: Button, list: AbsListView) {
        attach(up, down, { list })
    }

    /**
     * The provider is asked for the list on every page, so the same pair can
     * follow whichever list is current.
     */
    fun attach(up: Button, down: Button, provider: () -> AbsListView?) {
        up.tag = VIEW_TAG
        down.tag = VIEW_TAG
        // dir is -1 for up and 1 for down; page() multiplies the scroll distance by it.
        arm(up, -1, provider)
        arm(down, 1, provider)
    }

    private fun arm(btn: Button, dir: Int, provider: () -> AbsListView?) {
        val handler = Handler(Looper.getMainLooper())
        var repeater: Runnable? = null

        var holding = false
        btn.setOnTouchListener { _, ev ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Cleared on each press, so a quick tap after a hold is still treated as a
                    // tap.
                    holding = false
                    val r = object : Runnable {
                        override fun run() {
                            holding = true
                            // The provider is asked on each repeat, so a swap of the current list
                            // takes effect mid-hold.
                            page(provider(), dir)
                            handler.postDelayed(this, REPEAT_MS)
                        }
                    }
                    repeater = r
                    handler.postDelayed(r, HOLD_DELAY_MS)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Without this the repeater keeps firing after release.
                    repeater?.let(handler::removeCallbacks)
                    repeater = null
                }
            }
            false // Don't consume — the button must still take focus and click.
        }
        btn.setOnClickListener {
            // The long-press already paged; don't also fire a tap's page.
            if (holding) holding = false else page(provider(), dir)
        }
    }

    private fun page(list: AbsListView?, dir: Int) {
        if (list == null || list.visibility != View.VISIBLE || list.count == 0) return
        val first = list.getChildAt(0) ?: return
        // Page by the viewport less one row, but never less than half of it.
        val page = (list.height - first.height).coerceAtLeast(list.height / 2)
        // A list not laid out yet has zero height, so nothing scrolls.
        if (page <= 0) return
        list.smoothScrollBy(dir * page, PAGE_MS)
    }
}
