/*
 * Holds process-wide mutable playback state that is shared between screens and the player; current
 * returns null whenever index falls outside items.
 */
package com.seldevan.tv

/**
 * Shared playback queue: the catalogue list, the current index, the live flag and the
 * resume position handed to the player.
 */
object PlayQueue {
    var items: List<CatalogueItem> = emptyList()
    var index: Int = 0
    var live: Boolean = true
    var resumeSeconds: Int = 0

    /** The item the player should currently be playing. */
    val current: CatalogueItem?
        get() = items.getOrNull(index)
}
