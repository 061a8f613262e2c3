/*
 * Checks the binder classes of this package against one another inside one process, with no real
 * install service. InstallService subclasses d_2 and records what each incoming transaction
 * carries. f_2 wraps that binder as its proxy. Callback subclasses i_2 and records which of b or c
 * each callback transaction reaches. SERVICE names the interface for calls to the service, and
 * CALLBACK the interface callBack writes for calls coming back.
 */
package com.google.ar.core.dependencies;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InstallServiceBinderTest {
    static final String SERVICE = "com.google.android.play.core.install.protocol.IInstallService",
            CALLBACK = "com.google.android.play.core.install.protocol.IInstallServiceCallback";

    static Bundle bundle(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }

    /** The install service's side: reads each call as the service would and keeps what came. */
    static class InstallService extends d_2 {
        final StringBuilder calls = new StringBuilder();
        IBinder callback;

        InstallService() { super(SERVICE); }

        @Override
        protected boolean a(int code, Parcel parcel) {
            calls.append(code).append(' ').append(parcel.readString());
            if (code == 1) calls.append(' ').append(parcel.createTypedArrayList(Bundle.CREATOR).get(0).getString("module"));
            calls.append(' ').append(e_2.a(parcel, Bundle.CREATOR).getString("version")).append(';');
            callback = parcel.readStrongBinder();
            e_2.d(parcel);
            return true;
        }
    }

    static class Callback extends i_2 {
        final StringBuilder got = new StringBuilder();
        @Override public void b(Bundle bundle) { got.append("b ").append(bundle.getString("status")).append(';'); }
        @Override public void c(Bundle bundle) { got.append("c ").append(bundle.getString("status")).append(';'); }
    }

    /**
     * Writes the CALLBACK interface token and then the bundle, as a one-way transaction. The
     * result of transact is returned so the test can see whether the code was handled.
     */
    static boolean callBack(IBinder binder, int code, Bundle bundle) throws RemoteException {
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(CALLBACK);
        e_2.b(parcel, bundle);
        return binder.transact(code, parcel, null, IBinder.FLAG_ONEWAY);
    }

    @Test
    public void proxyCallsReachTheServiceWithTheirArguments() throws Exception {
        InstallService service = new InstallService();
        Callback callback = new Callback();
        f_2 proxy = new f_2(service);
        // The proxy's d is expected to arrive as code 1 with its module list, and e as code 2
        // without one, each followed by its version.
        proxy.d("com.garbemex.ina", List.of(bundle("module", "ar")), bundle("version", "1"), callback);
        proxy.e("com.garbemex.ina", bundle("version", "2"), callback);
        assertEquals("1 com.garbemex.ina ar 1;2 com.garbemex.ina 2;", service.calls.toString());
        // Within one process the binder read back from the parcel is the very callback object
        // passed to the proxy.
        assertSame(callback, service.callback);
    }

    @Test
    public void callbackTransactionsReachBOrC() throws Exception {
        Callback callback = new Callback();
        // Codes 1 and 2 reach b and c. Code 3 is accepted but records nothing, and code 4 is
        // refused.
        assertTrue(callBack(callback, 1, bundle("status", "installing")));
        assertTrue(callBack(callback, 2, bundle("status", "done")));
        assertTrue(callBack(callback, 3, bundle("status", "other")));
        assertFalse(callBack(callback, 4, bundle("status", "unknown")));
        assertEquals("b installing;c done;", callback.got.toString());
    }
}
