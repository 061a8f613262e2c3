package com.garbemex.ina.activities;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.garbemex.ina.database.MessageData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Shared steps of the information and PDF screen tests. */
class InfoPdfTestSupport {
    static void offline() {
        Context app = RuntimeEnvironment.getApplication();
        // A null active network is what the screens read as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Starts the information list as the top menu's intent does; it fetches and stores the messages. */
    static InfoListActivity startList() {
        return Robolectric.buildActivity(InfoListActivity.class, new Intent(RuntimeEnvironment.getApplication(), InfoListActivity.class)).setup().get();
    }

    static List<Long> ids(ListView list) {
        List<Long> ids = new ArrayList<>();
        // A list with no adapter yet gives an empty list, so waits can poll before the data
        // arrives.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Every adapter item must be a MessageData; any other type fails the cast.
            ids.add(((MessageData) list.getAdapter().getItem(i))._id);
        }
        return ids;
    }
}
