/*
 * Builds a message record from a JSON object and formats it for logging. parseJsonData reads every
 * key with the throwing getters, so a missing or mistyped key raises JSONException instead of
 * leaving a default value.
 */
package com.garbemex.ina.database;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageData {

    public long _id;

    // 非表示
    public boolean invisible;

    // 既読
    public boolean alreadyRead;

    // 再生タイプ
    public int playType;

    // 再生回数
    public int playCount;

    // サウンドURL
    // ,区切りにする [url1,url2,url3...]
    public String sounds;

    // 件名
    public String   title;

    // メッセージ
    public String body;

    // カテゴリー
    public String category;

    // url
    public String url;

    // 配信日時
    public String sentTime;


    public String toString() {
        return  "id = " + _id +
                " invisible = " + invisible +
                " alreadyRead = " + alreadyRead +
                " playType = " + playType +
                " playCount = " + playCount +
                " sounds = " + sounds +
                " title = " + title +
                " body = " + body +
                "catgory = " + category +
                " url = " + url +
                " sentTime = " + sentTime;

    }


    public static MessageData parseJsonData(JSONObject jsonObject) throws JSONException {

        MessageData messageData = new MessageData();
        messageData._id = jsonObject.getLong("message_id");
        messageData.invisible = jsonObject.getBoolean("invisible");
        // Read state is not taken from the JSON; every parsed message starts unread.
        messageData.alreadyRead = false;
        messageData.playType = jsonObject.getInt("sound_type");
        final StringBuilder soundsStringBuilder = new StringBuilder();
        final JSONArray soundJsonArray = jsonObject.getJSONArray("sounds");
        // Joins each sound's url with commas and no trailing comma, e.g. urls a and b give "a,b";
        // an empty array gives an empty string.
        for (int i = 0; i < soundJsonArray.length(); i++) {
            soundsStringBuilder.append(soundJsonArray.getJSONObject(i).getString("url"));

            if (i < soundJsonArray.length() - 1) {
                soundsStringBuilder.append(",");
            }
        }
        // playCount is the number of sound entries, not a value read from the JSON.
        messageData.playCount = soundJsonArray.length();
        messageData.sounds = soundsStringBuilder.toString();
        messageData.title = jsonObject.getString("title");
        messageData.body = jsonObject.getString("body");
        messageData.category = jsonObject.getString("category");

        final String url = jsonObject.getString("url");
        // url is kept only when non-empty and starting with "http"; e.g. a relative path leaves
        // the field null.
        if (!TextUtils.isEmpty(url) && 4 <= url.length() && url.startsWith("http")) {
            messageData.url = jsonObject.getString("url");
        }
        messageData.sentTime = jsonObject.getString("delivery_date");

        return messageData;
    }
}
