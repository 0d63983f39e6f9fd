/*
 * Keeps a TV list's selected and checked rows in step for clicks, key selection and touch drags.
 * land handles a single click. syncSelection and followDrag each install a listener on the list,
 * replacing any listener of that kind already set. Every path ignores positions outside the
 * adapter's range and rows the adapter reports as disabled.
 */
package com.seldevan.tv

import android.view.View
import android.widget.AbsListView
import android.widget.AdapterView

/**
 * Selection and checked-row handling shared by the TV list views:
 *   • [land] — a click: take focus, move the selection, check the row.
 *   • [syncSelection] — a newly selected row becomes the checked row.
 *   • [followDrag] — after a touch scroll settles, select the top row.
 */
object ClickGold {

    /** Click activation: focus, move the selection, and check the row. */
    fun land(list: AbsListView, position: Int) {
        val adapter = list.adapter ?: return
        // Positions outside the adapter are ignored, for example -1 or a position equal to count.
        if (position < 0 || position >= adapter.count) return
        if (!adapter.isEnabled(position)) return
        if (!list.isFocused) list.requestFocus()
        // setSelection is only called when the target differs from the current row.
        if (position != list.selectedItemPosition) list.setSelection(position)
        // Checking a row has no visible effect unless the list uses a choice mode other than none.
        list.setItemChecked(position, true)
    }

    /** Keeps the checked row in step with the selected row. */
    fun syncSelection(list: AbsListView) {
        list.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?,
                                        position: Int, id: Long) {
                val a = list.adapter ?: return
                // Disabled rows, such as separators, can be selected without becoming the checked
                // row.
                if (position in 0 until a.count && a.isEnabled(position)) {
                    list.setItemChecked(position, true)
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
    }

    /** When a touch scroll comes to rest, the row at the top of the
     *  viewport is selected, and also checked when [syncChecked] is set. */
    fun followDrag(list: AbsListView, syncChecked: Boolean) {
        // touchScrolled belongs to this listener only and records that the current scroll began
        // with a finger.
        list.setOnScrollListener(object : AbsListView.OnScrollListener {
            private var touchScrolled = false
            override fun onScrollStateChanged(v: AbsListView, scrollState: Int) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    touchScrolled = true
                }
                // A drag that ends in a fling passes through the fling state with the flag still
                // set, so the row is picked only once motion fully stops. Scrolls started by keys
                // never set the flag and leave the selection alone.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && touchScrolled) {
                    // The flag is cleared before the adapter check, so an early return cannot
                    // leave it set for the next scroll.
                    touchScrolled = false
                    val pos = v.firstVisiblePosition
                    val a = v.adapter ?: return
                    // If a drag stops with row 12 partly visible at the top, row 12 is selected.
                    // Nothing is selected if that row is disabled.
                    if (pos in 0 until a.count && a.isEnabled(pos)) {
                        v.setSelection(pos)
                        if (syncChecked) v.setItemChecked(pos, true)
                    }
                }
            }
            override fun onScroll(v: AbsListView, firstVisibleItem: Int,
                                  visibleItemCount: Int, totalItemCount: Int) {}
        })
    }
}
