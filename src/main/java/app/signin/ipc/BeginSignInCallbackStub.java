/*
 * Binder-side stub for the begin sign-in callback under its fixed interface descriptor. For
 * transaction code 1 it reads a Status and then a BeginSignInResult, in the order the sender
 * writes them. It then finishes reading the parcel and hands both to onBeginSignInResult, which
 * subclasses implement. Any other code returns false.
 */
package app.signin.ipc;

import android.os.Parcel;

import com.google.android.gms.auth.api.identity.BeginSignInResult;
import com.google.android.gms.common.api.Status;

public abstract class BeginSignInCallbackStub extends RpcStub implements BeginSignInCallback {
    public BeginSignInCallbackStub() {
        super("com.google.android.gms.auth.api.identity.internal.IBeginSignInCallback");
    }

    @Override
    protected final boolean handleTransaction(int code, Parcel data, Parcel reply, int flags) {
        if (code == 1) {
            Status status = ParcelHelper.createParcelable(data, Status.CREATOR);
            BeginSignInResult result = ParcelHelper.createParcelable(data, BeginSignInResult.CREATOR);
            ParcelHelper.finishReading(data);
            onBeginSignInResult(status, result);
            return true;
        }
        return false;
    }
}
