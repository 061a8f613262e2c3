package com.google.ar.core.dependencies;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for ARCore's binder proxy base: holds the remote IBinder and the interface descriptor,
 * starts each call's Parcel with the interface token and sends it one way.
 */
public class c_2 implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    protected c_2(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    /** A new Parcel that starts with the interface token. */
    protected final Parcel a() {
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(descriptor);
        return parcel;
    }

    /** Sends the call one way (no reply) and recycles the Parcel. */
    protected final void c(int code, Parcel parcel) throws RemoteException {
        try {
            remote.transact(code, parcel, null, IBinder.FLAG_ONEWAY);
        } finally {
            parcel.recycle();
        }
    }
}
