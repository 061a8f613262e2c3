/*
 * Holds the app's shared constants: the server base URL and endpoints, preference and intent keys,
 * JSON field names, format strings and file names. It also has small helpers that build storage
 * and asset paths. Most URL constants are computed once during class initialization by calling
 * getURL, so they reflect the ina.api.url system property and DEBUG as they stand when the class
 * first loads. The path helpers take a Context and place files under the app's internal or
 * external files directory, creating folders on demand. Two enums list screen types and numbered
 * receive areas.
 */
package com.garbemex.ina.constants;

import android.content.Context;

import com.garbemex.ina.R;
import android.util.Base64;
import com.garbemex.ina.utils.FileUtils;

import java.io.File;

public class AppConfig {
    public static final boolean PUSH_DEBUG = false;
    public static final boolean USE_LOG = false;
    /** 接続先の切り替え */
    public static final int DEBUG = 0;
    public static final String PREF_NAME = "ina";
    /** ドメイン */
    public static final String CONNECTION_DOMAIN_APL = "www";
    public static final String CONNECTION_DOMAIN_IP = "service-host.example";
    public static final String CONNECTION_DOMAIN_APL_TEST = "dev";
    public static final String CONNECTION_DOMAIN_IP_TEST = "dev-host.example";
    public static final String CONNECTION_DOMAIN_APL_DEV = "dev";
    public static final String CONNECTION_DOMAIN_IP_DEV = "dev-host.example";
    /**
     * These are not final, so they are not compile-time constants and are initialized in textual
     * order. They must stay above BASIC_ID_PASS, which is encoded from them once at class load.
     * Assigning new values later leaves BASIC_ID_PASS unchanged.
     */
    public static String BASIC_ID = "";
    public static String BASIC_PASS = "";
    /** BasicID/Pass */
    public static String BASIC_ID_PASS = Base64.encodeToString((BASIC_ID + ":" + BASIC_PASS).getBytes(), 10);
    /** リダイレクトURL */
    public static final String STORE_REDIRECT_URL = getURL() + "appli/redirect/googleplay";
    /** 被害想定 */
    public static final String URL_HAZARD_ZIP = getURL() + "zip.php";
    /** 通知用タグ */
    public static final String FCM_MESSAGE_TAG = "bousai_app";

    /**
     * These literals are compile-time constants, so getURL sees them even when it is called from
     * initializers placed above this line. With DEBUG 0 and no property set, getURL returns the
     * last one.
     */
    public static final String CONNECTION_REQUEST_URL_TEST = "https://dev.dev-host.example/";
    public static final String CONNECTION_REQUEST_URL_DEV = "https://dev.dev-host.example/";
    public static final String CONNECTION_REQUEST_URL = "https://www.service-host.example/";

    public static final String DEMO = "appli/";

    public static final String TOS_AND_PP = "terms_of_service_privacy_policy.html";

    /**
     * Joins the base URL directly with app/mail/, without the DEMO prefix.
     */
    public static final String URL_MAIL_SEND = getURL() + "app/mail/";

    /**
     * Nested holders for request parameter names: string keys only, with no behaviour.
     */
    public static class API {
        public static class REQUEST {
            public static final String FROM = "from";
            public static final String TO = "to";
            public static final String MESSAGE = "message";
            public static final String LATITUDE = "latitude";
            public static final String LONGITUDE = "longitude";
        }
    }

    /**
     * ベースURL
     *
     * @return ベースURL
     */
    public static String getURL() {
        // システムプロパティ ina.api.url があれば接続先をそれにする（ローカルの API サーバー用）
        String setting = System.getProperty("ina.api.url");
        // A non-null ina.api.url property takes precedence over DEBUG and is returned exactly as
        // given. It needs its own trailing slash, because callers append a path straight after it.
        if (setting != null) return setting;
        String url;
        // DEBUG 1 picks the _DEV URL, 2 picks the _TEST URL, and 0 or any other value picks
        // CONNECTION_REQUEST_URL.
        if (AppConfig.DEBUG == 0)
            url = CONNECTION_REQUEST_URL;
        else if (AppConfig.DEBUG == 1)
            url = CONNECTION_REQUEST_URL_DEV;
        else if (AppConfig.DEBUG == 2)
            url = CONNECTION_REQUEST_URL_TEST;
        else
            url = CONNECTION_REQUEST_URL;

        return url;
    }

    /**
     * ドメイン
     *
     * @return ドメイン
     */
    public static String getDomain() {
        String domain;
        if (AppConfig.DEBUG == 0) {
            domain = CONNECTION_DOMAIN_APL + "." + CONNECTION_DOMAIN_IP;
        } else if (AppConfig.DEBUG == 1) {
            domain = CONNECTION_DOMAIN_APL_DEV + "." + CONNECTION_DOMAIN_IP_DEV;
        } else if (AppConfig.DEBUG == 2) {
            domain = CONNECTION_DOMAIN_APL_TEST + "." + CONNECTION_DOMAIN_IP_TEST;
        } else {
            domain = CONNECTION_DOMAIN_APL + "." + CONNECTION_DOMAIN_IP;
        }

        return domain;
    }

    // ページorアクションURL
    public static final String PAGE_MAP = getURL() + DEMO + "map";
    public static final String PAGE_AR = getURL() + DEMO + "ar";
    public static final String PAGE_PDF = getURL() + DEMO + "pdf";
    public static final String PAGE_AED = getURL() + DEMO + "aed";
    public static final String PAGE_STUDY = getURL() + DEMO + "study";
    public static final String PAGE_LINKS = getURL() + DEMO + "links";
    public static final String PAGE_ABOUT = getURL() + DEMO + "about";
    public static final String PAGE_HOWTO = getURL() + DEMO + "howto";

    /**
     * Each endpoint is fixed at class load as getURL() + DEMO + name. Calling getURL later with a
     * changed property does not change these strings.
     */
    public static final String API_REQUEST_DOWNLOAD = getURL() + DEMO + "download";
    public static final String API_REQUEST_APP_VERSION = getURL() + DEMO + "get_app_version";
    public static final String API_REQUEST_MESSAGE_LIST = getURL() + DEMO + "message/message_list";
    public static final String API_REQUEST_MESSAGE_INFO = getURL() + DEMO + "message/message_info";
    public static final String API_REQUEST_MESSAGE_OPENING_PROCESS = getURL() + DEMO + "message/message_opening";
    public static final String API_REQUEST_UPDATE_DEVICE_INFO = getURL() + DEMO + "update_device_info";
    public static final String API_REQUEST_GET_DEPTH_VALUE = getURL() + DEMO + "get_sinsui_depth";
    public static final String API_REQUEST_SOUND_LIST = getURL() + DEMO + "sound_list";

    // GoogleMAP Info URL
    public static final String GOOGLE_MAP_LINK_URL_FORMAT = "https://maps.google.com/maps?q=%f,%f";

    // アプリ連携用
    public static final String BROADCAST_INTENT_ACTION_LIST_UPDATE = "com.garbemex.ina.UPDATE_LIST";
    public static final String BROADCAST_INTENT_ACTION_PLAY_NOTIFICATION_SOUND = "com.garbemex.ina.PLAY_NOTIFICATION_SOUND";

    // Intent連携用
    // key
    public static final String INTENT_KEY_FORCE_UPDATE = "force_update";
    public static final String INTENT_KEY_MESSAGE_ID = "message_id";
    public static final String INTENT_KEY_CATEGORY = "category";
    public static final String INTENT_KEY_CAN_PLAY_SOUND = "can_play_sound";
    public static final String INTENT_KEY_NOTIFICATION_SOUND_NAME = "sound_name";
    public static final String INTENT_KEY_NOTIFICATION_SOUND_VOLUME = "volume";
    public static final String INTENT_KEY_CRITICAL_ALERT = "critical_alert";

    public static final String PREF_UUID_KEY = "UUID_KEY_V";

    // 利用規約・プライバシーポリシー同意
    public static final String PREF_TOS_PP_AGREE = "tos_pp";

    // DeviceID
    public static final String PREF_DEVICE_ID = "device_id";

    // Device Token
    public static final String PREF_DEVICE_TOKEN = "device_token";

    // 緊急速報緊突破アクセス
    public static final String PREF_CRITICAL_NOTIFICATION_ACCESS = "critical_notification_access";
    // アプリ通知アクセス
    public static final String PREF_NOTIFICATION_ACCESS = "notification_access";
    // your area アクセス
    public static final String PREF_SET_YOUR_AREA = "your_area_access";
    // your areaのデータ保存用
    public static final String PREF_SETTING_YOUR_AREA_KEY = "setting_your_area";
    // 緊急受信エリア更新可否
    public static final String PREF_SET_RECEIVE_AREA = "set_receive_area";
    // 設定言語
    public static final String PREF_SETTING_LANGUAGE = "setting_language";
    // 緊急受信地域 エリアごとの設定
    public static final String PREF_SETTING_RECEIVE_001 = "setting_receive_area_001";
    /**
     * The numbered suffixes 001 to 009 match ids 1 to 9 of eRECEIVE_AREA; RECEIVE_AREA_MAX has no
     * key here.
     */
    public static final String PREF_SETTING_RECEIVE_002 = "setting_receive_area_002";
    public static final String PREF_SETTING_RECEIVE_003 = "setting_receive_area_003";
    public static final String PREF_SETTING_RECEIVE_004 = "setting_receive_area_004";
    public static final String PREF_SETTING_RECEIVE_005 = "setting_receive_area_005";
    public static final String PREF_SETTING_RECEIVE_006 = "setting_receive_area_006";
    public static final String PREF_SETTING_RECEIVE_007 = "setting_receive_area_007";
    public static final String PREF_SETTING_RECEIVE_008 = "setting_receive_area_008";
    public static final String PREF_SETTING_RECEIVE_009 = "setting_receive_area_009";

    // 言語コード取得
    public static final String GET_LANGUAGE_CODE(Context context) {
        // Reads the code from string resources, so it follows the locale the resources resolve to.
        // The external-storage and asset helpers below use it as a folder name.
        return context.getResources().getString(R.string.language_code);
    }

    // 内部ストレージpath
    public static final String APPLICATION_FOLDER(Context context) {
        return context.getFilesDir().getPath();
    }

    // 内部サウンドストレージpath
    public static final String CREATE_INTERNAL_STORAGE_SOUND_FILE_PATH(Context context, String fileName) {
        // For example, fileName a.mp3 gives <files dir>/sounds/a.mp3. The folder is created with
        // mkdirs when FileUtils.exist reports it missing; the file itself is not created.
        String folder = APPLICATION_FOLDER(context) + "/sounds/";

        if (FileUtils.exist(folder) == false) {
            File createFolder = new File(folder);
            createFolder.mkdirs();
        }

        return folder + fileName;
    }

    // 外部ストレージpath
    public static final String APPLICATION_EXTERNAL_FOLDER(Context context) {
        return context.getExternalFilesDir(null).getPath();
    }

    // ファイルpath作成
    public static final String CREATE_EXTERNAL_STORAGE_FILE_PATH(Context context, String fileName) {
        // The path has the shape <external files>/<language code>/<fileName>, so each language
        // keeps its own set of files. The folder is created on first use, so even a pure existence
        // check, as in the PDF adapters, creates it.
        String folder = APPLICATION_EXTERNAL_FOLDER(context) + "/" + GET_LANGUAGE_CODE(context) + "/";

        if (FileUtils.exist(folder) == false) {
            File createFolder = new File(folder);
            createFolder.mkdirs();
        }
        return folder + fileName;
    }

    // ファイルpath作成
    public static final String CREATE_ASSETS_FILE_PATH(Context context, String fileName) {
        return "file:///android_asset/html/" + GET_LANGUAGE_CODE(context) + "/" + fileName;
    }

    // フォーマット
    public static final String UPDATE_CHECK_DATE_PARAM_FORMAT = "yyyy-MM-dd";
    /**
     * Same pattern InfoListAdapter uses to parse sent times.
     */
    public static final String DATE_PARAM_FORMAT = "yyyy-MM-dd HH:mm:ss";
    // アプリ更新チェックの次回確認可能日
    public static final String PREF_NEXT_CHECK_APP_VERSION = "next_check_app_version";
    public static final String PREF_MESSAGE_UPDATE_DATE = "base_date";
    // DialogFragmentタグ
    public static final String DIALOG_FRAGMENT_TAG = "dialog_fragment";
    public static final String UPDATE_DIALOG_FRAGMENT_TAG = "update_dialog_fragment";
    // 0:確認未完 1:確認完了
    public static final int NEXT_UPDATE_CONFIRMED = 1;
    // Param
    public static final String LANGUAGE_ID_FORMAT = "?langid=%s";
    /**
     * Takes eight %s arguments in the order of the query names. String.format does not URL-encode
     * them, so values containing & or spaces must be encoded by the caller.
     */
    public static final String DEVICE_INFO_FORMAT = "?langid=%s&token=%s&areas=%s&device_type=%s&device_name=%s&device_os_version=%s&device_app_version=%s&address_area_name=%s";
    public static final String APP_VERSION_FORMAT = "?device_type=%s";
    public static final String MESSAGE_INFO_FORMAT = "?message_id=%s";
    /**
     * %f prints six decimals, so 35.5 becomes 35.500000; the same applies to
     * GOOGLE_MAP_LINK_URL_FORMAT.
     */
    public static final String LOCATION_INFO_FORMAT = "?latitude=%f&longitude=%f";
    public static final String MESSAGE_LIST_FORMAT = "?device_id=%s&last_update_date=%s";
    public static final String PARAM_URL = "url";
    public static final String PARAM_TYPE = "type";
    public static final String PARAM_NAVI_TITLE = "nav_title";
    public static final String PARAM_OFFLINE = "offline";
    public static final String PARAM_PREF_SELECT_CATEGORY = "select_category";

    // SOS
    public static final String PREF_SOS_FROM = "sos_from";
    public static final String PREF_SOS_TO_LIST = "sos_to_list";
    public static final String PREF_SOS_MESSAGE_INDEX = "sos_select_message_index";

    // JSON KEY
    // TOP
    public static final String WEB_RESPONSE_JSON_LANGUAGE_ID = "language_id";
    public static final String WEB_RESPONSE_JSON_UPDATE_DATES = "update_dates";
    public static final String WEB_RESPONSE_JSON_LANGUAGE_CODE = "language_code";
    public static final String WEB_RESPONSE_JSON_UPDATE_DATE = "update_date";
    public static final String WEB_RESPONSE_JSON_DEPTH = "depth";

    // SUCCESS
    public static final String WEB_RESPONSE_JSON_RESULT = "result";
    // DATE
    public static final String WEB_RESPONSE_JSON_NOW_DATE = "now_date";
    // ERROR
    public static final String WEB_RESPONSE_JSON_MESSAGE = "message";
    public static final String WEB_RESPONSE_JSON_DATA = "data";
    public static final String WEB_RESPONSE_JSON_TYPE = "type";
    public static final String WEB_RESPONSE_JSON_URL = "url";
    public static final String WEB_RESPONSE_JSON_TITLE = "title";

    public static final String WEB_RESPONSE_JSON_SIZE = "size";

    // 最新アプリバージョン
    public static final String WEB_RESPONSE_JSON_LATEST_APP_UPDATE = "latest_app_version";
    // デバイスID
    public static final String WEB_RESPONSE_JSON_DEVICE_ID = "device_id";

    // データセクションのtype
    public static final String WEB_RESPONSE_TYPE_TAMEIKE = "tameike";
    public static final String WEB_RESPONSE_TYPE_DOSYA = "dosya";
    public static final String WEB_RESPONSE_TYPE_TAKASHIO = "takashio";
    public static final String WEB_RESPONSE_TYPE_JISHIN_TSUNAMI = "jishin_tsunami";
    public static final String WEB_RESPONSE_TYPE_DISASTER = "disaster";
    public static final String WEB_RESPONSE_TYPE_KOUZUI = "kouzui";

    // メッセージ配信
    // list
    public static final String WEB_RESPONSE_JSON_MESSAGE_ID = "message_id";
    public static final String WEB_RESPONSE_JSON_CATEGORY = "category";
    public static final String WEB_RESPONSE_JSON_DELIVERY_DATE = "delivery_date";
    public static final String WEB_RESPONSE_JSON_INVISIBLE = "invisible";

    // info
    public static final String WEB_RESPONSE_JSON_BODY = "body";
    public static final String WEB_RESPONSE_JSON_CREATE_DATE = "created_date";
    public static final String WEB_RESPONSE_JSON_SOUNDS = "sounds";
    public static final String WEB_RESPONSE_JSON_SOUND_TYPE = "sound_type";

    // sound list
    public static final int SOUND_TYPE_NONE = 0;
    public static final int SOUND_TYPE_LOCAL = 1;
    public static final int SOUND_TYPE_STREAMING = 2;


    // firebase cloud messaging key
    public static final String FCM_MESSAGE_JSON_MESSAGE_ID = "message_id";
    public static final String FCM_MESSAGE_JSON_SERIAL_ID = "serial_id";
    public static final String FCM_MESSAGE_JSON_TITLE = "title";
    public static final String FCM_MESSAGE_JSON_BODY = "body";
    public static final String FCM_MESSAGE_JSON_IMAGE_URL = "icon";
    public static final String FCM_MESSAGE_JSON_SOUND = "sound";
    public static final String FCM_MESSAGE_JSON_VOLUME = "volume";
    public static final String FCM_MESSAGE_JSON_CRITICAL_ALERT = "critical_alert";
    public static final String FCM_MESSAGE_JSON_ANDROID_CHANNEL_ID = "android_channel_id";
    public static final String FCM_MESSAGE_JSON_CRITICAL = "critical";

    /**
     * Begins with a space, which separates it from whatever string it is appended to.
     */
    public static final String WEBVIEW_USERAGENT = " Ina App Android";

    // ヘルプURL
    public static final String HOWTO_TOP = "guide_top.html";
    /**
     * Help page file names. CREATE_ASSETS_FILE_PATH turns one into a language-specific asset URL
     * under html/<language code>/.
     */
    public static final String HOWTO_MAP = "guide_map.html";
    public static final String HOWTO_INFO = "guide_push.html";
    public static final String HOWTO_INFO_DETAIL = "guide_push_detail.html";
    public static final String HOWTO_AIRTAG = "guide_airtag.html";
    public static final String HOWTO_TAIKEN = "guide_taikenar.html";
    public static final String HOWTO_AED = "guide_aed.html";
    public static final String HOWTO_STUDY = "guide_study.html";
    public static final String HOWTO_LINK = "guide_link.html";
    public static final String HOWTO_HELPME = "guide_helpme.html";
    public static final String HOWTO_CONFIG = "guide_setting_android.html";
    public static final String HOWTO_FRAGMENT_TAG = "howto_fragment";

    // JSONファイル
    public static final String JSON_FILE_TAMEIKE = "tameike.json";
    /**
     * Each file name is the matching WEB_RESPONSE_TYPE value plus .json, for example dosya and
     * dosya.json.
     */
    public static final String JSON_FILE_DOSYA = "dosya.json";
    public static final String JSON_FILE_TAKASHIO = "takashio.json";
    public static final String JSON_FILE_JISHIN_TSUNAMI = "jishin_tsunami.json";
    public static final String JSON_FILE_DISASTER = "disaster.json";
    public static final String JSON_FILE_KOUZUI = "kouzui.json";

    // 画面
    public enum eSHOW_SCREEN_TYPE {
        /**
         * Ordinals follow declaration order, so inserting a value shifts the ordinal of every
         * value after it.
         */
        MAP,
        AIR_TAG,
        PDF,
        INFO_LIST,
        INFO_DETAIL,
        HELP,
        AED,
        AR,
        STUDY,
        LINK,
        CONFIG,
        ABOUT,
        HOWTO,
        TOP,
        NONE
    }


    // 受信エリア
    public enum eRECEIVE_AREA {
        /**
         * Each constant carries an explicit id that getId returns, which differs from its ordinal.
         * RECEIVE_AREA_001 has ordinal 0 and id 1, and RECEIVE_AREA_MAX has ordinal 9 and id 999.
         */
        RECEIVE_AREA_001(1),
        RECEIVE_AREA_002(2),
        RECEIVE_AREA_003(3),
        RECEIVE_AREA_004(4),
        RECEIVE_AREA_005(5),
        RECEIVE_AREA_006(6),
        RECEIVE_AREA_007(7),
        RECEIVE_AREA_008(8),
        RECEIVE_AREA_009(9),
        RECEIVE_AREA_MAX(999),
        ;

        private final int id;

        private eRECEIVE_AREA(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }
}
