/*
 * Binder-side stub for the save password callback. Transaction code 1 reads a Status and then a
 * SavePasswordResult in that order, finishes reading the parcel and passes both to
 * onSavePasswordResult, which subclasses implement. Any other code returns false.
 */
package app.signin.ipc;

import android.os.Parcel;

import com.google.android.gms.auth.api.identity.SavePasswordResult;
import com.google.android.gms.common.api.Status;

public abstract class SavePasswordCallbackStub extends RpcStub implements SavePasswordCallback {
    public SavePasswordCallbackStub() {
        super("com.google.android.gms.auth.api.identity.internal.ISavePasswordCallback");
    }

    @Override
    protected final boolean handleTransaction(int code, Parcel data, Parcel reply, int flags) {
        if (code == 1) {
            Status status = ParcelHelper.createParcelable(data, Status.CREATOR);
            SavePasswordResult result = ParcelHelper.createParcelable(data, SavePasswordResult.CREATOR);
            ParcelHelper.finishReading(data);
            onSavePasswordResult(status, result);
            return true;
        }
        return false;
    }
}
