package com.google.ar.core.dependencies;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * Stand-in for ARCore's install service interface, which the proxy f_2 implements.
 */
public interface h_2 extends IInterface {
    /** Call 1: a string, a typed list, a Bundle and the callback. */
    void d(String str, List list, Bundle bundle, j_2 callback) throws RemoteException;

    /** Call 2: a string, a Bundle and the callback. */
    void e(String str, Bundle bundle, j_2 callback) throws RemoteException;
}
