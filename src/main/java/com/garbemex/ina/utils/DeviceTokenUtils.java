/*
 * Registers this device with the server by building a GET URL and running it through
 * WebApiConnectUtils. The URL carries the language, FCM token, enabled receive areas, device
 * model, OS and app versions, and the chosen address area. The response callback parses JSON and
 * stores any new "device_id" in preferences.
 */
package com.garbemex.ina.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.garbemex.ina.R;
import com.garbemex.ina.constants.AppConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceTokenUtils {

	private static final String TAG = "DeviceTokenUtils";

	/**
	 * Holds the most recently started request. Each call replaces it.
	 */
	private static WebApiConnectUtils mWebApi;

	/**
	 * デバイストークンを送信
	 *
	 * @param context コンテキスト
	 * @param token デバイストークン
	 * @throws UnsupportedEncodingException 地域名のエンコードに失敗した場合
	 */
	public static void sendUpdateDeviceToken(final Context context,
									  String token) throws UnsupportedEncodingException {
		// A null context or no current connection returns silently, and nothing is sent.
		if (context == null) {
			return;
		}

		if (!NetworkUtils.isConnectionNow(context)) {
			return;
		}

		// バージョンNo
		String appVersion;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				appVersion =
						context.getPackageManager()
								.getPackageInfo(
										context.getPackageName(),
										PackageManager.PackageInfoFlags.of(0))
								.versionName;
			} else {
				appVersion =
						context.getPackageManager().getPackageInfo(
								context.getPackageName(), 0).versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// Fallback used when the package info lookup fails. It is URL-encoded like a real
			// version name.
			appVersion = "unkown version";
		}

		// 受信エリア
		// 有効ON状態のエリアIDを連結したパラメータ値を作成
		List<String> targets = new ArrayList<>();
		// The two lists are paired by index: the nth preference key controls the nth area id, so
		// both must stay the same length and order.
		List<String> prefKeys = Arrays.asList(
				"setting_receive_area_001", "setting_receive_area_002",
				"setting_receive_area_003", "setting_receive_area_004",
				"setting_receive_area_005", "setting_receive_area_006",
				"setting_receive_area_007", "setting_receive_area_008",
				"setting_receive_area_009");
		List<Integer> receiveAreaIds = Arrays.asList(
				AppConfig.eRECEIVE_AREA.RECEIVE_AREA_001.getId(),
				AppConfig.eRECEIVE_AREA.RECEIVE_AREA_002.getId(),
				AppConfig.eRECEIVE_AREA.RECEIVE_AREA_003.getId(),
				AppConfig.eRECEIVE_AREA.RECEIVE_AREA_004.getId(),
				AppConfig.eRECEIVE_AREA.RECEIVE_AREA_005.getId(),
				AppConfig.eRECEIVE_AREA.RECEIVE_AREA_006.getId(),
				AppConfig.eRECEIVE_AREA.RECEIVE_AREA_007.getId(),
				AppConfig.eRECEIVE_AREA.RECEIVE_AREA_008.getId(),
				AppConfig.eRECEIVE_AREA.RECEIVE_AREA_009.getId());
		for (int idx = 0; idx < prefKeys.size(); idx++) {
			String prefKey = prefKeys.get(idx);
			Integer areaId = receiveAreaIds.get(idx);
			// A missing preference counts as enabled, so with no stored settings all nine areas
			// are sent.
			boolean enabled = PrefUtils.getPrefBoolean(prefKey, true,context);
			if (enabled) {
				targets.add(String.valueOf(areaId));
			}
		}
		StringBuilder areaIds = new StringBuilder("");
		// Joins the enabled ids with commas and no trailing comma; for example, ids 1 and 3 give
		// "1,3". With none enabled, the result is "".
		for (int i = 0; i < targets.size(); i++) {
			areaIds.append(targets.get(i));
			if (i < (targets.size() - 1)) {
				areaIds.append(",");
			}
		}

		// 設定デフォルト地域
		String selectedAddressName = context.getResources().getString(R.string.setting_your_area_param_default_value);
		int yourAreaPos = PrefUtils.getPrefInt("setting_your_area",
				-1,context);
		// The default -1 keeps the resource default name. Otherwise the stored position indexes
		// the parameter array and must be within its bounds.
		if (0 <= yourAreaPos) {
			String[] yourAreaArrays =
					context.getResources().getStringArray(
							R.array.setting_your_area_param_list);
			selectedAddressName = yourAreaArrays[yourAreaPos];
		}

		// Token API URL
		String apiUrl = String.format("%s%s",
				AppConfig.API_REQUEST_UPDATE_DEVICE_INFO,
				String.format(
						"?langid=%s&token=%s&areas=%s&device_type=%s&device_name=%s&device_os_version=%s&device_app_version=%s&address_area_name=%s",
						context.getResources().getString(R.string.language), token,
						areaIds.toString(), "Android", URLEncoder.encode(Build.MODEL, "UTF-8"),
						Build.VERSION.RELEASE, URLEncoder.encode(appVersion, "UTF-8"),
						URLEncoder.encode(selectedAddressName, "UTF-8")));

		Log.d(TAG, "apiUrl=" + apiUrl);

		//
		// すぐにリクエスト送信する
		//
		mWebApi = new WebApiConnectUtils(new WebApiConnectUtils.Listener() {
			@Override
			public void success(String result) {

				if (result == null) {
					return;
				}

				JSONObject json = null;
				try {
					json = new JSONObject(result);
					// A missing "result" key throws JSONException, so nothing is saved.
					boolean successResult = json.getBoolean("result");

					if (successResult) {
						String deviceId = json.getString("device_id");
						Log.d(TAG, "device_id=" + deviceId);

						String deviceIdSaved =
								PrefUtils.getPrefString(
										"device_id", "",
										context);

						// 最初もしくは差分があれば上書き保存
						if (deviceIdSaved.isEmpty() ||
								!deviceIdSaved.equals(deviceId)) {
							PrefUtils.setPrefString(
									"device_id", deviceId, context);
						}
					} else {
						String errorMessage = json.getString("message");
						Log.w(TAG, "message=" + errorMessage);
					}

					// A missing update_date throws here after device_id has already been saved.
					// The exception is caught and printed.
					String updateDate = json.getString("update_date");
					Log.d(TAG, "update_date=" + updateDate);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void failed(String errorMessage) {

			}
		});
		mWebApi.execute(apiUrl);
	}

}
