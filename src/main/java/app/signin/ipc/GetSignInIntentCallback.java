/*
 * Callback contract that receives a status and the PendingIntent for sign-in.
 */
package app.signin.ipc;

import android.app.PendingIntent;
import android.os.IInterface;

import com.google.android.gms.common.api.Status;

public interface GetSignInIntentCallback extends IInterface {
    void onSignInIntentResult(Status status, PendingIntent intent);
}
