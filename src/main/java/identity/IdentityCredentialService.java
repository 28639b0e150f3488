/*
 * Defines a binder service interface with a single asynchronous call, getCredential, whose results
 * arrive through an IdentityCredentialCallbacks object rather than a return value.
 * Stub.asInterface returns an in-process implementation directly when the binder has one, and
 * otherwise wraps the binder in Proxy. Proxy writes the callback binder and then the request into
 * a parcel and sends it as transaction code 1.
 */
package identity;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import binder.BinderProxy;
import binder.BinderStub;
import binder.ParcelCodec;

import com.google.android.gms.identitycredentials.GetCredentialRequest;

public interface IdentityCredentialService extends IInterface {
    void getCredential(IdentityCredentialCallbacks callbacks, GetCredentialRequest getCredentialRequest);

    abstract class Stub extends BinderStub implements IdentityCredentialService {
        public static IdentityCredentialService asInterface(IBinder iBinder) {
            // A null binder gives a null service rather than a proxy.
            if (iBinder == null) {
                return null;
            }
            // When the service lives in this process, queryLocalInterface returns it and calls
            // skip marshalling.
            IInterface localInterface = iBinder.queryLocalInterface("com.google.android.gms.identitycredentials.internal.IIdentityCredentialService");
            if (localInterface instanceof IdentityCredentialService) {
                return (IdentityCredentialService) localInterface;
            }
            return new Proxy(iBinder);
        }

        protected Stub() {
            super(null);
        }

        public static class Proxy extends BinderProxy implements IdentityCredentialService {
            Proxy(IBinder iBinder) {
                super(iBinder, "com.google.android.gms.identitycredentials.internal.IIdentityCredentialService");
            }

            @Override
            public void getCredential(IdentityCredentialCallbacks callbacks, GetCredentialRequest getCredentialRequest) {
                Parcel data = obtainData();
                // Write order is callbacks then request, and the receiving side must read them in
                // that order; code 1 identifies getCredential.
                ParcelCodec.writeInterface(data, callbacks);
                ParcelCodec.writeParcelable(data, getCredentialRequest);
                transact(1, data);
            }
        }
    }
}
