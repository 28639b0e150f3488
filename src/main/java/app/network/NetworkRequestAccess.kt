/*
 * Exposes the capability and transport arrays that NetworkRequest provides only from API 31, so
 * callers must check the SDK level first.
 */
package app.network

import android.net.NetworkRequest
import android.os.Build

import androidx.annotation.RequiresApi

object NetworkRequestAccess {
    @RequiresApi(Build.VERSION_CODES.S)
    fun getCapabilities(request: NetworkRequest): IntArray = request.capabilities

    @RequiresApi(Build.VERSION_CODES.S)
    fun getTransportTypes(request: NetworkRequest): IntArray = request.transportTypes
}
