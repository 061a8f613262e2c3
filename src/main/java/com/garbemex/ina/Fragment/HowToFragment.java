/*
 * Shows a page from a URL in a WebView, with a close button, and takes both the URL and the
 * button's background color from the fragment arguments. When the button is clicked, a listener
 * set through setOnClickListener is called if present; otherwise the fragment removes itself
 * through its parent fragment manager.
 */
package com.garbemex.ina.Fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.garbemex.ina.R;

public class HowToFragment extends Fragment {

    public static final String ARGS_KEY_URL = "url";
    public static final String ARGS_KEY_BACK_BTN_COLOR = "back_button_color";
    /**
     * Returning false lets the WebView open followed links itself instead of handing them to
     * another app; the other overrides add nothing.
     */
    protected class CustomWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return false;
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }
        @Override
        public void onPageFinished(WebView view, String url) {
        }
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }
    }

    private WebView mWebView;
    private View.OnClickListener mButtonClickListener = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.how_to_fragment, container, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mWebView = view.findViewById(R.id.howto_webview);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mWebView.getSettings().setJavaScriptEnabled(false);
        mWebView.getSettings().setGeolocationEnabled(true);
        // Appends the app marker to the default user agent instead of replacing it.
        mWebView.getSettings().setUserAgentString(mWebView.getSettings().getUserAgentString() + "  Ina App Android");
        mWebView.setWebViewClient(new CustomWebViewClient());
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setSupportZoom(false);			// 画面の拡大率を固定にする
        // Arguments must be set before the view is created, because a null bundle makes the calls
        // below throw.
        Bundle args = getArguments();

        ImageButton backButton = view.findViewById(R.id.howto_webview_close);
        // A missing color key yields 0, which is fully transparent.
        backButton.setBackgroundColor(args.getInt(ARGS_KEY_BACK_BTN_COLOR));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so it can be set at any point before the
                // click.
                if (mButtonClickListener != null) {
                    mButtonClickListener.onClick(v);
                } else {
                    // No back stack entry is added, so this removal cannot be undone with the back
                    // button.
                    getParentFragmentManager().beginTransaction().remove(HowToFragment.this).commit();
                }
            }
        });

        // Loading runs last so the client and settings above apply to the first page; a missing
        // URL key yields null.
        mWebView.loadUrl(args.getString(ARGS_KEY_URL));
    }

    /**
     * Passing null restores the default self-removal on click.
     */
    public void setOnClickListener(View.OnClickListener listener) {
        mButtonClickListener = listener;
    }
}
