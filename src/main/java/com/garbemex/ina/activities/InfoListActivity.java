/*
 * Shows the locally stored messages as a list, filtered by the category picked with radio buttons,
 * and refreshes that store from a web API each time the screen starts. onStart calls
 * requestMessageInfoList, which either downloads the messages and saves them through T_Message
 * before posting onInitialized, or calls onInitialized at once when there is no network.
 * onInitialized finds the list view, builds the adapter for mCategoryName and restores the scroll
 * position; later refreshes (radio change, onResume) refill that same adapter through
 * updateListAdapter. The category and scroll position live in fields that are saved in the
 * instance state. While the screen is resumed, an "com.garbemex.ina.UPDATE_LIST" broadcast starts
 * another download.
 */
package com.garbemex.ina.activities;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.garbemex.ina.R;
import com.garbemex.ina.adapters.InfoListAdapter;
import com.garbemex.ina.constants.AppConfig;
import com.garbemex.ina.database.MessageData;
import com.garbemex.ina.database.T_Message;
import com.garbemex.ina.dialog.CustomDialogFragment;
import com.garbemex.ina.utils.PrefUtils;
import com.garbemex.ina.utils.ProgressUtils;
import com.garbemex.ina.utils.WebApiConnectUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoListActivity extends AppBaseActivity  implements AbsListView.OnScrollListener {
    private String TAG = "InfoListActivity";
    private ListView mListView;
    private InfoListAdapter mAdapter = null;
    private List<Long> mHasSoundMessageIdList;

    /**
     * Category keys passed to T_Message.getMessageDatas and forwarded to InfoMessageView;
     * CATEGORY_ALL is used for the "all" radio button and for any id the listener does not match.
     */
    private static String   CATEGORY_ALL = "";
    private static String   CATEGORY_GYOUSEI = "gyousei";
    private static String   CATEGORY_BOUHAN = "bouhan";
    private static String   CATEGORY_BOUSAI = "bousai";
    private String mCategoryName = CATEGORY_ALL;

    /**
     * Index of the first visible row and that row's top offset in pixels, captured when scrolling
     * stops; for example, position 5 with top -40 means row 5 is scrolled 40px above the list's
     * top edge, and setSelectionFromTop(5, -40) puts it back there.
     */
    private int mFirstVisiblePosition = 0;
    private int mFirstVisibleTop = 0;
    /**
     * Used by the API callbacks to reach a Context for storing messages and preferences.
     */
    private WeakReference<Context> weakContext = new WeakReference<Context>(this);

    /**
     * Holds only the latest request, replaced on each call to requestMessageInfoList, so onDestroy
     * can cancel it if still running.
     */
    private WebApiConnectUtils mWebApi = null;
    private BroadcastReceiver mNotificationBroadcastReceiver = null;

    private static String SAVE_INSTANCE_STATE_CATEGORY          = "CATEGORY";
    private static String SAVE_INSTANCE_STATE_SCROLL_POSITION   = "SCROLL_POSITION";
    private static String SAVE_INSTANCE_STATE_SCROLL_TOP        = "SCROLL_TOP";

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAdapter != null) {
            mAdapter = null;
        }

        if (mWebApi != null && !mWebApi.isFinished()) {
            mWebApi.cancel();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Each key is checked with containsKey in onCreate, so a bundle lacking one keeps that
        // field's default.
        outState.putString(SAVE_INSTANCE_STATE_CATEGORY, mCategoryName);
        outState.putInt(SAVE_INSTANCE_STATE_SCROLL_POSITION, mFirstVisiblePosition);
        outState.putInt(SAVE_INSTANCE_STATE_SCROLL_TOP, mFirstVisibleTop);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();

        // Restored before onStart runs, so the first createListAdapter already reads the saved
        // category and scroll position.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(SAVE_INSTANCE_STATE_CATEGORY)) {
                mCategoryName = savedInstanceState.getString(SAVE_INSTANCE_STATE_CATEGORY);
            }
            if (savedInstanceState.containsKey(SAVE_INSTANCE_STATE_SCROLL_POSITION)) {
                mFirstVisiblePosition = savedInstanceState.getInt(SAVE_INSTANCE_STATE_SCROLL_POSITION);
            }
            if (savedInstanceState.containsKey(SAVE_INSTANCE_STATE_SCROLL_TOP)) {
                mFirstVisibleTop = savedInstanceState.getInt(SAVE_INSTANCE_STATE_SCROLL_TOP);
            }
        }

        //
        // Check CustomDialogFragment
        //
        CustomDialogFragment dialogFragment = (CustomDialogFragment)getSupportFragmentManager().findFragmentByTag("dialog_fragment");
        // After a recreation the fragment manager can bring back a dialog shown by the earlier
        // instance; it is dismissed here so the screen starts without it.
        if (dialogFragment != null) {
            Log.d(TAG, "onCreate() called CustomDialogFragment dismiss worked");
            dialogFragment.dismiss();
        }

        PrefUtils.setPrefString("select_category","", getApplication());
    }

    private void initView() {
        setContentView(R.layout.activity_infolist);

        findViewById(R.id.navigation_back).setVisibility(View.VISIBLE);

        setNavigationTitle(getString(R.string.nav_title_infomation));
        setNavigationIcon(AppConfig.eSHOW_SCREEN_TYPE.INFO_LIST);

        RelativeLayout layout = findViewById(R.id.navigation_howto_layout);
        layout.setVisibility(View.VISIBLE);

        RadioGroup radioGroup = findViewById(R.id.popinfo_list_radio_group);
        // The default check happens before the listener is attached, so it does not trigger
        // updateListAdapter.
        radioGroup.check(R.id.popinfo_list_radio_all);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                if (id == R.id.popinfo_list_radio_bousai){
                    mCategoryName = CATEGORY_BOUSAI;
                } else if (id == R.id.popinfo_list_radio_gyousei) {
                    mCategoryName = CATEGORY_GYOUSEI;
                } else if (id == R.id.popinfo_list_radio_bouhan){
                    mCategoryName = CATEGORY_BOUHAN;
                } else {
                    mCategoryName = CATEGORY_ALL;
                }
                // スクロールポジションを保存しているとカテゴリ選択(変更)時に不要なので
                mFirstVisiblePosition = 0;
                mFirstVisibleTop = 0;
                // Does nothing until onInitialized has created the adapter; a choice made before
                // then still applies, because createListAdapter reads mCategoryName.
                updateListAdapter(mCategoryName);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs every time the activity becomes visible again, including on return from
        // InfoMessageView, so the list is re-downloaded each time.
        requestMessageInfoList();
    }

    /**
     * Always runs on the UI side, either posted through mHandler or called directly when offline.
     * Each call sets the click listener again and replaces the adapter with a new one.
     */
    private void onInitialized() {
        mListView = getMessageListView();
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                //
                // リスト項目をタップしたらメッセージ詳細を表示
                //
                MessageData data = mAdapter.getItem(position);

                Intent intent = new Intent();
                intent.setClass(getApplication(), InfoMessageView.class);
                intent.putExtra("message_id", data._id);
                intent.putExtra("category", mCategoryName);
                startActivity(intent);
                activityTransition(R.anim.activity_open_in_right, R.anim.fade_out);
            }
        });

        // Adapterを作成
        createListAdapter(mCategoryName);
        restoreListViewPosition();
    }

    private void createListAdapter(String type) {
        // Without a list view there is nothing to attach, so the adapter stays null and
        // updateListAdapter keeps returning early.
        if (mListView == null) {
            return;
        }

        List<MessageData> list = T_Message.getInstance().getMessageDatas(this, type);
        mAdapter = new InfoListAdapter(this, R.layout.cell_info_list, list);
        mListView.setAdapter(mAdapter);
    }

    private void updateListAdapter(String type) {
        if (mAdapter == null) {
            return;
        }
        List<MessageData> list = T_Message.getInstance().getMessageDatas(this, type);
        // Clearing and re-adding keeps the adapter already attached to the list view, so no new
        // setAdapter call is needed.
        mAdapter.clear();
        mAdapter.addAll(list);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mListView is still null on the first resume, because the download has not finished; in
        // that case the list is filled by onInitialized instead.
        if (mListView != null) {
            refreshList();
        }

        NotificationManager notificationManager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Every notification posted by this app is removed while the list is on screen.
            notificationManager.cancelAll();
        }

        // A new receiver is created on each resume and unregistered in onPause, so registrations
        // never stack. RECEIVER_NOT_EXPORTED keeps other apps from sending it this broadcast.
        mNotificationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                requestMessageInfoList();
            }
        };
        ContextCompat.registerReceiver(this, mNotificationBroadcastReceiver,
                new IntentFilter("com.garbemex.ina.UPDATE_LIST"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mNotificationBroadcastReceiver != null) {
            unregisterReceiver(mNotificationBroadcastReceiver);
            mNotificationBroadcastReceiver = null;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        ListView listView = (ListView) view;
        // The position is recorded only when scrolling stops. The first child's top is negative
        // when that row is partly scrolled off, and it stays 0 when the list has no children.
        if(scrollState == SCROLL_STATE_IDLE) {
            // スクロールが停止した時の処理を記述
            mFirstVisiblePosition = listView.getFirstVisiblePosition();
            mFirstVisibleTop = 0;
            if (mListView.getChildCount() > 0) {
                View topView = mListView.getChildAt(0);
                mFirstVisibleTop = topView.getTop();
            }
            Log.d( "LIST_ACTIVITY", "pos = " + mFirstVisiblePosition + " top = " + mFirstVisibleTop);
        }
    }

    @Override
    public void onScroll(AbsListView view,
                         int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    private void refreshList(){
        // getMessageListView returns the cached view once mListView is set, so this call only does
        // a lookup before the first initialization.
        mListView = getMessageListView();
        updateListAdapter(mCategoryName);
        restoreListViewPosition();
    }

    /**
     * On the first call it looks up the framework ids "list" and "empty", attaches the empty view
     * and registers this activity as the scroll listener. It does not cache the result itself;
     * callers assign it to mListView.
     */
    private ListView getMessageListView() {
        if (mListView != null) {
            return mListView;
        }

        String listId = "list";
        int listResId = getResources().getIdentifier(listId, "id", "android");
        ListView listView = findViewById(listResId);

        String emptyViewId = "empty";
        setEmptyListView(listView, emptyViewId, "android");

        listView.setOnScrollListener(this);

        return listView;
    }

    private void restoreListViewPosition() {
        if (mListView != null) {
            // After a category change both values are 0, so the list jumps back to its first row.
            mListView.setSelectionFromTop(mFirstVisiblePosition, mFirstVisibleTop);
        }
    }

    private void setEmptyListView(ListView listView, String emptyId, String appName) {
        int emptyResId = getResources().getIdentifier(emptyId, "id", appName);
        listView.setEmptyView(findViewById(emptyResId));
    }

    //
    // API
    //
    private void requestMessageInfoList() {
        // When offline, only the messages already stored in T_Message are shown.
        if (isNetWorkCheck()) {
            ProgressUtils progress = ProgressUtils.getInstance();
            progress.showProgressDialog(getSupportFragmentManager(), getString(R.string.progress_message));

            mWebApi = new WebApiConnectUtils(new WebApiConnectUtils.Listener() {
                @Override
                public void success(String json) {
                    // A null reply skips parsing and only dismisses the progress dialog, so the
                    // list is not set up by this call.
                    if (json != null) {
                        try {
                            JSONObject json_obj = new JSONObject(json);

                            // The reply must be an object holding a "data" array and a "now_date"
                            // string; if either is missing, a JSONException is thrown and handled
                            // by failed.
                            JSONArray jsonMessage = json_obj.getJSONArray("data");
                            List<MessageData>list = new ArrayList<>();
                            for (int i = 0; i < jsonMessage.length(); i++){
                                list.add(MessageData.parseJsonData(jsonMessage.getJSONObject(i)));
                            }
                            // Messages are stored before "now_date" is read, so a reply lacking it
                            // still saves the messages but leaves base_date unchanged.
                            T_Message.getInstance().setMessageDatas(weakContext.get(), list);
                            String now_date = json_obj.getString("now_date");
                            // The next request sends this value as last_update_date.
                            PrefUtils.setPrefString("base_date", now_date,  weakContext.get());

                          // The callback does not touch views itself; UI work is posted through
                          // mHandler.
                          mHandler.post(new Runnable() {
                              @Override
                              public void run() {
                                  onInitialized();
                              }
                          });
                        } catch (JSONException e) {
                            // A reply that cannot be parsed shows the same error as a failed
                            // request.
                            e.printStackTrace();
                            failed(json);
                        }
                    }
                    // プログレスダイアログを停止
                    sendProgressDialogDismissMessage();
                }
                @Override
                public void failed(String message) {
                    // プログレスダイアログを停止
                    sendProgressDialogDismissMessage();
                    // The error dialog offers a retry, which calls requestMessageInfoList again
                    // with a new mWebApi, or leaves the screen through backAction.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            CustomDialogFragment.showDialog(
                                    getSupportFragmentManager(),
                                    getString(R.string.dialog_title_error),
                                    getString(R.string.dialog_message_faild_load_and_reload),
                                    getString(R.string.dialog_button_positive),
                                    getString(R.string.dialog_button_negative),new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            requestMessageInfoList();
                                        }
                                    }, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            backAction();
                                        }
                                    });
                        }
                    });
                }
            });
            // This builds a query of the form "?device_id=<id>&last_update_date=<base_date>". Both
            // values come from preferences and default to "" when unset.
            String params = String.format("?device_id=%s&last_update_date=%s",
                                        PrefUtils.getPrefString("device_id","",this),
                                        PrefUtils.getPrefString("base_date", "", this));
            // The query is appended directly to AppConfig.API_REQUEST_MESSAGE_LIST, so that
            // constant must end where a query string can start.
            String url = String.format("%s%s", AppConfig.API_REQUEST_MESSAGE_LIST, params);
            mWebApi.execute(url);
        }else{
            // ネット接続なし
            onInitialized();
        }
    }
}
