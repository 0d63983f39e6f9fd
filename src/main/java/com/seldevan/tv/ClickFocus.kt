/*
 * Makes a tap focus the control it lands on. attachTree walks a view tree depth first and puts one
 * shared listener on each focusable view. On touch-down that listener reports activity to
 * IdleWatch and requests focus. Views already marked as hooked are skipped, so calling it again on
 * the same tree is harmless.
 */
package com.seldevan.tv

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.AbsListView
import android.widget.EditText

/**
 * Focus-on-click: touching a focusable control moves the focus there.
 * One shared touch listener per control does it; it never consumes the
 * touch, it only requests focus.
 */
object ClickFocus {

    // Hook every focusable view so a tap focuses it.
    private val touchHook = View.OnTouchListener { v, ev ->
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            // This runs on every ACTION_DOWN before the focus checks, so taps on disabled or
            // already focused views still count as activity.
            IdleWatch.bump()
            // Hidden or disabled views are left alone, and a view that already has focus is not
            // asked again.
            if (v.isEnabled && v.isShown && !v.isFocused) {
                v.requestFocus()
            }
        }
        false   // don't consume — the click still fires
    }

    /** Attach touch-to-focus across a whole tree in one depth-first pass.
     *  WebView and EditText subtrees are skipped; list views only get
     *  their current rows' children hooked. */
    fun attachTree(view: View) {
        if (view is WebView) return
        // The list view itself is never hooked. Only the rows that exist at call time are reached,
        // so rows the adapter creates later are not covered by this pass.
        if (view is AbsListView) {
            for (i in 0 until view.childCount) {
                val row = view.getChildAt(i)
                if (row is ViewGroup) attachFocusableChildren(row)
            }
            return
        }
        if (view is EditText) return
        // A view tagged PageScroll.VIEW_TAG is not hooked, but its children are still walked
        // below.
        if (view.isFocusable && view.tag != PageScroll.VIEW_TAG) hook(view)
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                view.getChildAt(i)?.let { attachTree(it) }
            }
        }
    }

    /** Hook the focusable descendants of a list row, skipping WebView and
     *  EditText and handing nested lists back to [attachTree]. */
    private fun attachFocusableChildren(row: ViewGroup) {
        for (i in 0 until row.childCount) {
            val c = row.getChildAt(i) ?: continue
            if (c is WebView || c is EditText) continue
            if (c is AbsListView) { attachTree(c); continue }
            // The same tag rule applies inside rows. Nested groups recurse here rather than
            // through attachTree.
            if (c.isFocusable && c.tag != PageScroll.VIEW_TAG) hook(c)
            if (c is ViewGroup) attachFocusableChildren(c)
        }
    }

    private fun hook(v: View) {
        // The tag marks views that are already hooked. An unmarked view has any earlier
        // OnTouchListener replaced by setOnTouchListener.
        if (v.getTag(R.id.seldevan_click_hooked) != null) return
        v.setTag(R.id.seldevan_click_hooked, touchHook)
        v.setOnTouchListener(touchHook)
    }
}
