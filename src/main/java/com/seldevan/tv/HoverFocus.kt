/*
 * Turns mouse hover into the same focus and list selection a D-pad gives. attachTree walks a view
 * tree and gives list containers listHook, their currently inflated rows rowHook, and other
 * focusable views focusHook; WebViews and EditTexts get none. Each listener bumps IdleWatch on
 * hover enter or move, and returns false so the view's own hover handling still runs. hook marks
 * each view with a tag, so walking the same tree again does not replace listeners.
 */
package com.seldevan.tv

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.AbsListView
import android.widget.EditText

object HoverFocus {

    fun attachTree(view: View) {
        // WebViews are left without hover hooks.
        if (view is WebView) return

        if (view is AbsListView) {
            // Container-level hover keeps selection in sync when the
            // mouse enters a row.
            hook(view, listHook)
            // Walk the list's currently-inflated rows so views nested
            // inside each row also receive hover.
            for (i in 0 until view.childCount) {
                val row = view.getChildAt(i) ?: continue
                hook(row, rowHook)
                if (row is ViewGroup) attachFocusableChildren(row)
            }
            return
        }
        if (view is EditText) return
        if (view.isFocusable) hook(view, focusHook)
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                attachTree(view.getChildAt(i) ?: continue)
            }
        }
    }

    private fun attachFocusableChildren(group: ViewGroup) {
        for (i in 0 until group.childCount) {
            val v = group.getChildAt(i) ?: continue
            if (v is WebView || v is EditText) continue
            // A nested list gets the full list handling from attachTree instead of the plain focus
            // walk.
            if (v is AbsListView) { attachTree(v); continue }
            if (v.isFocusable) hook(v, focusHook)
            if (v is ViewGroup) attachFocusableChildren(v)
        }
    }

    private fun hook(view: View, listener: View.OnHoverListener) {
        // The tag holds the first listener set, so a view keeps that one for good.
        if (view.getTag(R.id.seldevan_hover_hooked) != null) return
        view.setTag(R.id.seldevan_hover_hooked, listener)
        view.setOnHoverListener(listener)
    }

    private val listHook = View.OnHoverListener { v, e ->
        if (v is AbsListView &&
            (e.actionMasked == MotionEvent.ACTION_HOVER_ENTER ||
             e.actionMasked == MotionEvent.ACTION_HOVER_MOVE)) {
            IdleWatch.bump()
            // Hover coordinates are relative to the list; over empty space below the last row this
            // gives INVALID_POSITION and nothing changes.
            val pos = v.pointToPosition(e.x.toInt(), e.y.toInt())
            if (pos != AbsListView.INVALID_POSITION) driveSelection(v, pos)
        }
        false
    }

    private val rowHook = View.OnHoverListener { v, e ->
        if (e.actionMasked == MotionEvent.ACTION_HOVER_ENTER ||
            e.actionMasked == MotionEvent.ACTION_HOVER_MOVE) {
            IdleWatch.bump()
            // Climbs to the nearest AbsListView ancestor; a row no longer attached to a list ends
            // at null and is ignored.
            var parent: View? = v.parent as? View
            while (parent != null && parent !is AbsListView) {
                parent = parent.parent as? View
            }
            val list = parent as? AbsListView
            if (list != null) {
                val pos = list.getPositionForView(v)
                if (pos != AbsListView.INVALID_POSITION) driveSelection(list, pos)
            }
        }
        false
    }

    private val focusHook = View.OnHoverListener { v, e ->
        if (e.actionMasked == MotionEvent.ACTION_HOVER_ENTER ||
            e.actionMasked == MotionEvent.ACTION_HOVER_MOVE) {
            IdleWatch.bump()
            // Skips disabled or hidden views, and does not ask again on every HOVER_MOVE once the
            // view has focus.
            if (v.isEnabled && v.isShown && !v.isFocused) v.requestFocus()
        }
        false
    }

    /** Reproduces the selection a D-pad keypress would make: focus the
     *  host list, then select the given row if it is enabled. */
    fun driveSelection(list: AbsListView, pos: Int) {
        if (!list.isEnabled || !list.isShown) return
        if (!list.isFocused) list.requestFocus()
        val adapter = list.adapter ?: return
        // Bounds check against the adapter: with 5 items, positions 0 to 4 pass and 5 is rejected.
        if (pos < 0 || pos >= adapter.count) return
        if (!adapter.isEnabled(pos)) return
        // Skipping the current position avoids calling setSelection again on every move event over
        // the same row.
        if (pos != list.selectedItemPosition) list.setSelection(pos)
    }
}
