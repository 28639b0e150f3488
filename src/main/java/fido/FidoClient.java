/*
 * Client for credential creation: makeCredential puts a CreateCredentialRunner holding the options
 * into a p_2 builder chain, with 5407 passed to e, and returns what m gives for the built value.
 */
package fido;

import android.app.Activity;

import b3.S1_2;

import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialCreationOptions;

import n3.l_2;

import x2.e_2;

import y2.p_2;

public class FidoClient extends e_2 {
    private static final x2.a_2.g_2 API_OPTIONS = new x2.a_2.g_2();
    /**
     * Static, so every FidoClient shares one API description named "Fido.FIDO2_API".
     */
    private static final x2.a_2 API = new x2.a_2("Fido.FIDO2_API", new S1_2(), API_OPTIONS);

    public FidoClient(Activity activity) {
        super(activity, API, x2.a_2.d_2.m, new y2.a_2());
    }

    public l_2 makeCredential(PublicKeyCredentialCreationOptions publicKeyCredentialCreationOptions) {
        return m(p_2.a().b(new CreateCredentialRunner(this, publicKeyCredentialCreationOptions)).e(5407).a());
    }
}
