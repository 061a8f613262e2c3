package com.google.ar.core.dependencies;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * Stand-in for ARCore's install service interface, which the proxy f_2 implements.
 */
public interface h_2 extends IInterface {
    /** Call 1: package name, typed list of Bundles, options Bundle and the callback. */
    void d(String str, List list, Bundle bundle, j_2 callback) throws RemoteException;

    /** Call 2: package name, options Bundle and the callback. */
    void e(String str, Bundle bundle, j_2 callback) throws RemoteException;
}
