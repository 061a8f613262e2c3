/*
 * Shows one notification message from a category: its title, sent time, HTML body in a WebView, an
 * optional external link, a share button and a player that plays the message's sounds one after
 * another. onStart calls requestMessageInfo, which uses the local message table unless the row is
 * missing, has playType 2 or a forced refresh is pending; in those cases it fetches the message
 * over the API and hands the parsed result to onInitialized on the handler. onInitialized fills
 * the widgets through setupDefaultWidgets and wires previous/next buttons that move through the
 * category's id list. The MediaPlayer, the latest API request and the sound download utility are
 * shared fields; they are released or cancelled when another message is shown and in onDestroy.
 */
package com.garbemex.ina.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.core.app.ShareCompat;

import com.garbemex.ina.R;
import com.garbemex.ina.constants.AppConfig;
import com.garbemex.ina.database.MessageData;
import com.garbemex.ina.database.T_Message;
import com.garbemex.ina.dialog.CustomDialogFragment;
import com.garbemex.ina.utils.DownloadSoundFileUtils;
import com.garbemex.ina.utils.FileUtils;
import com.garbemex.ina.utils.ProgressUtils;
import com.garbemex.ina.utils.WebApiConnectUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoMessageView extends AppBaseActivity {
    private String TAG = "InfoMessageView";

    /**
     * 現在のカテゴリーのメッセージリスト
     */
    List<Long> mMessageIdList = new ArrayList<>();

    /**
     * 再生音リスト
     */
    List<String> mSoundPlayList = new ArrayList<>();

    /**
     * 現在のメッセージID
     */
    long mCurrentMessageId = -1;
    /**
     * Id passed to the last requestMessageInfo call; the retry button of the load-error dialog
     * re-requests it, because mCurrentMessageId only changes once a message has loaded.
     */
    long mRequestMessageId = -1;

    /**
     * 強制更新フラグ
     */
    boolean mForceUpdate = false;

    /**
     * 通信状態フラグ.
     */
    boolean mIsConnecting = false;

    /**
     * MediaPlayer.
     */
    MediaPlayer mMediaPlayer = null;

    /**
     * API.
     */
    private WebApiConnectUtils mWebApi = null;

    /**
     * サウンドDL API.
     */
    private DownloadSoundFileUtils mDlSoundFileUtils = null;

    /**
     * コンテキスト.
     */
    private WeakReference<Context> weakContext;

    {
        // Instance initializer, run before any constructor body, holding this activity as the
        // Context used by the share builder, the sound data sources and the table write after a
        // fetch.
        weakContext = new WeakReference<Context>(this);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // リクエストデータ取得
        if (getIntent().hasExtra("category")) {
            // With a category extra, the ids of that category's messages are collected in the
            // order getMessageDatas returns them; the prev/next buttons step through this order.
            // Without the extra the list stays empty and both buttons stay hidden.
            String category = getIntent().getStringExtra("category");
            // 現在のカテゴリーのメッセージをリストアップ
            T_Message messageTable = T_Message.getInstance();
            for (MessageData message : messageTable.getMessageDatas(InfoMessageView.this, category)) {
                mMessageIdList.add(message._id);
            }
        }
        // A missing message_id gives -1, which is passed unchanged to the table lookup and the API
        // request in onStart.
        mCurrentMessageId = getIntent().getLongExtra("message_id", -1);
        // force_update makes the first request bypass the local table and skip the progress
        // dialog; onStart clears it after that first request.
        mForceUpdate = getIntent().getBooleanExtra("force_update", false);
        mIsConnecting = false;

        // 画面の初期表示
        initView();

        // The layout is already set by initView here, so the base class's onCreate runs with the
        // views in place.
        super.onCreate(savedInstanceState);

        // 残ってたら、CustomDialogFragmentを消す
        CustomDialogFragment customDialogFragment = (CustomDialogFragment) getSupportFragmentManager().findFragmentByTag("dialog_fragment");
        // A dialog still registered under this tag when the activity is created again is
        // dismissed, so it does not stay on screen over the new view.
        if (customDialogFragment != null) {
            Log.d(this.TAG, "onCreate() called CustomDialogFragment dismiss worked");
            customDialogFragment.dismiss();
        }
    }

    @Override
    protected void onStart() {
        // メッセージ1件 取得処理
        super.onStart();

        // onStart runs each time the activity becomes visible, so the message is requested again
        // on every return to the screen; only the first request can be forced.
        requestMessageInfo(mCurrentMessageId);
        mForceUpdate = false;    // 強制更新は初回の取得のみ
    }

    @Override
    protected void onResume() {
        // サウンドファイルのDL開始
        super.onResume();
        // 通信できない場合はDLしない
        if (isNetWorkCheck()) {
            // 未生成なら生成
            if (mDlSoundFileUtils == null) {
                // The download utility is created once and reused on later resumes; its completion
                // listener does nothing.
                mDlSoundFileUtils = new DownloadSoundFileUtils();
                mDlSoundFileUtils.setListener(new DownloadSoundFileUtils.Listener() {
                    @Override
                    public void completed() {

                    }
                });
            }
            // A download of the sound files for the current language setting is started on every
            // resume while the network check passes.
            mDlSoundFileUtils.startDownloadSoundFiles(this, getResources().getString(R.string.language));
        }
    }

    @Override
    protected void onDestroy() {
        // 再生処理を破棄
        if (mMediaPlayer != null) {
            // stop and reset are only called while playing; release is called in both cases, and
            // the field is cleared so later code sees no player.
            if (mMediaPlayer.isPlaying()) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mMediaPlayer.stop();
                mMediaPlayer.reset();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        // WebApi Cancel.
        if (mWebApi != null && !mWebApi.isFinished()) {
            // Only an unfinished request is cancelled. mWebApi holds the most recently created
            // request, which may be the open report from sendMessageOpeningInfo rather than the
            // message fetch.
            mWebApi.cancel();
        }

        // DownloadSoundFiles
        if (mDlSoundFileUtils != null && !mDlSoundFileUtils.isFinished()) {
            mDlSoundFileUtils.cancel();
        }

        super.onDestroy();
    }

    /**
     * 画面の初期表示を行う
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initView() {
        // Sets the layout and shows the back button and the how-to area in the navigation bar,
        // with the title and icon for the message detail screen.
        setContentView(R.layout.activity_info_message);

        // navigation bar カスタム
        findViewById(R.id.navigation_back).setVisibility(View.VISIBLE);
        setNavigationTitle(getString(R.string.nav_title_infomation));
        setNavigationIcon(AppConfig.eSHOW_SCREEN_TYPE.INFO_DETAIL);
        ((RelativeLayout) findViewById(R.id.navigation_howto_layout)).setVisibility(View.VISIBLE);
    }

    /**
     * メッセージデータの適用
     *
     * @param messageData メッセージデータ
     */
    protected void onInitialized(final MessageData messageData) {
        // A null message means a fetch failed: the dialog's positive button retries
        // mRequestMessageId and the negative button leaves the screen. A message flagged invisible
        // also leaves the screen. Otherwise it becomes the current message, any playback is torn
        // down and the widgets are refilled.
        if (messageData == null) {
            // エラー表示
            CustomDialogFragment.showDialog(getSupportFragmentManager(),
                    getString(R.string.dialog_title_error),
                    getString(R.string.dialog_message_faild_load_and_reload),
                    getString(R.string.dialog_button_positive),
                    getString(R.string.dialog_button_negative), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestMessageInfo(mRequestMessageId);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            backAction();
                        }
                    });
            return;
        }

        if (messageData.invisible) {
            backAction();
            return;
        }
        // The id is taken from the loaded data, so the prev/next position below is computed from
        // the message actually shown.
        mCurrentMessageId = messageData._id;

        // 初期化
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mMediaPlayer.stop();
                mMediaPlayer.reset();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        // The play button is reset to its unselected state because the previous player was just
        // released.
        ImageButton playBtn = findViewById(R.id.message_play_button);
        playBtn.setSelected(false);
        setupDefaultWidgets(messageData);

        // メッセージがカテゴリーに存在しなければボタン非表示
        boolean showPrevBtn = false;
        boolean showNextBtn = false;
        // The button state follows the index: with ids [10, 20, 30], id 10 (index 0) shows only
        // prev, id 30 (index 2) shows only next, and id 20 shows both. With one id, or an id
        // missing from the list (index -1), both stay hidden.
        int currentMsgIndex = mMessageIdList.indexOf(mCurrentMessageId);
        if (1 < mMessageIdList.size() && 0 <= currentMsgIndex) {
            // IDの確認が出来れば、移動可能
            if (currentMsgIndex == 0) {
                // 先頭にいるので、前へのみ表示
                showPrevBtn = true;
                showNextBtn = false;
            } else if (mMessageIdList.size() - 1 <= currentMsgIndex) {
                // 最後の要素を表示しているので、次へのみ表示
                showNextBtn = true;
                showPrevBtn = false;
            } else {
                showPrevBtn = true;
                showNextBtn = true;
            }
        }

        //前へ
        findViewById(R.id.message_prev_layout).setVisibility(showPrevBtn ? View.VISIBLE : View.INVISIBLE);
        ((Button) findViewById(R.id.message_prev_message_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // currentMsgIndex is fixed when this listener is created; onInitialized creates
                // new listeners for every message. Prev requests the id at the next higher index,
                // so from index 0 in [10, 20, 30] it loads 20.
                int prevIndex = currentMsgIndex + 1;
                if (prevIndex < mMessageIdList.size()) {
                    long prevId = mMessageIdList.get(prevIndex);
                    requestMessageInfo(prevId);
                }
            }
        });

        //次へ
        findViewById(R.id.message_next_layout).setVisibility(showNextBtn ? View.VISIBLE : View.INVISIBLE);
        ((Button) findViewById(R.id.message_next_message_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Next requests the id at the next lower index, so from index 2 in [10, 20, 30] it
                // loads 20; at index 0 the check stops it.
                int nextIndex = currentMsgIndex - 1;
                if (0 <= nextIndex) {
                    long nextId = mMessageIdList.get(nextIndex);
                    requestMessageInfo(nextId);
                }
            }
        });
    }

    /**
     * メッセージデータの適用
     *
     * @param messageData メッセージデータ
     */
    private void setupDefaultWidgets(final MessageData messageData) {
        // The time view is only filled when the layout contains it.
        TextView time = findViewById(R.id.message_time);
        if (time != null) {
        if (messageData.sentTime != null) {
                // A ParsePosition is passed so that parse reports a mismatch through the position
                // instead of throwing.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                ParsePosition pos = new ParsePosition(0);
                Date sentTime = df.parse(messageData.sentTime, pos);
                // An error index below 0 means the text matched the pattern; it is then shown in
                // the device's date and time format with the year. Text that does not match the
                // pattern is shown as stored.
                if (pos.getErrorIndex() < 0 && sentTime != null) {
                    time.setText(DateUtils.formatDateTime(this, sentTime.getTime(), DateUtils.FORMAT_SHOW_DATE |
                            DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME));
                } else {
                    time.setText(messageData.sentTime);
                }
            } else {
                time.setText("");
            }
        }

        // タイトル
        TextView title = findViewById(R.id.message_title);
        title.setText(messageData.title);

        // テキストview
        TextView text = findViewById(R.id.message);
        text.setVisibility(View.GONE);

        // The plain text view is hidden and the body is shown only through the WebView, with a
        // transparent background so the layout shows through it.
        WebView htmlMessageView = findViewById(R.id.html_message);
        htmlMessageView.setBackgroundColor(Color.TRANSPARENT);
        htmlMessageView.setVisibility(View.VISIBLE);
        setupTextWebView(htmlMessageView, messageData);

        /*
         * URL表示ボタン.
         * アクションボタン状態更新
         */
        final Button openUrl = findViewById(R.id.open_url_button);
        // The link button is visible only for a non-empty url, and tapping it opens the url with
        // ACTION_VIEW.
        final String url = messageData.url;
        openUrl.setVisibility(View.INVISIBLE);
        if (url != null && !TextUtils.isEmpty(url)) {
            openUrl.setVisibility(View.VISIBLE);
        }
        openUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });

        /*
         * SNS表示ボタン.
         * ShareCompat（SNS選択Dialog表示）
         */
        final ImageButton snsBtn = findViewById(R.id.message_sns_button);
        snsBtn.setVisibility(View.VISIBLE);

        final String shareTitle = messageData.title;
        // The share text is the body with tags removed, followed by the url when there is one. The
        // pattern only matches tags whose name starts with a lowercase letter, so "<b>Hi</b><br>"
        // becomes "Hi" while a tag such as "<BR>" stays in the text.
        final StringBuilder shareText = new StringBuilder();
        // メッセージ内容のhtmlを除去
        shareText.append(messageData.body.replaceAll("</?([a-z]).*?>", "")).append("\n\n");
        if (url != null && !TextUtils.isEmpty(url)) {
            shareText.append(url).append("\n\n");
        }

        snsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a plain-text chooser with the title as subject and the text built above;
                // the activity is taken from the weak reference.
                ShareCompat.IntentBuilder builder = new ShareCompat.IntentBuilder(weakContext.get());
                builder.setChooserTitle(R.string.main_menu_config);
                builder.setSubject(shareTitle);
                builder.setText(shareText.toString());
                builder.setType("text/plain");
                builder.startChooser();
            }
        });

        // 未読の場合、既読処理
        if (!messageData.alreadyRead) {
            // The in-memory flag is set before the open report is sent. requestMessageInfo stores
            // this same object after onInitialized returns, so the message is saved as read.
            messageData.alreadyRead = true;
            sendMessageOpeningInfo(messageData._id);
        }

        // The player area stays hidden unless createAudioItemList finds a first sound.
        RelativeLayout listLayout = findViewById(R.id.message_player_menu);
        listLayout.setVisibility(View.GONE);
        ((ImageButton) findViewById(R.id.message_play_button)).setSelected(false);

        if (messageData.playType != 0) {
            // The sound list is split on commas, so "a,b" gives two entries played in that order.
            // An empty string gives one empty entry, which createAudioItemList treats as no sound.
            String[] sounds = messageData.sounds.split(",");
            // 情報があればプレイヤー開始
            if (0 < sounds.length) {
                // リスト生成
                createAudioItemList(sounds);
            }
        }
    }


    /***
     * 音声メニューリスト
     * @param sounds sounds情報
     */
    private void createAudioItemList(String[] sounds) {
        RelativeLayout listLayout = findViewById(R.id.message_player_menu);
        String audioUrl = sounds[0];
        // Only the first entry is checked; an empty first entry keeps the player hidden even if
        // later entries are set.
        if (audioUrl == null || audioUrl.isEmpty()) {
            // 音声なし
            return;
        }
        listLayout.setVisibility(View.VISIBLE);

        final ImageButton playBtn = findViewById(R.id.message_play_button);

        // ここで、playListに設定
        mSoundPlayList.clear();
        // The play list is replaced with the sounds of the message now shown; the click handler
        // reads it at click time.
        mSoundPlayList = new ArrayList<String>(Arrays.asList(sounds));

        // 再生ボタン
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An unselected button starts playback and a selected one stops it, so the
                // selected state tracks whether a player sequence is running.
                if (!playBtn.isSelected()) {
                    playBtn.setSelected(true);

                    // 順次再生処理

                    // 再生後に削除してもいいようにコピー保持にする
                    final ArrayList<String> urlList = new ArrayList<>(mSoundPlayList);
                    // A new player is created for each start; it is stored in the shared field so
                    // that onDestroy, onInitialized, requestMessageInfo and the stop branch can
                    // release it.
                    mMediaPlayer = new MediaPlayer();
                    try {
                        //先頭を再生
                        String dataSrc = urlList.get(0);

                        // A source that starts with "http" is streamed from its URI; any other
                        // entry is taken as a file name in the internal sound folder, filled by
                        // the download started in onResume.
                        if (4 <= dataSrc.length() && dataSrc.startsWith("http")) {
                            mMediaPlayer.setDataSource(weakContext.get(), Uri.parse(dataSrc));
                        } else {
                            // 内部ストレージのsndフォルダのファイルを再生
                            String internalSoundPath = AppConfig.CREATE_INTERNAL_STORAGE_SOUND_FILE_PATH(weakContext.get(), dataSrc);
                            // If the file is not there, no data source is set, prepareAsync throws
                            // IllegalStateException, and the general catch below releases the
                            // player and resets the button.
                            if (FileUtils.exist(internalSoundPath)) {
                                mMediaPlayer.setDataSource(internalSoundPath);
                            }
                        }
                        // Preparation runs asynchronously; playback starts in the prepared
                        // listener, not here.
                        mMediaPlayer.prepareAsync();
                        // The head of the copied list is removed once it is loaded, so the
                        // completion listener always finds the next sound at index 0.
                        urlList.remove(0);  //読み込みと削除

                        // When preparation finishes, the screen is kept on and playback starts;
                        // this listener also starts each following sound prepared in the
                        // completion listener.
                        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                mp.start();
                            }
                        });

                        // When a sound ends, the keep-screen-on flag is cleared and the player is
                        // reset so it can take a new source. With [a, b, c], a plays first, then b
                        // and c are loaded in turn, and after c the player is released and the
                        // button is deselected.
                        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                mp.stop();
                                mp.reset();

                                // 残りを取得
                                if (urlList.isEmpty()) {
                                    // 残ってない
                                    mp.release();
                                    mMediaPlayer = null;
                                    playBtn.setSelected(false);
                                } else {
                                    try {
                                        // あるのでセット
                                        String dataSrc = urlList.get(0);
                                        // The next source is chosen by the same rule as the first:
                                        // an "http" prefix streams it, anything else is looked up
                                        // in the internal sound folder.
                                        if (4 <= dataSrc.length() && dataSrc.startsWith("http")) {
                                            mp.setDataSource(weakContext.get(), Uri.parse(dataSrc));
                                        } else {
                                            String internalSoundPath = AppConfig.CREATE_INTERNAL_STORAGE_SOUND_FILE_PATH(weakContext.get(), dataSrc);
                                            if (FileUtils.exist(internalSoundPath)) {
                                                mMediaPlayer.setDataSource(internalSoundPath);
                                            }
                                        }
                                        // The next sound starts through the prepared listener
                                        // above once preparation finishes.
                                        mp.prepareAsync();
                                    } catch (IOException | IllegalStateException e) {
                                        // 未取得のファイルなどで再生できない場合は停止する
                                        e.printStackTrace();
                                        // A source that cannot be set or prepared ends the whole
                                        // sequence: the player is released and the button shows
                                        // stopped.
                                        mp.release();
                                        mMediaPlayer = null;
                                        playBtn.setSelected(false);
                                    }
                                    // The entry is removed after the attempt whether or not
                                    // loading succeeded.
                                    urlList.remove(0);  //読み込みと削除
                                }
                            }
                        });
                    } catch (IOException e) {
                        // Errors while setting or preparing the first sound end playback before it
                        // starts and return the button to stopped.
                        e.printStackTrace();
                        // 再生できないので停止表示に戻す
                        mMediaPlayer.release();
                        mMediaPlayer = null;
                        playBtn.setSelected(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                        mMediaPlayer.release();
                        mMediaPlayer = null;
                        playBtn.setSelected(false);
                    }

                } else {
                    // Pressing the selected button stops and releases the player, which ends the
                    // sequence because the completion listener no longer fires.
                    if (mMediaPlayer != null) {
                        if (mMediaPlayer.isPlaying()) {
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            mMediaPlayer.stop();
                            mMediaPlayer.reset();
                        }
                        mMediaPlayer.release();
                        mMediaPlayer = null;
                    }

                    // 再生終了表示
                    playBtn.setSelected(false);
                }
            }
        });
    }

    /**
     * HTML表示部分のWeb設定.
     *
     * @param webView WebView
     * @param data    data
     */
    private void setupTextWebView(WebView webView, MessageData data) {
        // body内の改行コードを表示用に変更
        String body = data.body.replaceAll("\r\n", "<br>");
        // CRLF is replaced before LF so that "\r\n" becomes one <br>. In the other order, "a\r\nb"
        // would become "a\r<br>b" and keep the carriage return.
        body = body.replaceAll("\n", "<br>");

        /*
         * WebViewの調整
         */
        webView.setWebViewClient(new WebViewClient() {
            // Every link tapped in the body opens outside the WebView with ACTION_VIEW, and
            // returning true stops the WebView from loading it itself. This override, taking a
            // WebResourceRequest, exists from API 24 on.
            @RequiresApi(api = Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final WebResourceRequest request) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(request.getUrl());
                startActivity(intent);
                return true;
            }
        });
        // JavaScript stays off, and pinch zoom is enabled with the on-screen zoom buttons hidden.
        webView.getSettings().setJavaScriptEnabled(false);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setDisplayZoomControls(false);
        // The body is inserted as-is into a fixed page with a device-width viewport allowing zoom
        // up to 5x, UTF-8, sans-serif at 16px with 5% side margins and wrapping of long words.
        String html = "<head>\n" +
                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=5.0, user-scalable=yes\">\n" +
                "<meta charset=\"utf-8\">\n" +
                "</head><body style=\"padding: 0; margin: 0; font-family: sans-serif;\">\n" +
                "<div class=\"specTxt\" style=\"font-size: 16px; margin: 0 5%; word-wrap: break-word\">\n" +
                "<p>" + body + "</p>\n" +
                "</div>\n" +
                "</body>";
        // With a null base URL the page has no origin of its own, and relative links in the body
        // have nothing to resolve against.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }


    /**
     * APIをcallしてメッセージ情報を取得する
     *
     * @param messageId messageId
     */
    private void requestMessageInfo(long messageId) {
        // The id is recorded first so the load-error dialog retries this request even if it fails
        // before anything is shown.
        mRequestMessageId = messageId;
        // データベースから取得
        T_Message t_message = T_Message.getInstance();
        // The local row is read first. It is shown directly and written back unless it is missing,
        // its playType is 2 or a forced refresh is pending; those cases go to the API when a
        // network is available.
        final MessageData messageData = t_message.getMessageData(this, messageId);

        // playType が 2 または強制更新の場合は、APIから再取得
        if (messageData != null && messageData.playType != 2 && !mForceUpdate) {
            onInitialized(messageData);
            // Writing back after onInitialized stores the read flag set in setupDefaultWidgets.
            t_message.setMessageData(this, messageData);
            return;
        }

        // タイトルと本文以外は隠す
        Button openUrl = findViewById(R.id.open_url_button);
        // While a fetch is pending, only the title and body of the previous message stay in view;
        // the link button and player area are hidden and playback is torn down.
        openUrl.setVisibility(View.INVISIBLE);
        RelativeLayout listLayout = findViewById(R.id.message_player_menu);
        listLayout.setVisibility(View.GONE);

        // 再生処理を破棄
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mMediaPlayer.stop();
                mMediaPlayer.reset();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        // Offline, the local row is shown even when its playType is 2 or a refresh is forced; an
        // error dialog appears only when there is no row at all.
        if (isNetWorkCheck()) {
            // While a fetch is running a new request is ignored, so rapid prev/next taps do not
            // start parallel fetches.
            if (mIsConnecting) {
                // 通信中は、新しく開始しない
                return;
            }
            // プログレスダイアログ
            if (!mForceUpdate) {
                // 強制取得の場合は、ダイアログ非表示
                ProgressUtils.getInstance().showProgressDialog(getSupportFragmentManager(), getString(R.string.progress_message));
            }

            // 通信
            mWebApi = new WebApiConnectUtils(new WebApiConnectUtils.Listener() {
                @Override
                public void success(String result) {
                    // A reply that cannot be parsed is handled as a failure: the error dialog
                    // is shown and mIsConnecting is cleared.
                    if (result != null) {
                        try {
                            // The reply is parsed as one message object. The read flag is copied
                            // from the local row so a fetched copy does not turn a read message
                            // back to unread.
                            final MessageData currentMessageData = MessageData.parseJsonData(new JSONObject(result));
                            // DBの既読状態を引き継ぐ
                            if (messageData != null) {
                                currentMessageData.alreadyRead = messageData.alreadyRead;
                            }
                            // Showing the message, saving it and clearing the connecting flag are
                            // posted to the handler, so all three happen together in the same
                            // later step.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onInitialized(currentMessageData);
                                    T_Message.getInstance().setMessageData(weakContext.get(), currentMessageData);
                                    mIsConnecting = false;
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                            failed(result);
                        }
                    }
                    // プログレスダイアログを消す
                    sendProgressDialogDismissMessage();
                }

                @Override
                public void failed(String result) {
                    // A failure shows the error dialog through onInitialized(null), whose retry
                    // button requests the same id again once mIsConnecting has been cleared.
                    sendProgressDialogDismissMessage();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onInitialized(null);
                            mIsConnecting = false;
                        }
                    });
                }
            });
            // メッセージ情報GET
            String param = String.format("?message_id=%s", messageId);
            // The message id is appended as the message_id query parameter of the message info
            // endpoint.
            String url = String.format("%s%s", AppConfig.API_REQUEST_MESSAGE_INFO, param);
            // The flag is set before execute and cleared only in the posted success or failure
            // steps.
            mIsConnecting = true;
            mWebApi.execute(url);
        } else {

            if (messageData != null) {
                onInitialized(messageData);
                t_message.setMessageData(InfoMessageView.this, messageData);
            } else {
                // The offline error dialog has a single OK button: it closes this activity when
                // the intent_modal_flag extra is set and otherwise goes back.
                CustomDialogFragment.showDialog(getSupportFragmentManager(),
                        getString(R.string.dialog_title_error), getString(R.string.dialog_message_failed_to_get_the_notification),
                        getString(R.string.dialog_button_positive_ok), null,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (getIntent().getBooleanExtra("intent_modal_flag", false)) {
                                    // modal からは、全部閉じる
                                    finish();
                                } else {
                                    backAction();
                                }
                            }
                        }, null);
            }
        }
    }

    /***
     * 選択メッセージの開封情報を通知
     * @param messageId messageId
     */
    private void sendMessageOpeningInfo(long messageId) {
        // Reports that the message was opened, only while the network check passes. Both listener
        // methods are empty, so the result is ignored and no retry is made.
        if (isNetWorkCheck()) {
            // 通信
            mWebApi = new WebApiConnectUtils(new WebApiConnectUtils.Listener() {
                @Override
                public void success(String result) {
                }

                @Override
                public void failed(String result) {
                }
            });
            // 開封情報通知
            String param = String.format("?message_id=%s", messageId);
            // Same message_id query as the fetch, sent to the opening-process endpoint.
            String url = String.format("%s%s", AppConfig.API_REQUEST_MESSAGE_OPENING_PROCESS, param);
            // mWebApi now refers to this report, so onDestroy cancels it, rather than the fetch
            // created earlier, if it is still running.
            mWebApi.execute(url);
        }
    }
}
