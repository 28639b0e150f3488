/*
 * Binder-side stub for the sign-in intent callback. Transaction code 1 reads a Status and then a
 * PendingIntent in that order, finishes reading the parcel and passes both to
 * onSignInIntentResult, which subclasses implement. Other codes return false.
 */
package app.signin.ipc;

import android.app.PendingIntent;
import android.os.Parcel;

import com.google.android.gms.common.api.Status;

public abstract class GetSignInIntentCallbackStub extends RpcStub implements GetSignInIntentCallback {
    public GetSignInIntentCallbackStub() {
        super("com.google.android.gms.auth.api.identity.internal.IGetSignInIntentCallback");
    }

    @Override
    protected final boolean handleTransaction(int code, Parcel data, Parcel reply, int flags) {
        if (code == 1) {
            Status status = ParcelHelper.createParcelable(data, Status.CREATOR);
            PendingIntent intent = ParcelHelper.createParcelable(data, PendingIntent.CREATOR);
            ParcelHelper.finishReading(data);
            onSignInIntentResult(status, intent);
            return true;
        }
        return false;
    }
}
