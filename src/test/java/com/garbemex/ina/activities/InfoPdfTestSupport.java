package com.garbemex.ina.activities;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.garbemex.ina.database.MessageData;
import com.garbemex.ina.database.T_DownloadFileData;
import com.garbemex.ina.database.T_Message;
import com.garbemex.ina.utils.ProgressUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Shared steps of the information and PDF screen tests. */
class InfoPdfTestSupport {
    /** The app's singletons outlive a test in the sandbox; each test starts with a fresh database. */
    static void resetSingletons() {
        ReflectionHelpers.setStaticField(T_Message.class, "instance", null);
        ReflectionHelpers.setStaticField(T_DownloadFileData.class, "_instance", null);
        ReflectionHelpers.setStaticField(ProgressUtils.class, "mInstance", null);
    }

    static void offline() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    static List<Long> ids(ListView list) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            ids.add(((MessageData) list.getAdapter().getItem(i))._id);
        }
        return ids;
    }
}
