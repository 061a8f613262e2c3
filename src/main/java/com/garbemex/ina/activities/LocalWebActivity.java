/*
 * Answers the base class's network check with true every time, whatever the device's actual
 * connection state.
 */
package com.garbemex.ina.activities;

/**
 * アプリに同梱したページ（file:///android_asset）を表示する WebView 画面です。
 * ページは端末内にあるので、WebBaseActivity.loadUrl のネットワーク確認を通さずに読み込みます。
 */
public class LocalWebActivity extends WebBaseActivity {

    @Override
    public Boolean isNetWorkCheck() {
        // 端末内のページにネットワークは要らない
        return true;
    }
}
