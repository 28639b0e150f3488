/*
 * Keeps the completion source from its constructor and, on each z2 call, passes the status and
 * PendingIntent along with it to q_2.a.
 */
package fido;

import android.app.PendingIntent;

import b3.U1_2;

import com.google.android.gms.common.api.Status;

import n3.m_2;

import y2.q_2;

final class PendingIntentCallback extends U1_2 {
    final m_2 callback;

    PendingIntentCallback(FidoClient fidoClient, m_2 completionSource) {
        this.callback = completionSource;
    }

    @Override
    public final void z2(Status status, PendingIntent pendingIntent) {
        q_2.a(status, pendingIntent, this.callback);
    }
}
