package com.google.ar.core.dependencies;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for ARCore's install service callback interface, which the stub i_2 implements.
 */
public interface j_2 extends IInterface {
    /** Callback call 1. */
    void b(Bundle bundle) throws RemoteException;

    /** Callback call 2. */
    void c(Bundle bundle) throws RemoteException;
}
