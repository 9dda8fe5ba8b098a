package com.nhn.android.appstore.iap.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.nhn.android.appstore.iap.code.NIAPRequestType;
import com.nhn.android.appstore.iap.code.NIAPResultType;
import com.nhn.android.appstore.iap.result.NIAPResult;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NIAPUnityPluginActivityTest {
    private static final String D = "(*^o^*)";
    private static final String UNKNOWN_ERROR = "알 수 없는 오류가 발생하였습니다.";
    private ActivityController<NIAPUnityPluginActivity> controller;
    private NIAPUnityPluginActivity activity;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(NIAPUnityPluginActivity.class).setup();
        activity = controller.get();
    }

    /** What Unity received, in order. */
    private static List<String> unity() {
        return logs("Unity");
    }

    private static List<String> logs(String tag) {
        List<String> received = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            received.add(item.msg);
        }
        return received;
    }

    private static String last(List<String> list) {
        return list.get(list.size() - 1);
    }

    @Test
    public void startShowsTheUnityPlayerFullScreenAndPassesTheLifecycleOn() {
        assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof UnityPlayer);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(List.of("init 1", "NIAPUnityPlugin.initialize ", "resume"), unity().subList(0, 3));

        List<String> before = unity();
        controller.pause().resume();
        activity.onWindowFocusChanged(false);
        activity.onConfigurationChanged(new Configuration());
        activity.finish();
        controller.pause().stop().destroy();
        List<String> after = unity().subList(before.size(), unity().size());
        assertEquals(List.of("pause", "resume", "windowFocusChanged false", "configurationChanged 0", "pause", "quit",
                "quit"), after);
    }

    @Test
    public void productRequestsReachTheBillingSdkAndItsAnswerReachesUnity() {
        activity.requestProductInfos(new String[] {"p1", "p2"});
        assertEquals("PRODUCT_INFOS [p1, p2]", last(logs("NIAP")));
        assertEquals("NIAPUnityPlugin.onError PRODUCT_INFOS" + D + "NOT_LOGGED_IN" + D
                + "{\"message\":\"not logged in to the app store\"}" + D, last(unity()));

        activity.requestProductLicenses(new String[] {"sub1"});
        assertEquals("PRODUCT_LICENSES [sub1]", last(logs("NIAP")));
        assertTrue(last(unity()).startsWith("NIAPUnityPlugin.onError PRODUCT_LICENSES" + D + "NOT_LOGGED_IN" + D));
    }

    @Test
    public void checkAppstoreLoggedInAnswersUnityNUntilTheUserIsLoggedIn() {
        activity.checkAppstoreLoggedIn();
        assertEquals("NIAPUnityPlugin.onReceivedAppstoreLoggedIn N", last(unity()));
        activity.appstoreLoginHelper.setLoggedIn(true);
        activity.checkAppstoreLoggedIn();
        assertEquals("NIAPUnityPlugin.onReceivedAppstoreLoggedIn Y", last(unity()));
    }

    @Test
    public void eachBillingCallbackReachesUnityUnderItsOwnName() {
        NIAPResult result = new NIAPResult(NIAPRequestType.PRODUCT_LICENSES, NIAPResultType.NOT_LOGGED_IN, "r", "x");
        String fields = " PRODUCT_LICENSES" + D + "NOT_LOGGED_IN" + D + "r" + D + "x";
        activity.onPaymentCompleted(result);
        assertEquals("NIAPUnityPlugin.onPaymentCompleted" + fields, last(unity()));
        activity.onReceivedProductInfos(result);
        assertEquals("NIAPUnityPlugin.onReceivedProductInfos" + fields, last(unity()));
        activity.onReceivedPaymentSeq(result);
        assertEquals("NIAPUnityPlugin.onReceivedPaymentSeq" + fields, last(unity()));
        activity.onReceivedReceipt(result);
        assertEquals("NIAPUnityPlugin.onReceivedReceipt" + fields, last(unity()));
        activity.onPaymentCanceled(result);
        assertEquals("NIAPUnityPlugin.onPaymentCanceled" + fields, last(unity()));
        activity.onReceivedLicenses(result);
        assertEquals("NIAPUnityPlugin.onReceivedLicenses" + fields, last(unity()));
        activity.onError(result);
        assertEquals("NIAPUnityPlugin.onError" + fields, last(unity()));
    }

    @Test
    public void showErrorMessageToastsTheMessageOrTheGenericOneAndNothingForNull() {
        activity.showErrorMessage("PRODUCT_INFOS", "{\"message\":\"m\"}");
        assertEquals("m", ShadowToast.getTextOfLatestToast());
        activity.showErrorMessage("PRODUCT_INFOS", "not json");
        assertEquals(UNKNOWN_ERROR, ShadowToast.getTextOfLatestToast());
        activity.showErrorMessage("PRODUCT_INFOS", null);
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void showResultMessageToastsTheDescriptionsOrTheGenericMessage() {
        activity.showResultMessage("PRODUCT_INFOS", "NOT_LOGGED_IN", "r", "e");
        assertEquals("[ not logged in to the app store ]\n요청타입 : product information\n결과 : r\nextra : e",
                ShadowToast.getTextOfLatestToast());
        activity.showResultMessage("PRODUCT_INFOS", "NO_SUCH_CODE", "r", null);
        assertEquals(UNKNOWN_ERROR, ShadowToast.getTextOfLatestToast());
        activity.showResultMessage(true);
        assertEquals("결과 : true", ShadowToast.getTextOfLatestToast());
    }
}
