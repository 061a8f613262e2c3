/*
 * Shows a list built from a JSON list of PDF categories, fetched from the launching intent's "url"
 * extra when online or read from a saved copy otherwise. Loading starts in onCreate once storage
 * permission is held, or in resultExternalStoragePermissionOK after it is granted, and both paths
 * end in checkDisasterListJsonFile. A successful fetch fills the list and overwrites the saved
 * copy. While offline, a missing copy shows an error dialog whose OK goes back. The intent's
 * "offline" flag is handed on to whatever is opened from here, and onDestroy cancels a fetch still
 * in flight.
 */
package com.garbemex.ina.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.garbemex.ina.R;
import com.garbemex.ina.adapters.PdfDisasterListAdapter;
import com.garbemex.ina.adapters.PdfListItem;
import com.garbemex.ina.constants.AppConfig;
import com.garbemex.ina.dialog.CustomDialogFragment;
import com.garbemex.ina.utils.FileUtils;
import com.garbemex.ina.utils.ProgressUtils;
import com.garbemex.ina.utils.WebApiConnectUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 災害種別PDFリストActivity
 * オンラインでは "url" の一覧を取得して disaster.json として保存し、オフラインではその保存を読みます。
 * 項目をタップすると、その地区別PDFリスト（PdfDistrictListActivity）を開きます。
 */
public class PdfDisasterListActivity extends AppBaseActivity {

    /**
     * Built anew by each createListAdapter call; the item click listener looks up the tapped item
     * in it by position.
     */
    private PdfDisasterListAdapter mAdapter;

    private ListView mListView;

    /**
     * Kept only so onDestroy can cancel a request still running; it stays null when the list comes
     * from the saved file.
     */
    private WebApiConnectUtils mWebApi = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_disaster_select);

        setNavigationTitle(getString(R.string.nav_title_webview_map));
        setNavigationIcon(AppConfig.eSHOW_SCREEN_TYPE.PDF);
        findViewById(R.id.navigation_back).setVisibility(View.VISIBLE);

        mListView = findViewById(R.id.pdf_disaster_list_view);
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            PdfListItem item = mAdapter.getItem(position);
            // A .pdf item (the adapter marks those not yet saved) opens the PDF itself.
            if (FileUtils.checkExtension(new File(item.getUrl()).getName(), "pdf")) {
                // The third argument is this screen's own offline flag, false when the extra is
                // absent.
                openPDF(item.getUrl(), false, getIntent().getBooleanExtra("offline", false));
                return;
            }
            Intent intent = new Intent(this, PdfDistrictListActivity.class);
            intent.putExtra("url", item.getUrl());
            intent.putExtra("nav_title", item.getTitle());
            // Handed on unchanged so the next screen sees the same offline choice as this one.
            intent.putExtra("offline", getIntent().getBooleanExtra("offline", false));
            startActivity(intent);
            activityTransition(R.anim.activity_open_in_right, R.anim.fade_out);
        });

        // 外部ストレージへのアクセス権限がある（ない時は許可のあと resultExternalStoragePermissionOK から）
        if (checkStoragePermission()) {
            checkDisasterListJsonFile();
        }
    }

    @Override
    protected void onDestroy() {
        // A finished request needs no cancel; the null check covers the offline path, where no
        // request is ever made.
        if (mWebApi != null && !mWebApi.isFinished()) {
            mWebApi.cancel();
        }
        super.onDestroy();
    }

    /**
     *  Storage Permission取得後の処理
     */
    @Override
    protected void resultExternalStoragePermissionOK() {
        super.resultExternalStoragePermissionOK();
        checkDisasterListJsonFile();
    }

    /**
     * A JSONException, such as a missing "data", "title", "url" or "update_date", only logs a
     * trace and leaves any earlier adapter in place; a missing "type" becomes an empty string
     * through optString.
     */
    private void createListAdapter(String json) {
        try {
            ArrayList<PdfListItem> list = new ArrayList<PdfListItem>();
            // Expects {"data":[{"title","url","update_date"}, ...]} as PdfDistrictListActivity
            // does, and an optional "type".
            JSONArray jsonArray = new JSONObject(json).getJSONArray("data");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                list.add(new PdfListItem(jsonObject.getString("title"), jsonObject.getString("url"),
                        jsonObject.optString("type"), jsonObject.getString("update_date")));
            }
            mAdapter = new PdfDisasterListAdapter(this, R.layout.cell_pdf_disaster_list, list);
            mListView.setAdapter(mAdapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Online with no offline=true extra, the list is fetched; otherwise the saved file is used if
     * present, else the error dialog appears. Example: offline=true with disaster.json already
     * saved reads that file even when the network is up.
     */
    private void checkDisasterListJsonFile() {
        String jsonFilePath = AppConfig.CREATE_EXTERNAL_STORAGE_FILE_PATH(getApplication(), AppConfig.JSON_FILE_DISASTER);
        if (isNetWorkCheck() && !getIntent().getBooleanExtra("offline", false)) {
            sendRequestGetDisasterList(jsonFilePath);
        } else if (FileUtils.exist(jsonFilePath)) {
            try {
                // The whole file is read at once and decoded as UTF-8, giving back the text the
                // online path saved.
                createListAdapter(new String(Files.readAllBytes(new File(jsonFilePath).toPath()), StandardCharsets.UTF_8));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // オフラインの時にリストのファイルがダウンロード済みでない
            CustomDialogFragment.showDialog(getSupportFragmentManager(),
                    getString(R.string.dialog_title_error),
                    getString(R.string.dialog_message_no_data_on_the_device),
                    getString(R.string.dialog_button_positive_ok), null,
                    (dialog, which) -> backAction(), null);
        }
    }

    private void sendRequestGetDisasterList(String jsonFilePath) {
        // The progress dialog shown here is dismissed on both success and failure; a failure
        // leaves the list empty and does not fall back to the saved file.
        ProgressUtils.getInstance().showProgressDialog(
                getSupportFragmentManager(), getString(R.string.progress_message));
        mWebApi = new WebApiConnectUtils(new WebApiConnectUtils.Listener() {
            @Override
            public void success(String result) {
                createListAdapter(result);
                // The same text is cached for offline use; FileWriter replaces an earlier copy.
                try (FileWriter fileWriter = new FileWriter(jsonFilePath)) {
                    fileWriter.write(result);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                sendProgressDialogDismissMessage();
            }
            @Override
            public void failed(String message) {
                sendProgressDialogDismissMessage();
            }
        });
        // The list's address is the launching intent's "url" extra.
        mWebApi.execute(getIntent().getStringExtra("url"), true);
    }
}
