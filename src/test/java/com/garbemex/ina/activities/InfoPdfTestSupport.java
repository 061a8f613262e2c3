package com.garbemex.ina.activities;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.garbemex.ina.database.MessageData;
import com.garbemex.ina.database.T_DownloadFileData;
import com.garbemex.ina.database.T_Message;
import com.garbemex.ina.utils.ProgressUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Shared steps of the information and PDF screen tests. */
class InfoPdfTestSupport {
    /**
     * The app's singletons, and FileProvider's cache of the storage roots, outlive a test in the
     * sandbox while each test gets new app folders: each test starts with a fresh database.
     */
    static void resetSingletons() {
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        ReflectionHelpers.setStaticField(T_Message.class, "instance", null);
        ReflectionHelpers.setStaticField(T_DownloadFileData.class, "_instance", null);
        ReflectionHelpers.setStaticField(ProgressUtils.class, "mInstance", null);
    }

    static void offline() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Starts the information list as the top menu's intent does; it fetches and stores the messages. */
    static InfoListActivity startList() {
        return Robolectric.buildActivity(InfoListActivity.class, new Intent(RuntimeEnvironment.getApplication(), InfoListActivity.class)).setup().get();
    }

    static List<Long> ids(ListView list) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            ids.add(((MessageData) list.getAdapter().getItem(i))._id);
        }
        return ids;
    }
}
