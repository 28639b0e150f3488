/*
 * Runs a credential creation request. a receives two objects and wraps the second, as a completion
 * source, in a PendingIntentCallback tied to the stored client. It then passes that callback with
 * the stored options through the first object's call chain.
 */
package fido;

import b3.T1_2;
import b3.W1_2;

import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialCreationOptions;

import n3.m_2;

import y2.l_2;

public final class CreateCredentialRunner implements l_2 {
    public final FidoClient client;
    public final PublicKeyCredentialCreationOptions options;

    public CreateCredentialRunner(FidoClient fidoClient, PublicKeyCredentialCreationOptions publicKeyCredentialCreationOptions) {
        this.client = fidoClient;
        this.options = publicKeyCredentialCreationOptions;
    }

    @Override
    public final void a(Object remoteClient, Object completionSource) {
        // Both arguments arrive as Object and are cast, so an unexpected type throws
        // ClassCastException.
        PendingIntentCallback pendingIntentCallback = new PendingIntentCallback(this.client, (m_2) completionSource);
        ((W1_2) ((T1_2) remoteClient).C()).G(pendingIntentCallback, this.options);
    }
}
