/*
 * Base activity for the app's screens that turns pointer and input activity into focus changes and
 * idle-timer bumps. On resume and on gaining window focus it walks the decor view tree with
 * HoverFocus and ClickFocus. It also adds one global-layout listener that repeats that walk,
 * throttled by a timestamp shared with the first walk. Key and touch downs bump IdleWatch in every
 * subclass. Hover and scroll events do so only outside PlayerActivity, where hover also hit-tests
 * the view under the pointer and moves focus there.
 */
package com.seldevan.tv

import android.app.Activity
import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.EditText

// Minimum gap between two view-tree re-walks triggered by layout changes.
private const val HOVER_REWALK_MS = 500L

/** Base for every screen: hooks hover/click focus onto the view tree; the player is left out. */
abstract class TvActivity : Activity() {
    /**
     * Set once so the layout listener is added only once per activity; otherwise each resume or
     * focus gain would stack another listener.
     */
    private var hoverWalkArmed = false
    /**
     * Written by both the direct walk and the listener, so a layout pass right after an install
     * does not walk the tree again.
     */
    private var lastHoverWalkMs = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        IdleWatch.bump()
    }

    override fun onResume() {
        super.onResume()
        IdleWatch.bump()
        installHoverFocus()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) installHoverFocus()
    }

    private fun installHoverFocus() {
        if (this is PlayerActivity) return
        val root = window?.decorView as? ViewGroup ?: return
        HoverFocus.attachTree(root)
        ClickFocus.attachTree(root)
        lastHoverWalkMs = SystemClock.elapsedRealtime()
        if (!hoverWalkArmed) {
            hoverWalkArmed = true
            // Views added after the first walk are not hooked yet; re-walk the tree on layout
            // changes, at most once per HOVER_REWALK_MS.
            root.viewTreeObserver.addOnGlobalLayoutListener {
                if (this is PlayerActivity) return@addOnGlobalLayoutListener
                // Example: a walk at 1000 ms skips a layout at 1300 ms but runs one at 1600 ms; a
                // change inside the window waits for the next layout pass.
                if (SystemClock.elapsedRealtime() - lastHoverWalkMs < HOVER_REWALK_MS) return@addOnGlobalLayoutListener
                lastHoverWalkMs = SystemClock.elapsedRealtime()
                val r = window?.decorView as? ViewGroup ?: return@addOnGlobalLayoutListener
                HoverFocus.attachTree(r)
                ClickFocus.attachTree(r)
            }
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) IdleWatch.bump()
        return super.dispatchKeyEvent(event)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) IdleWatch.bump()
        return super.dispatchTouchEvent(ev)
    }

    override fun dispatchGenericMotionEvent(ev: MotionEvent): Boolean {
        // actionMasked strips pointer-index bits so the hover constants match.
        if (this !is PlayerActivity) when (ev.actionMasked) {
            MotionEvent.ACTION_HOVER_MOVE -> { IdleWatch.bump(); focusHovered(ev.x, ev.y) }
            MotionEvent.ACTION_HOVER_ENTER -> { IdleWatch.bump(); focusHovered(ev.x, ev.y) }
            MotionEvent.ACTION_SCROLL -> IdleWatch.bump()
        }
        return super.dispatchGenericMotionEvent(ev)
    }

    private fun focusHovered(x: Float, y: Float) {
        val root = window?.decorView as? ViewGroup ?: return
        // deepestAt gives null when the pointer is over no visible child, so focus is left unchanged.
        // Walk up to the first focusable view under the pointer. Inside a list, the row under
        // the pointer is selected instead of focusing the list container.
        var v: View? = deepestAt(root, x, y) ?: return
        while (v != null && v != root) {
            when {
                v is EditText -> return // leave focus where it is over text fields
                v is AbsListView -> { focusListRow(v, root, x, y); return }
                v.isFocusable && v.isEnabled && v.isShown -> {
                    if (!v.isFocused) v.requestFocus()
                    return
                }
            }
            v = v.parent as? View
        }
    }

    private fun focusListRow(list: AbsListView, root: View, x: Float, y: Float) {
        val loc = IntArray(2)
        list.getLocationOnScreen(loc)
        val rootLoc = IntArray(2)
        root.getLocationOnScreen(rootLoc)
        // Pointer coordinates are relative to the decor view. Example: root at (0,0), list at
        // (100,200), pointer (150,260) gives list-local (50,60).
        val px = (x + rootLoc[0] - loc[0]).toInt()
        val py = (y + rootLoc[1] - loc[1]).toInt()
        val pos = list.pointToPosition(px, py)
        // INVALID_POSITION comes back over gaps or empty space below the last row.
        if (pos != AbsListView.INVALID_POSITION) HoverFocus.driveSelection(list, pos)
    }

    private fun deepestAt(group: ViewGroup, x: Float, y: Float): View? {
        // Children are visited from last to first, so a child drawn on top wins the hit test.
        for (i in group.childCount - 1 downTo 0) {
            val child = group.getChildAt(i) ?: continue
            if (child.visibility != View.VISIBLE) continue
            // Adds the parent's scroll offset so the point is in the child's own coordinates,
            // which the recursion passes down.
            val cx = x + group.scrollX - child.left
            val cy = y + group.scrollY - child.top
            if (cx < 0 || cy < 0 || cx >= child.width || cy >= child.height) continue
            // If no child of a hit group is under the point, the group itself is returned.
            return if (child is ViewGroup) deepestAt(child, cx, cy) ?: child else child
        }
        return null
    }
}
