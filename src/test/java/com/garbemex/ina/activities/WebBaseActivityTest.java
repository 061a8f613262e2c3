/*
 * Robolectric tests of the web screen opened on the map page, driving its WebViewClient and
 * WebChromeClient directly rather than loading real pages. They cover the page url and title, the
 * help overlay, link routing by scheme, action parameter and origin, geolocation prompts by
 * origin, and main-frame load errors. Helpers build requests with a dynamic proxy and errors with
 * an anonymous WebResourceError so the clients can be called without a network.
 */
package com.garbemex.ina.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garbemex.ina.R;
import com.garbemex.ina.constants.AppConfig;
import com.garbemex.ina.dialog.CustomDialogFragment;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

/** The web screens and the help overlay. */
public class WebBaseActivityTest extends FlowTestBase {
    /** The map page as the top screen's menu opens it. */
    private static WebBaseActivity openMap() throws Exception {
        // The url holds %s for the language, as the top screen's menu sends it.
        return open(screen(WebBaseActivity.class).putExtra("url", AppConfig.PAGE_MAP + "?langid=%s"));
    }

    private static boolean follow(WebBaseActivity web, String url) {
        // True means the app took the link itself instead of letting the web view load it.
        return shadowOf(web.mWebView).getWebViewClient().shouldOverrideUrlLoading(web.mWebView, request(url, true));
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Dynamic proxy: getUrl returns the parsed url and every other method answers mainFrame,
        // so only boolean methods such as isForMainFrame can be asked of it.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }

    private static void fail(WebBaseActivity web, boolean mainFrame, int code) {
        // Reports an error for the page's current url with the given WebViewClient error code.
        shadowOf(web.mWebView).getWebViewClient().onReceivedError(web.mWebView, request(web.mWebView.getUrl(), mainFrame), new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "error " + code; }
        });
    }

    /** The map page loads with its langid, title and help; the help overlay opens and closes; a bundled page loads offline. */
    @Test
    public void webScreenShowsServerPageAndHelp() throws Exception {
        WebBaseActivity web = openMap();
        // The %s is filled with the device language, ja here.
        assertEquals(AppConfig.PAGE_MAP + "?langid=ja", shadowOf(web.mWebView).getLastLoadedUrl());
        assertEquals(web.getString(R.string.nav_title_webview_map), ((TextView) web.findViewById(R.id.navigation_title)).getText().toString());
        // Fires the page-finished callbacks, which hide the loading view.
        shadowOf(web.mWebView).performSuccessfulPageLoadClientCallbacks();
        assertEquals(View.GONE, web.mWebLoading.getVisibility());

        web.findViewById(R.id.navigation_howto_layout).performClick();
        // Runs the fragment transaction the help button posted.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment help = web.getSupportFragmentManager().findFragmentByTag("howto_fragment");
        // The map screen's help shows the bundled guide_map.html asset.
        assertEquals(AppConfig.CREATE_ASSETS_FILE_PATH(web, "guide_map.html"),
                shadowOf((WebView) help.requireView().findViewById(R.id.howto_webview)).getLastLoadedUrl());
        help.requireView().findViewById(R.id.howto_webview_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing hides the help fragment rather than removing it.
        assertTrue(help.isHidden());

        network(null);
        String page = AppConfig.CREATE_ASSETS_FILE_PATH(web, "guide_top.html");
        // A bundled asset page opens in LocalWebActivity, and offline it shows no error dialog
        // since no network is needed.
        web.sendLocalWebView(page);
        LocalWebActivity local = open(next());
        assertEquals(page, shadowOf(local.mWebView).getLastLoadedUrl());
        assertNull(local.getSupportFragmentManager().findFragmentByTag("dialog_fragment"));
    }

    /** Links: scheme next, actions next/modal/ar/outside/video/pdf, other pages outside, the page itself inside. */
    @Test
    public void linksRouteByActionAndOrigin() throws Exception {
        WebBaseActivity web = openMap();
        String page = AppConfig.PAGE_MAP + "?langid=ja";
        // The next scheme carries the target page in its url parameter.
        assertTrue(follow(web, "next://open?url=" + AppConfig.PAGE_AED));
        assertEquals(AppConfig.PAGE_AED, next().getStringExtra("url"));
        // action=next opens another web screen, and action=modal the same with the modal flag set.
        assertTrue(follow(web, page + "&action=next"));
        Intent next = next();
        assertEquals(WebBaseActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra(AppBaseActivity.INTENT_MODAL_FLG, false));
        assertTrue(follow(web, page + "&action=modal"));
        assertTrue(next().getBooleanExtra(AppBaseActivity.INTENT_MODAL_FLG, false));
        assertTrue(follow(web, server.baseUrl() + "x?action=outside&b=1"));
        // For action=outside the action parameter is dropped and lang is appended:
        // x?action=outside&b=1 becomes x?b=1&lang=ja.
        assertEquals(server.baseUrl() + "x?b=1&lang=ja", next().getDataString());
        assertTrue(follow(web, server.baseUrl() + "v?action=video"));
        // For action=video the action parameter is kept and lang appended.
        assertEquals(server.baseUrl() + "v?action=video&lang=ja", next().getDataString());
        assertTrue(follow(web, server.baseUrl() + "p?action=pdf"));
        next = next();
        assertEquals(PdfDisasterListActivity.class.getName(), next.getComponent().getClassName());
        // action=pdf passes the url unchanged to the hazard list.
        assertEquals(server.baseUrl() + "p?action=pdf", next.getStringExtra("url"));
        assertTrue(follow(web, "https://other.example/page"));
        // Links to other origins go outside with lang appended, and so does the tel link.
        assertEquals("https://other.example/page?lang=ja", next().getDataString());
        assertTrue(follow(web, "tel:0120000000"));
        assertEquals("tel:0120000000?lang=ja", next().getDataString());

        // With location turned off, action=ar asks for confirmation in a dialog instead of
        // starting a screen.
        shadowOf((LocationManager) web.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        assertTrue(follow(web, page + "&action=ar"));
        assertEquals(web.getString(R.string.dialog_message_confirm_location_and_camera_permission), dialog(web, "dialog_fragment").message);
        // The page itself with a fragment returns false, so the web view loads it in place and no
        // screen starts.
        assertFalse(follow(web, page + "#top"));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    /** Geolocation is granted to the page's own origin only. */
    @Test
    public void geolocationOnlyForOwnOrigin() throws Exception {
        WebBaseActivity web = openMap();
        // The own origin is the server base url without its trailing slash.
        String own = server.baseUrl().substring(0, server.baseUrl().length() - 1);
        // Only the first entry matches scheme, host and port; the https form, another port and
        // another host must all be refused.
        String[] origins = {own, own.replace("http:", "https:"), "http://127.0.0.1:1", "http://other.example"};
        for (String origin : origins) {
            boolean[] allowed = {false};
            shadowOf(web.mWebView).getWebChromeClient().onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) -> allowed[0] = allow);
            // The origin is the assertion message, so a failure names the origin that was wrongly
            // granted or refused.
            assertEquals(origin, origin.equals(own), allowed[0]);
        }
    }

    /** A main-frame load error offers a reload, or the saved hazard map when disaster.json is there; other errors show nothing. */
    @Test
    public void loadErrorsOfferReloadOrSavedMap() throws Exception {
        WebBaseActivity web = openMap();
        // A sub-frame error and a main-frame -7 (ERROR_IO) show no dialog; a main-frame -2
        // (ERROR_HOST_LOOKUP) offers a reload.
        fail(web, false, -2);
        fail(web, true, -7);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(web.getSupportFragmentManager().findFragmentByTag("dialog_fragment"));
        fail(web, true, -2);
        CustomDialogFragment retry = dialog(web, "dialog_fragment");
        assertEquals(web.getString(R.string.dialog_message_faild_load_and_reload), retry.message);
        // The web view is hidden while the error dialog is up and shown again on reload.
        assertEquals(View.INVISIBLE, web.mWebView.getVisibility());
        press(retry, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, shadowOf(web.mWebView).getReloadInvocations());
        assertEquals(View.VISIBLE, web.mWebView.getVisibility());
        // No: with history the previous page shows again and the bar follows it.
        shadowOf(web.mWebView).setCanGoBack(true);
        fail(web, true, -2);
        press(dialog(web, "dialog_fragment"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(View.VISIBLE, web.mWebView.getVisibility());
        // The navigation title follows the page that finished loading, here the AED page.
        shadowOf(web.mWebView).getWebViewClient().onPageFinished(web.mWebView, AppConfig.PAGE_AED);
        assertEquals(web.getString(R.string.nav_title_webview_aed), ((TextView) web.findViewById(R.id.navigation_title)).getText().toString());

        // With a saved disaster.json, a main-frame -6 (ERROR_CONNECT) offers the saved hazard map
        // instead of a reload.
        Files.write(new File(AppConfig.CREATE_EXTERNAL_STORAGE_FILE_PATH(app(), "disaster.json")).toPath(), "{\"data\":[]}".getBytes());
        web = openMap();
        fail(web, true, -6);
        CustomDialogFragment saved = dialog(web, "dialog_fragment");
        assertEquals(web.getString(R.string.dialog_message_faild_to_load_and_display_hazard_map), saved.message);
        press(saved, DialogInterface.BUTTON_POSITIVE);
        Intent list = next();
        assertEquals(PdfDisasterListActivity.class.getName(), list.getComponent().getClassName());
        assertTrue(list.getBooleanExtra("offline", false));
        // Accepting opens the offline hazard list and finishes the web screen.
        assertTrue(web.isFinishing());
    }
}
