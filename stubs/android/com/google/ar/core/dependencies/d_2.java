package com.google.ar.core.dependencies;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for ARCore's binder stub base: a Binder under its interface descriptor that checks the
 * interface token of each call and hands the call to a(code, parcel).
 */
public abstract class d_2 extends Binder implements IInterface {
    private final String descriptor;

    protected d_2(String descriptor) {
        this.descriptor = descriptor;
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    /** Handles one call; false when the code is unknown. */
    protected abstract boolean a(int code, Parcel parcel) throws RemoteException;

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // System codes (interface query, dump, ping) are the Binder's own.
        if (code > LAST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(descriptor);
        return a(code, data);
    }
}
