// Stand-in for the credential provider (passkeys; a sign-in service, not rebuilt): a Robolectric
// shadow of the platform CredentialManager (API 34+), which androidx.credentials calls. It answers a
// create request with a registration response and a get request with an authentication response,
// both built from the request, and fails on a request it cannot read. Listed in robolectric.properties.
package credentials.provider;

import android.content.Context;
import android.credentials.CreateCredentialException;
import android.credentials.CreateCredentialRequest;
import android.credentials.CreateCredentialResponse;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;
import android.util.Base64;

import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.CreatePublicKeyCredentialResponse;
import androidx.credentials.GetPublicKeyCredentialOption;
import androidx.credentials.PublicKeyCredential;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialManager {
    /** Credential ids registered per relying party, for sign-ins that name no credential. */
    private static final Map<String, String> registered = new HashMap<>();

    /** Custom shadows get no automatic reset: tests call this. */
    public static void reset() {
        registered.clear();
    }

    /**
     * Unlike the platform CredentialManager, this stub involves no provider or UI and never reads
     * the CancellationSignal. It builds the response from the request alone, and that response
     * holds only an id, transports and clientDataJSON, without an attestation object.
     */
    @Implementation
    protected void createCredential(Context context, CreateCredentialRequest request, CancellationSignal cancel,
            Executor executor, OutcomeReceiver<CreateCredentialResponse, CreateCredentialException> callback) {
        CreateCredentialResponse result;
        try {
            JSONObject options = new JSONObject(publicKeyRequest(request.getType(), request.getCredentialData(),
                    CreatePublicKeyCredentialRequest.BUNDLE_KEY_REQUEST_JSON));
            String rpId = options.getJSONObject("rp").getString("id");
            String id = encode(MessageDigest.getInstance("SHA-256").digest(
                    (rpId + "/" + options.getJSONObject("user").getString("id")).getBytes(StandardCharsets.UTF_8)));
            registered.put(rpId, id);
            JSONObject response = new JSONObject()
                    .put("clientDataJSON", clientData("webauthn.create", options.getString("challenge"), context))
                    .put("transports", new JSONArray().put("internal"));
            result = new CreateCredentialResponse(new CreatePublicKeyCredentialResponse(credential(id, response)).getData());
        } catch (Exception e) {
            executor.execute(() -> callback.onError(
                    new CreateCredentialException(CreateCredentialException.TYPE_UNKNOWN, e.getMessage())));
            return;
        }
        executor.execute(() -> callback.onResult(result));
    }

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancel,
            Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        GetCredentialResponse result;
        try {
            // Only the first option is read, whereas the platform offers every option to its
            // providers; an empty option list ends in the TYPE_UNKNOWN error below.
            CredentialOption option = request.getCredentialOptions().get(0);
            JSONObject options = new JSONObject(publicKeyRequest(option.getType(), option.getCredentialRetrievalData(),
                    GetPublicKeyCredentialOption.BUNDLE_KEY_REQUEST_JSON));
            JSONArray allowed = options.optJSONArray("allowCredentials");
            String id = allowed != null && allowed.length() > 0
                    ? allowed.getJSONObject(0).getString("id") : registered.get(options.getString("rpId"));
            if (id == null) {
                executor.execute(() -> callback.onError(new GetCredentialException(
                        GetCredentialException.TYPE_NO_CREDENTIAL, "No passkey for this relying party")));
                return;
            }
            // The assertion holds only clientDataJSON, without the authenticatorData and signature
            // a real passkey provider returns.
            JSONObject response = new JSONObject()
                    .put("clientDataJSON", clientData("webauthn.get", options.getString("challenge"), context));
            result = new GetCredentialResponse(new Credential(PublicKeyCredential.TYPE_PUBLIC_KEY_CREDENTIAL,
                    new PublicKeyCredential(credential(id, response)).getData()));
        } catch (Exception e) {
            executor.execute(() -> callback.onError(
                    new GetCredentialException(GetCredentialException.TYPE_UNKNOWN, e.getMessage())));
            return;
        }
        executor.execute(() -> callback.onResult(result));
    }

    private static String publicKeyRequest(String type, android.os.Bundle data, String key) {
        String json = data.getString(key);
        if (!PublicKeyCredential.TYPE_PUBLIC_KEY_CREDENTIAL.equals(type) || json == null) {
            throw new IllegalArgumentException("Unreadable credential request: " + type);
        }
        return json;
    }

    private static String credential(String id, JSONObject response) throws Exception {
        return new JSONObject().put("id", id).put("rawId", id).put("type", "public-key")
                .put("authenticatorAttachment", "platform").put("response", response)
                .put("clientExtensionResults", new JSONObject()).toString();
    }

    private static String clientData(String type, String challenge, Context context) throws Exception {
        JSONObject data = new JSONObject().put("type", type).put("challenge", challenge)
                .put("origin", "android:apk:" + context.getPackageName());
        return encode(data.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
