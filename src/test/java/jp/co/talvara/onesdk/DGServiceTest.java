package jp.co.talvara.onesdk;

import static jp.co.talvara.onesdk.AdServerRule.latestPopup;
import static jp.co.talvara.onesdk.AdServerRule.pause;
import static jp.co.talvara.onesdk.AdServerRule.place;
import static jp.co.talvara.onesdk.AdServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.example.sdkserver.AdServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DGServiceTest {
    /** An app's activity with a public method that an ad's callback command can call. */
    public static class AdActivity extends Activity {
        public JSONObject received;

        public void onAdEvent(JSONObject params) {
            received = params;
        }
    }

    @Rule
    public AdServerRule rule = new AdServerRule();
    private AdServer server;
    private AdActivity activity;
    private DGService service;

    @Before
    public void setUp() {
        server = rule.server;
        activity = Robolectric.buildActivity(AdActivity.class).setup().get();
        service = OneSDK.getInstance(activity).OpenService(4820, 12, 3, 1, activity);
    }

    private PopupWindow requestPopup() throws Exception {
        service.Request(new JSONObject("{\"x\":\"10\",\"y\":\"20\",\"width\":\"640\",\"height\":\"100\"}"));
        waitFor(() -> latestPopup() != null);
        return latestPopup();
    }

    /** Waits until the view shows the server's n-th ad, so that its answer has been handled. */
    private static void waitForAd(WebView view, int n) {
        waitFor(() -> shadowOf(view).getLastLoadDataWithBaseURL() != null
                && shadowOf(view).getLastLoadDataWithBaseURL().data.contains("ad " + n + " for"));
    }

    private static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    private static OneSDKView client(PopupWindow popup) {
        return (OneSDKView) shadowOf((WebView) popup.getContentView()).getWebViewClient();
    }

    private void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void getInstanceReadsTheDeviceFacts() throws Exception {
        Field instance = OneSDK.class.getDeclaredField("ourInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        OneSDK sdk = OneSDK.getInstance(activity);
        assertEquals("4032af8d61035123906e58e067140cc5", sdk.idfa); // MD5 of AdServerRule.ANDROID_ID
        assertEquals(Build.MODEL, sdk.iosDevice);
        assertEquals(Build.BRAND, sdk.platform);
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), sdk.osVersion);
        assertTrue(sdk.macaddress, sdk.macaddress.matches("([0-9a-f]{2}(:[0-9a-f]{2})*)?"));
    }

    @Test
    public void requestShowsTheServedAdInAPopup() throws Exception {
        PopupWindow popup = requestPopup();
        assertEquals("pub=4820&app=12&place=3&cat=1&uid=" + OneSDK.getInstance(activity).idfa,
                server.getServiceQueries().get(0));
        assertTrue(popup.isShowing());
        assertEquals(640, popup.getWidth());
        assertEquals(100, popup.getHeight());
        assertEquals(10, place(popup).x);
        assertEquals(20, place(popup).y);
        String html = shadowOf((WebView) popup.getContentView()).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("ad 1 for pub 4820 app 12 place 3 cat 1"));
    }

    @Test
    public void aServedUrlIsLoadedAndMissingSizesReachTheScreenEdge() throws Exception {
        server.setAnswer("{\"serv\":\"s1\",\"html\":\"http://ads.example/banner\"}");
        service.Request(new JSONObject("{\"x\":\"10\",\"y\":\"20\"}"));
        waitFor(() -> latestPopup() != null);
        PopupWindow popup = latestPopup();
        assertEquals("http://ads.example/banner", shadowOf((WebView) popup.getContentView()).getLastLoadedUrl());
        android.graphics.Point size = new android.graphics.Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        assertEquals(size.x - 10, popup.getWidth());
        assertEquals(size.y - 20, popup.getHeight());
    }

    @Test
    public void nothingIsShownWithoutAUsableAnswer() throws Exception {
        server.setAnswer("not json");
        service.Request(new JSONObject("{}"));
        waitFor(() -> server.getServiceQueries().size() == 1);
        pause(300);
        assertNull(latestPopup());

        setNetwork(false);
        DGService offline = OneSDK.getInstance(activity).OpenService(4820, 12, 4, 1, activity);
        offline.Request(new JSONObject("{}"));
        pause(300);
        assertEquals(1, server.getServiceQueries().size());
    }

    @Test
    public void requestIntoAGivenWebViewShowsNoPopup() {
        WebView view = new WebView(activity);
        service.Request(view);
        waitForAd(view, 1);
        assertNull(latestPopup());
    }

    @Test
    public void rotationAsksAgainUntilClosed() throws Exception {
        server.setRotation(1);
        WebView view = new WebView(activity);
        service.Request(view);
        waitForAd(view, 2);
        service.close();
        pause(1500);
        assertEquals(2, server.getServiceQueries().size());
    }

    @Test
    public void aLinkInTheAdOpensItReportsTheClickAndLoadsANewAd() throws Exception {
        PopupWindow popup = requestPopup();
        assertTrue(client(popup).shouldOverrideUrlLoading((WebView) popup.getContentView(), "http://advertiser.example/"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://advertiser.example/", opened.getDataString());
        waitForAd((WebView) popup.getContentView(), 2);
        assertTrue(server.getClickQueries().get(0).contains("&serv=serv1&"));
        assertFalse(client(popup).shouldOverrideUrlLoading((WebView) popup.getContentView(), "http://homesite.example/"));

        WebView view = (WebView) popup.getContentView();
        WebView.WebViewTransport transport = view.new WebViewTransport();
        assertTrue(shadowOf(view).getWebChromeClient().onCreateWindow(view, false, true,
                Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        assertNotNull(transport.getWebView());
    }

    @Test
    public void closeDismissesThePopupAndStopsWatchingTheNetwork() throws Exception {
        PopupWindow popup = requestPopup();
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        assertTrue(app().hasReceiverForIntent(change));
        service.close();
        assertFalse(popup.isShowing());
        assertFalse(app().hasReceiverForIntent(change));
    }

    @Test
    public void closeBeforeTheAnswerArrivesShowsNothingAndANewRequestWorks() {
        server.setRotation(1);
        WebView view = new WebView(activity);
        service.Request(view);
        service.close();
        waitFor(() -> server.getServiceQueries().size() == 1);
        pause(1500);
        assertEquals(1, server.getServiceQueries().size());
        assertNull(shadowOf(view).getLastLoadDataWithBaseURL());
        service.Request(view);
        waitForAd(view, 2);
        service.close();
    }

    @Test
    public void goingOfflineStopsRotationAndComingBackAsksAgain() throws Exception {
        server.setRotation(1);
        WebView view = new WebView(activity);
        service.Request(view);
        waitForAd(view, 1);
        setNetwork(false);
        pause(1500);
        assertEquals(1, server.getServiceQueries().size());
        setNetwork(true);
        waitForAd(view, 2);
        service.close();
    }

    @Test
    public void outsidePagesReachTheListenersAndFinishedPagesGetTheDeviceFacts() {
        List<String> calls = new ArrayList<>();
        service.setOneSDKListeners(new OneSDKListeners() {
            public void startLoad(int place) {
                calls.add("start " + place);
            }

            public void finishLoad(int place) {
                calls.add("finish " + place);
            }
        });
        WebView view = new WebView(activity);
        service.Request(view);
        waitForAd(view, 1);
        OneSDKView client = (OneSDKView) shadowOf(view).getWebViewClient();
        client.onPageStarted(view, "about:blank", null);
        client.onPageFinished(view, "about:blank");
        client.onPageStarted(view, "https://advertiser.example/page", null);
        client.onPageFinished(view, "https://advertiser.example/page");
        assertEquals(List.of("start 3", "finish 3"), calls);
        String js = shadowOf(view).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("sdkVersion='1.0'; ") && js.contains("servx=0; servy=0; "));
    }

    @Test
    public void adCommandsResizeAndCloseThePopup() throws Exception {
        PopupWindow popup = requestPopup();
        OneSDKView client = client(popup);
        WebView view = (WebView) popup.getContentView();
        int windowHeight = activity.getWindow().getDecorView().getHeight();
        client.shouldOverrideUrlLoading(view, "onesdk://expand({\"direction\":\"up\"})");
        assertEquals(0, place(popup).y);
        assertEquals(windowHeight, popup.getHeight());
        client.shouldOverrideUrlLoading(view, "onesdk://shrink({})");
        assertEquals(20, place(popup).y);
        assertEquals(100, popup.getHeight());
        client.shouldOverrideUrlLoading(view, "onesdk://expand({\"direction\":\"down\"})");
        assertEquals(20, place(popup).y);
        assertEquals(windowHeight, popup.getHeight());
        assertTrue(client.shouldOverrideUrlLoading(view, "onesdk://terminate({})"));
        assertFalse(popup.isShowing());
    }

    @Test
    public void adCommandsCallTheActivityAndOpenTheBrowser() throws Exception {
        PopupWindow popup = requestPopup();
        OneSDKView client = client(popup);
        WebView view = (WebView) popup.getContentView();
        client.shouldOverrideUrlLoading(view, "onesdk://callback({\"event\":\"onAdEvent\",\"params\":{\"coins\":5}})");
        assertEquals(5, activity.received.getInt("coins"));
        client.shouldOverrideUrlLoading(view,
                "onesdk://gosafari({\"url\":\"http:\\u002F\\u002Fadvertiser.example\\u002Fsale\"})");
        assertEquals("http://advertiser.example/sale", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(view, "onesdk://gosafari({url:)"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(popup.isShowing());
    }
}
