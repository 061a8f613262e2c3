/*
 * Marshals calls to a remote install service over a Binder, passing the service's interface token
 * to the superclass. Each method fills a Parcel from a() with its arguments in a fixed order and
 * sends it through c under a transaction code, 1 for d and 2 for e.
 */
package com.google.ar.core.dependencies;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

// Binder proxy for the remote install service.
public final class f_2 extends c_2 implements h_2 {
  f_2(IBinder iBinder) {
    super(iBinder, "com.google.android.play.core.install.protocol.IInstallService");
  }

  @Override
  public final void d(String str, List list, Bundle bundle, j_2 callback) throws RemoteException {
    Parcel parcel = a();
    parcel.writeString(str);
    parcel.writeTypedList(list);
    e_2.b(parcel, bundle);
    e_2.c(parcel, callback);
    // Write order is string, typed list, bundle, then callback, and it must match what the service
    // reads for transaction 1.
    c(1, parcel);
  }

  @Override
  public final void e(String str, Bundle bundle, j_2 callback) throws RemoteException {
    Parcel parcel = a();
    parcel.writeString(str);
    e_2.b(parcel, bundle);
    e_2.c(parcel, callback);
    c(2, parcel);
  }
}
