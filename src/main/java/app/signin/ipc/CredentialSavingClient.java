/*
 * Client proxy for the credential saving service over a binder, constructed only from within this
 * package.
 */
package app.signin.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.auth.api.identity.SavePasswordRequest;

public final class CredentialSavingClient extends RpcProxy implements IInterface {
    CredentialSavingClient(IBinder binder) {
        super(binder, "com.google.android.gms.auth.api.identity.internal.ICredentialSavingService");
    }

    /**
     * Argument order matters: the callback is written first, then the request, and both are sent
     * as transaction code 2.
     */
    public final void savePassword(SavePasswordCallback callback, SavePasswordRequest request) {
        Parcel data = obtainRequest();
        ParcelHelper.writeInterface(data, callback);
        ParcelHelper.writeParcelable(data, request);
        sendRequest(2, data);
    }
}
