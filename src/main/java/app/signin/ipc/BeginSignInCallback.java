/*
 * Callback contract for a binder call that delivers the begin sign-in outcome as a status and its
 * result.
 */
package app.signin.ipc;

import android.os.IInterface;

import com.google.android.gms.auth.api.identity.BeginSignInResult;
import com.google.android.gms.common.api.Status;

public interface BeginSignInCallback extends IInterface {
    void onBeginSignInResult(Status status, BeginSignInResult result);
}
