/*
 * Declares a binder callback interface with five result methods, each receiving a Status and a
 * result parcelable. Stub turns an incoming transaction into one of these calls: the transaction
 * code selects the method, the parcel is read as Status first and then the result object,
 * finishReading runs, and only then is the method invoked. Codes 1 through 5 are handled and
 * return true. Any other code returns false, and no method is called. Implementations subclass
 * Stub and supply the five methods.
 */
package identity;

import android.os.IInterface;
import android.os.Parcel;

import binder.BinderStub;
import binder.ParcelCodec;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.identitycredentials.ClearRegistryResponse;
import com.google.android.gms.identitycredentials.PendingGetCredentialHandle;
import com.google.android.gms.identitycredentials.PendingImportCredentialsHandle;
import com.google.android.gms.identitycredentials.RegisterExportResponse;
import com.google.android.gms.identitycredentials.RegistrationResponse;

public interface IdentityCredentialCallbacks extends IInterface {
    void onPendingGetCredential(Status status, PendingGetCredentialHandle pendingHandle);

    void onClearRegistry(Status status, ClearRegistryResponse response);

    void onPendingImport(Status status, PendingImportCredentialsHandle pendingHandle);

    void onRegistration(Status status, RegistrationResponse response);

    void onRegisterExport(Status status, RegisterExportResponse response);

    abstract class Stub extends BinderStub implements IdentityCredentialCallbacks {
        public Stub() {
            // The descriptor given to the base names this callback interface for binder
            // transactions, so the sending side must use the same string.
            super("com.google.android.gms.identitycredentials.internal.IIdentityCredentialCallbacks");
        }

        @Override
        protected boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
            // Code mapping: 1 pending get credential, 2 registration, 3 clear registry, 4 pending
            // import, 5 register export; note that 2 does not follow the declaration order of the
            // methods.
            if (code != 1) {
                if (code != 2) {
                    if (code != 3) {
                        if (code != 4) {
                            if (code != 5) {
                                // Codes outside 1 to 5 are reported as unhandled and no callback
                                // is invoked.
                                return false;
                            }
                            // Reads must follow the writer's order, Status first and then the
                            // response; swapping them would decode the wrong bytes into each type.
                            Status status = (Status) ParcelCodec.readParcelable(data, Status.CREATOR);
                            RegisterExportResponse responseRegisterExport = (RegisterExportResponse) ParcelCodec.readParcelable(data, RegisterExportResponse.CREATOR);
                            // finishReading runs after both reads and before the callback, in
                            // every branch.
                            finishReading(data);
                            onRegisterExport(status, responseRegisterExport);
                        } else {
                            Status status = (Status) ParcelCodec.readParcelable(data, Status.CREATOR);
                            PendingImportCredentialsHandle handlePendingImport = (PendingImportCredentialsHandle) ParcelCodec.readParcelable(data, PendingImportCredentialsHandle.CREATOR);
                            finishReading(data);
                            onPendingImport(status, handlePendingImport);
                        }
                    } else {
                        Status status = (Status) ParcelCodec.readParcelable(data, Status.CREATOR);
                        ClearRegistryResponse response = (ClearRegistryResponse) ParcelCodec.readParcelable(data, ClearRegistryResponse.CREATOR);
                        finishReading(data);
                        onClearRegistry(status, response);
                    }
                } else {
                    Status status = (Status) ParcelCodec.readParcelable(data, Status.CREATOR);
                    RegistrationResponse responseRegistration = (RegistrationResponse) ParcelCodec.readParcelable(data, RegistrationResponse.CREATOR);
                    finishReading(data);
                    onRegistration(status, responseRegistration);
                }
            } else {
                Status status = (Status) ParcelCodec.readParcelable(data, Status.CREATOR);
                PendingGetCredentialHandle handlePendingGet = (PendingGetCredentialHandle) ParcelCodec.readParcelable(data, PendingGetCredentialHandle.CREATOR);
                finishReading(data);
                onPendingGetCredential(status, handlePendingGet);
            }
            // Reached by all five handled codes, marking the transaction as handled.
            return true;
        }
    }
}
