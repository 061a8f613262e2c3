/*
 * Checks the information list. Opening it fetches messages from the server stub and lists three
 * rows. A tapped row starts the detail screen with that message's id. Radio buttons filter the
 * rows by category. A second list opened offline shows the stored copies without a dialog. The
 * update broadcast refetches. openList waits for the three rows because the fetch completes after
 * setup returns.
 */
package com.garbemex.ina.activities;

import static com.garbemex.ina.activities.InfoPdfTestSupport.ids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garbemex.ina.AppTestBase;
import com.garbemex.ina.R;
import com.garbemex.ina.database.MessageData;
import com.garbemex.ina.database.T_Message;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

public class InfoListActivityTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens the list as the top menu does and waits until the fetched messages are listed. */
    private InfoListActivity openList() throws InterruptedException {
        InfoListActivity list = InfoPdfTestSupport.startList();
        // Three rows, although the fetch stores a fourth message that is never listed.
        waitUntil(() -> ids(listView(list)).size() == 3);
        return list;
    }

    private static ListView listView(InfoListActivity list) {
        return list.findViewById(android.R.id.list);
    }

    @Test
    public void listsFetchedMessagesAndOpensTheTappedOne() throws Exception {
        InfoListActivity list = openList();
        // Position 1 is the second row; rows run newest first, 3, 2, 1, so it is message 2.
        listView(list).performItemClick(null, 1, 0);
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(InfoMessageView.class.getName(), detail.getComponent().getClassName());
        assertEquals(2L, detail.getLongExtra("message_id", -1));
        // With no filter chosen the category extra is sent empty.
        assertEquals("", detail.getStringExtra("category"));
    }

    @Test
    public void newestFirstCategoryFilterAndOfflineFromStore() throws Exception {
        InfoListActivity list = openList();
        // 4 is invisible: stored but never listed.
        assertEquals(Arrays.asList(3L, 2L, 1L), ids(listView(list)));
        // Each pair is a radio button and the one message id it should leave listed.
        int[][] filters = {{R.id.popinfo_list_radio_bousai, 1}, {R.id.popinfo_list_radio_gyousei, 2}, {R.id.popinfo_list_radio_bouhan, 3}};
        for (int[] filter : filters) {
            list.findViewById(filter[0]).performClick();
            assertEquals(Arrays.asList((long) filter[1]), ids(listView(list)));
        }
        list.findViewById(R.id.popinfo_list_radio_all).performClick();
        assertEquals(3, ids(listView(list)).size());

        // Only the list built after this runs offline; it shows the copies stored by the first
        // fetch.
        InfoPdfTestSupport.offline();
        InfoListActivity offline = InfoPdfTestSupport.startList();
        assertEquals(Arrays.asList(3L, 2L, 1L), ids(listView(offline)));
        assertNull(Screens.dialog(offline));
    }

    @Test
    public void updateBroadcastRefetchesSinceTheServersNowDate() throws Exception {
        InfoListActivity list = openList();
        // A stored copy changed here is only overwritten if the server sends that message again.
        MessageData stored = T_Message.getInstance().getMessageData(app, 1);
        stored.title = "changed";
        T_Message.getInstance().setMessageData(app, stored);
        // The refetch puts in a new adapter, so comparing against this reference tells when it has
        // finished.
        ListAdapter before = listView(list).getAdapter();

        // setPackage makes the broadcast explicit, so the list's receiver in this app gets it.
        app.sendBroadcast(new Intent("com.garbemex.ina.UPDATE_LIST").setPackage(app.getPackageName()));
        waitUntil(() -> listView(list).getAdapter() != before);
        // Sent back as last_update_date, now_date asks only for newer messages: none.
        assertEquals("changed", T_Message.getInstance().getMessageData(app, 1).title);
    }
}
