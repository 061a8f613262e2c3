/*
 * Receives callback transactions from the remote install service and dispatches them by code.
 * Codes 1 and 2 pass the unmarshalled Bundle to b and c, code 3 is read without any call, and any
 * other code returns false to mark it unhandled.
 */
package com.google.ar.core.dependencies;

import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

// Binder stub that dispatches install service callback transactions.
public abstract class i_2 extends d_2 implements j_2 {
  public i_2() {
    super("com.google.android.play.core.install.protocol.IInstallServiceCallback");
  }

  @Override
  protected final boolean a(int code, Parcel parcel) throws RemoteException {
    if (code == 1) {
      Bundle bundle = e_2.a(parcel, Bundle.CREATOR);
      e_2.d(parcel);
      b(bundle);
    } else if (code == 2) {
      Bundle bundle = e_2.a(parcel, Bundle.CREATOR);
      e_2.d(parcel);
      c(bundle);
    } else if (code == 3) {
      // the bundle is read but not forwarded
      Bundle bundle = e_2.a(parcel, Bundle.CREATOR);
      e_2.d(parcel);
    } else {
      return false;
    }
    return true;
  }
}
