/*
 * Lists a district's PDFs from a JSON document and opens the one the user taps. The list loads
 * once storage permission is available. When the network is reachable and the "offline" extra is
 * false, the JSON is fetched from the "url" extra, shown, and cached in external storage under
 * that URL's file name. Otherwise the cached copy is read, or an error dialog appears if there is
 * none. Tapping a row compares its update date with the stored download record before opening the
 * PDF. mNextTask, mPdfUrl and mUpdateDate hold a pending action across a permission request, and
 * resultExternalStoragePermissionOK replays it and then resets to NONE.
 */
package com.garbemex.ina.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garbemex.ina.R;
import com.garbemex.ina.adapters.PdfDistrictListAdapter;
import com.garbemex.ina.adapters.PdfListItem;
import com.garbemex.ina.constants.AppConfig;
import com.garbemex.ina.database.DownloadFileData;
import com.garbemex.ina.database.T_DownloadFileData;
import com.garbemex.ina.dialog.CustomDialogFragment;
import com.garbemex.ina.utils.FileUtils;
import com.garbemex.ina.utils.ProgressUtils;
import com.garbemex.ina.utils.WebApiConnectUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 地区別PDFリストActivity
 */
public class PdfDistrictListActivity extends AppBaseActivity {

    private String TAG = "PdfDistrictListActivity";

    private PdfDistrictListAdapter mAdapter;

    private ListView    mListView;

    /**
     * Action to run once external storage permission is granted; it is read and cleared in
     * resultExternalStoragePermissionOK.
     */
    private enum NEXT_TASK {
        NONE,
        CHECK_DISTRICT_LIST,
        OPEN_PDF,
    }
    /**
     * Last path segment of the "url" extra, so "/lists/district.json" gives "district.json"; it
     * names the cached copy in external storage.
     */
    private String mJsonFileName = "";
    /**
     * Row data saved when a tap happens before permission is granted, so that PDF can be opened
     * after the grant.
     */
    private String mPdfUrl = "";
    private String mUpdateDate = "";
    private NEXT_TASK mNextTask = NEXT_TASK.NONE;

    /**
     * Kept so onDestroy can cancel a request still running; it stays null until an online load
     * starts.
     */
    private WebApiConnectUtils mWebApi = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_district_select);

        initView();
    }

    private void initView() {
        Intent intent = getIntent();
        setNavigationTitle(intent.getStringExtra("nav_title"));
        setNavigationIcon(AppConfig.eSHOW_SCREEN_TYPE.PDF);
        findViewById(R.id.navigation_back).setVisibility(View.VISIBLE);

        mListView = findViewById(R.id.pdf_district_list_view);
        // Each tap sets OPEN_PDF first, so a permission grant that arrives after this tap opens
        // this row rather than reloading the list.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mNextTask = NEXT_TASK.OPEN_PDF;
                PdfListItem item = mAdapter.getItem(position);
                if (checkStoragePermission()) {
                    prepareOpenPDF(item.getUrl(), item.getUpdateDate());
                } else {
                    mPdfUrl = item.getUrl();
                    mUpdateDate = item.getUpdateDate();
                }
            }
        });

        // リストアップするjsonファイル名を作る
        String targetURL = intent.getStringExtra("url");
        File jsonFileObj = new File(targetURL);
        mJsonFileName = jsonFileObj.getName();
        // Set before the permission check so that, if permission is not yet held, the grant
        // callback knows it must load the list.
        mNextTask = NEXT_TASK.CHECK_DISTRICT_LIST;
        // 外部ストレージへのアクセス権限がある
        if (checkStoragePermission()) {
            checkDistrictListJsonFile();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Only an unfinished request is cancelled; a null field means no fetch was ever started.
        if (mWebApi != null && !mWebApi.isFinished()) {
            mWebApi.cancel();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes through backAction and is consumed; other keys keep their default
        // handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // 戻る
                backAction();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     *  Storage Permission取得後の処理
     */
    @Override
    protected void resultExternalStoragePermissionOK() {
        super.resultExternalStoragePermissionOK();

        // Runs whichever action was deferred, and NONE does nothing; the reset afterwards stops a
        // later grant from repeating it.
        switch (mNextTask) {
            case CHECK_DISTRICT_LIST:
                checkDistrictListJsonFile();
                break;
            case OPEN_PDF:
                prepareOpenPDF(mPdfUrl, mUpdateDate);
                break;
            default:
                break;
        }

        mNextTask = NEXT_TASK.NONE;
    }

    /**
     * Decides whether the PDF at url needs refreshing, opens it, then records the new update date;
     * records are looked up by the URL's file name and the current language code.
     */
    private void prepareOpenPDF(String url, String updateDate) {
        Intent intent = getIntent();
        String dist = "";
        boolean offline = intent.getBooleanExtra("offline", false);

        String fileName = new File(url).getName();

        DownloadFileData downloadFileData = null;
        Boolean update = false;
        // Offline the comparison is skipped, so update stays false and no record is written.
        if (isNetWorkCheck() && !offline) {
            downloadFileData = T_DownloadFileData.getInstance().getDownloadFileData(
                    this, dist, fileName, AppConfig.GET_LANGUAGE_CODE(this));
            // With no stored record, the previous date passed to compareUpdateDate is an empty
            // string.
            String oldUpdateDate = "";
            if (downloadFileData != null) {
                oldUpdateDate = downloadFileData.updateDate;
            }
            update = compareUpdateDate(updateDate, oldUpdateDate);
        }
        openPDF(url, update, offline);

        // The record is written only after openPDF has been called and only when update is true;
        // existed tells the store whether a record for this file was already there.
        if(update) {
            boolean existed = false;
            if(downloadFileData != null) {
                existed = true;
            }
            T_DownloadFileData.getInstance().setDownloadFileData(this, fileName, updateDate, AppConfig.GET_LANGUAGE_CODE(this), existed);
        }
    }

    /**
     * Builds the adapter from JSON shaped as {"data":[{"title":..,"url":..,"update_date":..}]}.
     * Null input is ignored and an empty "data" array gives an empty list. A missing key or
     * malformed text throws JSONException, which is caught, so the whole list is dropped and any
     * earlier adapter stays in place.
     */
    private void createListAdapter(String json) {
        if(json == null) {
            return;
        }

        try {
            ArrayList<PdfListItem> list = new ArrayList <PdfListItem>();
            JSONObject jsonObject = new JSONObject(json);
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            for(int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);

                PdfListItem item = new PdfListItem();
                item.setTitle(jsonObject.getString("title"));
                item.setUrl(jsonObject.getString("url"));
                item.setUpdateDate(jsonObject.getString("update_date"));

                list.add(item);
            }
            // Each successful parse replaces the previous adapter.
            mAdapter = new PdfDistrictListAdapter(this, R.layout.cell_pdf_district_list, list);
            mListView.setAdapter(mAdapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the list source: a network fetch when online, otherwise the cached JSON file.
     */
    private void checkDistrictListJsonFile() {
        Intent intent = getIntent();
        boolean offline = intent.getBooleanExtra("offline", false);
        if (isNetWorkCheck() && !offline){
            sendRequestGetDistrictList();
        } else {
            String jsonFilePath = AppConfig.CREATE_EXTERNAL_STORAGE_FILE_PATH(getApplication(), mJsonFileName);
            if (FileUtils.exist(jsonFilePath)) {
                StringBuilder jsonStringBuilder = new StringBuilder();
                File jsonFileObj = new File(jsonFilePath);
                if( jsonFileObj.isFile() && jsonFileObj.canRead() ) {
                    try {
                        BufferedReader bufferedReader = new BufferedReader(new FileReader(jsonFileObj));
                        String line;
                        // Lines are joined without separators, which JSON tolerates because line
                        // breaks only occur as whitespace between tokens.
                        while ((line = bufferedReader.readLine()) != null ) {
                            jsonStringBuilder.append(line);
                        }
                        bufferedReader.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Also runs when reading stopped partway; text that does not parse is dropped
                    // inside createListAdapter.
                    createListAdapter(jsonStringBuilder.toString());
                }
            } else {
                // オフラインの時にリストのファイルがダウンロード済みでない
                CustomDialogFragment.showDialog(getSupportFragmentManager(),
                        getString(R.string.dialog_title_error),
                        getString(R.string.dialog_message_no_data_on_the_device),
                        getString(R.string.dialog_button_positive_ok), null,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = getIntent();
                                // A screen opened as a modal closes itself; otherwise it returns
                                // through backAction.
                                if (intent.getBooleanExtra("intent_modal_flag", false)) {
                                    PdfDistrictListActivity.this.finish();
                                } else {
                                    PdfDistrictListActivity.this.backAction();
                                }
                            }
                        }, null);
            }
        }
    }

    /**
     * Fetches the list online. Because the result is cached in external storage, it returns
     * without a request or progress dialog when that storage is not writable.
     */
    private void sendRequestGetDistrictList() {
        if (!canWriteExternalStorage()) {
            return;
        }
        ProgressUtils.getInstance().showProgressDialog(
                getSupportFragmentManager(), getString(R.string.progress_message));
        Intent intent = getIntent();
        String targetURL = intent.getStringExtra("url");
        mWebApi = new WebApiConnectUtils(new WebApiConnectUtils.Listener() {
            @Override
            public void success(String result) {
                // The list is shown before caching, so a failed write only loses the cached copy.
                createListAdapter(result);
                String jsonFilePath = AppConfig.CREATE_EXTERNAL_STORAGE_FILE_PATH(getApplication(), mJsonFileName);
                try {
                    File jsonFileObj = new File(jsonFilePath);
                    if( !FileUtils.exist(jsonFilePath) ) {
                        jsonFileObj.createNewFile();
                    }
                    // FileWriter truncates the file, so the cache holds only the latest response.
                    try (FileWriter fileWriter = new FileWriter(jsonFileObj)) {
                        fileWriter.write(result);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                sendProgressDialogDismissMessage();
            }
            @Override
            public void failed(String message) {
                // Both paths dismiss the progress dialog; on failure the current list is left
                // unchanged.
                sendProgressDialogDismissMessage();
            }
        });
        mWebApi.execute(targetURL, true);
    }

    /**
     * PDF ダウンロード完了通知
     */
    @Override
    protected void completedPdfDownload() {
        // Redraws the existing rows when a PDF download completes; the list data itself is not
        // reloaded.
        mAdapter.notifyDataSetChanged();
    }
}
