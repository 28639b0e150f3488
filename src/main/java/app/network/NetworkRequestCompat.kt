/*
 * Holds an untyped value that is cast back to NetworkRequest when read, with a
 * WorkManager-prefixed log tag.
 */
package app.network

import android.net.NetworkRequest

import androidx.work.Logger

data class NetworkRequestCompat(private val wrapped: Any? = null) {
    fun getWrapped(): NetworkRequest? = wrapped as NetworkRequest?

    companion object {
        val tag: String = Logger.tagWithPrefix("NetworkRequestCompat")
    }
}
