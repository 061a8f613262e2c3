/*
 * Robolectric tests that walk the hazard list screen, then the district list screen, then a PDF
 * viewer chooser, against the test server from AppTestBase. The static helpers build each screen
 * from an intent, read its list adapter size and tap rows, returning the intent the tap started.
 * Online loads finish asynchronously, so tests poll with waitUntil on the row count before
 * tapping. The offline steps read only what an earlier online pass in the same test saved, so each
 * test runs its online part first.
 */
package com.garbemex.ina.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.garbemex.ina.AppTestBase;
import com.garbemex.ina.R;
import com.garbemex.ina.constants.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

public class PdfListTest extends AppTestBase {
    @Before
    public void reset() {
        // Runs before each test: saved lists and PDFs live under external storage paths built by
        // AppConfig.CREATE_EXTERNAL_STORAGE_FILE_PATH, so storage must be mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The hazard list as the map page's pdf link opens it (url), or the top menu offline (""). */
    private static PdfDisasterListActivity hazards(String url) {
        // The offline extra is true exactly when the url is empty, so hazards("") yields an
        // offline list and any server url an online one.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PdfDisasterListActivity.class)
                .putExtra("url", url).putExtra("offline", url.isEmpty());
        return Robolectric.buildActivity(PdfDisasterListActivity.class, intent).setup().get();
    }

    /**
     * Usually built from the intent a hazard tap started, which carries the row's url and
     * nav_title.
     */
    private static PdfDistrictListActivity districts(Intent intent) {
        return Robolectric.buildActivity(PdfDistrictListActivity.class, intent).setup().get();
    }

    private static ListView list(Activity screen) {
        // Both list screens go through one helper; the view id is chosen by the activity's type.
        return screen.findViewById(screen instanceof PdfDistrictListActivity ? R.id.pdf_district_list_view : R.id.pdf_disaster_list_view);
    }

    private static int count(Activity screen) {
        // Before loading finishes there is no adapter, which counts as zero so polling on count
        // works from the first check.
        return list(screen).getAdapter() == null ? 0 : list(screen).getAdapter().getCount();
    }

    /** Taps a row and returns the intent the screen started, if any. */
    private static Intent tap(Activity screen, int row) {
        // Only the position matters to the tap; the view is null and the id is 0.
        list(screen).performItemClick(null, row, 0);
        // Consumes the intent, so a second call sees the next one; null means the tap started
        // nothing, such as when a download began instead.
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Online: the hazard list, then the district list of its row. */
    private PdfDistrictListActivity onlineDistricts(int hazardRow) throws InterruptedException {
        // The stub disaster.json yields two hazard rows, and each hazard's district list has one
        // row.
        PdfDisasterListActivity hazards = hazards(server.baseUrl() + "appli/pdf/ja/disaster.json?action=pdf");
        waitUntil(() -> count(hazards) == 2);
        PdfDistrictListActivity districts = districts(tap(hazards, hazardRow));
        waitUntil(() -> count(districts) == 1);
        return districts;
    }

    private static void assertViewerOpens(Intent chooser, String file) {
        // The started intent is a chooser, and the viewer intent being checked sits in its
        // EXTRA_INTENT.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The PDF is handed over as a content URI whose path ends in the language folder, ja here,
        // and the file name.
        assertEquals("content://jp.lg.ina.city.bousaiapp.provider/external_files/ja/" + file, view.getDataString());
        // The read-grant flag is what lets the chosen viewer open the content URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void hazardThenDistrictThenDownloadedPdfInAViewer() throws Exception {
        PdfDisasterListActivity hazards = hazards(server.baseUrl() + "appli/pdf/ja/disaster.json?action=pdf");
        waitUntil(() -> count(hazards) == 2);
        Intent next = tap(hazards, 0);
        assertEquals(server.baseUrl() + "appli/pdf/ja/kouzui.json", next.getStringExtra("url"));
        assertEquals("洪水", next.getStringExtra("nav_title"));
        PdfDistrictListActivity districts = districts(next);
        waitUntil(() -> count(districts) == 1);

        // The first tap on a PDF not yet saved starts nothing; it begins a download shown by a
        // progress dialog fragment.
        assertNull(tap(districts, 0));
        // Commits the pending fragment transaction so findFragmentByTag can see the dialog.
        districts.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(districts.getSupportFragmentManager().findFragmentByTag("progress_dialog"));
        waitUntil(() -> shadowOf(districts).peekNextStartedActivity() != null);
        assertViewerOpens(shadowOf(districts).getNextStartedActivity(), "kouzui_chuo.pdf");
        assertNull(districts.getSupportFragmentManager().findFragmentByTag("progress_dialog"));
        String saved = AppConfig.CREATE_EXTERNAL_STORAGE_FILE_PATH(districts, "kouzui_chuo.pdf");
        // Byte equality with the stub server file shows the saved copy is the whole download.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/pdf/ja/kouzui_chuo.pdf")), Files.readAllBytes(Paths.get(saved)));
    }

    @Test
    public void savedListsAndPdfOpenWithoutDownloadOnlineAndOffline() throws Exception {
        PdfDistrictListActivity kouzui = onlineDistricts(0);
        tap(kouzui, 0);
        waitUntil(() -> shadowOf(kouzui).peekNextStartedActivity() != null);
        // Consumes the first viewer intent so the next tap's result is read fresh.
        shadowOf(kouzui).getNextStartedActivity();
        // Saved with its date: the next tap opens it at once, no download.
        assertViewerOpens(tap(kouzui, 0), "kouzui_chuo.pdf");
        // Loads the second hazard's district list online so the list is saved, while its PDF is
        // never downloaded.
        onlineDistricts(1);

        InfoPdfTestSupport.offline();
        // An empty url gives an offline screen that reads saved data at once, so counts are
        // checked without waiting.
        PdfDisasterListActivity hazards = hazards("");
        assertEquals(2, count(hazards));
        PdfDistrictListActivity offlineKouzui = districts(tap(hazards, 0));
        assertEquals(1, count(offlineKouzui));
        assertViewerOpens(tap(offlineKouzui, 0), "kouzui_chuo.pdf");
        // The dosya list is saved, its PDF is not.
        PdfDistrictListActivity offlineDosya = districts(tap(hazards, 1));
        // With no saved PDF and no network, the tap starts nothing and the screen posts a no-data
        // dialog instead.
        assertNull(tap(offlineDosya, 0));
        // Runs the posted work so the dialog exists before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNoDataDialog(offlineDosya);
    }

    @Test
    public void offlineWithoutSavedListsShowsNoDataAndGoesBack() throws Exception {
        InfoPdfTestSupport.offline();
        PdfDisasterListActivity hazards = hazards("");
        // With nothing saved the hazard list shows the no-data dialog, and its positive button
        // finishes the screen.
        assertNoDataDialog(hazards).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(hazards.isFinishing());
        // With no hazard rows to tap, the district intent is built by hand with the offline flag
        // set.
        Intent kouzui = new Intent(hazards, PdfDistrictListActivity.class)
                .putExtra("url", server.baseUrl() + "appli/pdf/ja/kouzui.json").putExtra("offline", true);
        assertNoDataDialog(districts(kouzui));
    }

    private static AlertDialog assertNoDataDialog(AppBaseActivity screen) {
        // Screens.dialog finds the AlertDialog of the fragment tagged dialog_fragment.
        AlertDialog dialog = Screens.dialog(screen);
        assertEquals(screen.getString(R.string.dialog_message_no_data_on_the_device), shadowOf(dialog).getMessage());
        return dialog;
    }
}
