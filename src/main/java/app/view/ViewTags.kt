package app.view

import android.view.View
import android.view.ViewGroup

import androidx.core.view.allViews
import androidx.core.view.children

// Tag keys from R.id — use View IDs as keys for tag storage
private val tagKey = R.id.state_holder_tag
private val booleanTagKey = R.id.boolean_flag_tag

/**
 * Clear stored state of this view and of every view below it.
 */
fun View.clearTagsRecursively() {
    // allViews includes this view itself. Every view without state gets an empty DownloadQueue
    // attached just so it can be cleared.
    allViews.forEach { child ->
        child.getOrCreateState().clear()
    }
}

/**
 * Clear stored state from all direct children (non-recursive).
 */
fun ViewGroup.clearTagsInChildren() {
    children.forEach { child ->
        child.getOrCreateState().clear()
    }
}

/**
 * Get or create the DownloadQueue attached to this view.
 */
private fun View.getOrCreateState(): DownloadQueue {
    // A tag of another type stored under this key throws ClassCastException.
    val existing = getTag(tagKey) as DownloadQueue?
    if (existing != null) return existing

    val state = DownloadQueue()
    setTag(tagKey, state)
    return state
}

/**
 * Set a boolean tag on the view.
 */
fun View.setBooleanTag(value: Boolean) {
    setTag(booleanTagKey, value)
}
