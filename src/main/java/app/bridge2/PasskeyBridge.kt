/*
 * Runs WebAuthn passkey registration and sign-in through the Android Credential Manager and
 * reports each outcome to the client as a JSON event routed through the app's bridge. register and
 * authenticate each read the request from the "webauthnRequest" field, launch a main-thread
 * coroutine and suspend on the system credential sheet attached to the given activity. A
 * successful response is unwrapped into a "ui:passkey:register" or "ui:passkey:authenticate"
 * event. Any exception, such as an absent field, a dismissed sheet or an unexpected credential
 * type, ends in sendFailure. Callers can use isPasskeySupported to check the device before
 * starting either flow.
 */
package app.bridge2

import android.app.Activity
import android.os.Build

import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential

import app.nautilus.NautilusApp

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

class PasskeyBridge {

    /**
     * Built once from the application context; the activity that hosts the system UI is passed in
     * on each call instead.
     */
    private val credentialManager = CredentialManager.create(NautilusApp.getInstance())

    fun register(activity: Activity, params: JSONObject) {
        // The coroutine suspends inside createCredential until the user completes or dismisses the
        // system sheet; a dismissal arrives as an exception and becomes a failure event.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val requestJson = params.getJSONObject("webauthnRequest").toString()
                val options = CreatePublicKeyCredentialRequest(
                    requestJson = requestJson,
                    clientDataHash = null,
                    preferImmediatelyAvailableCredentials = false,
                    origin = null,
                    isAutoSelectAllowed = false,
                )
                val response = credentialManager.createCredential(activity, options)
                sendRegisterResult(response)
            } catch (t: Throwable) {
                sendFailure(t)
            }
        }
    }

    fun authenticate(activity: Activity, params: JSONObject) {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val requestJson = params.getJSONObject("webauthnRequest").toString()
                // Only a passkey option is requested; the null second argument is the client data
                // hash.
                val options = GetCredentialRequest(
                    listOf(
                        GetPublicKeyCredentialOption(requestJson, null)
                    )
                )
                val response = credentialManager.getCredential(activity, options)
                sendAuthenticateResult(response)
            } catch (t: Throwable) {
                sendFailure(t)
            }
        }
    }

    private fun sendAuthenticateResult(response: GetCredentialResponse) {
        try {
            // The cast throws if another credential type comes back, and the catch below turns
            // that into a failure event.
            val credential = response.credential as PublicKeyCredential

            val event = JSONObject().apply {
                put("name", "ui:passkey:authenticate")
                put("dest", "client")
                // The response string is parsed so that the client receives a nested object rather
                // than a quoted string; malformed JSON also goes to sendFailure.
                put("credential", JSONObject(credential.authenticationResponseJson))
            }

            NautilusApp.getInstance().bridge.routeMessage(event)
        } catch (e: Throwable) {
            sendFailure(e)
        }
    }

    private fun sendRegisterResult(response: CreateCredentialResponse) {
        try {
            val credential = response as CreatePublicKeyCredentialResponse

            val event = JSONObject().apply {
                put("name", "ui:passkey:register")
                put("dest", "client")
                put("credential", JSONObject(credential.registrationResponseJson))
            }

            NautilusApp.getInstance().bridge.routeMessage(event)
        } catch (e: Throwable) {
            sendFailure(e)
        }
    }

    /**
     * org.json's put removes a key whose value is null, so a throwable without a message gives an
     * event with no reason. If routing this event throws, the error is only logged, so failure
     * reporting never loops.
     */
    private fun sendFailure(e: Throwable) {
        try {
            val event = JSONObject().apply {
                put("name", "ui:passkey:failure")
                put("dest", "client")
                put("reason", e.message)
            }

            NautilusApp.getInstance().bridge.routeMessage(event)
        } catch (t: Throwable) {
            DiagnosticLog.logException(1501, t)
        }
    }

    companion object {
        fun isPasskeySupported(): Boolean {
            return try {
                val gmsAvailable = GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(NautilusApp.getInstance()) == ConnectionResult.SUCCESS
                // O_MR1 is API 27, so support needs API 28 or newer and Play services reporting
                // SUCCESS; any other connection result gives false.
                Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1 && gmsAvailable
            } catch (_: Throwable) {
                // Any failure while checking Play services means passkeys are unsupported
                false
            }
        }
    }
}
