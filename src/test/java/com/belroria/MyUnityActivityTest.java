package com.belroria;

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

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;

import com.pridanex.android.plugin.preview.R;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Locale;

import jp.co.talvara.onesdk.AdServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyUnityActivityTest {
    @Rule
    public AdServerRule rule = new AdServerRule();

    @Test
    public void theButtonStepsThroughInitShowCloseAndShowAgain() {
        MyUnityActivity activity = Robolectric.buildActivity(MyUnityActivity.class).setup().get();
        Button button = activity.findViewById(R.id.button1);
        button.performClick();
        assertNotNull(activity.myOneSDKManager);
        assertFalse(activity.myOneSDKManager.isShown);

        button.performClick();
        waitFor(() -> latestPopup() != null);
        PopupWindow first = latestPopup();
        assertTrue(activity.myOneSDKManager.isShown);
        Point window = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(window);
        WindowManager.LayoutParams place = place(first);
        assertEquals(window.x / 2 - 160, place.x);
        assertEquals(window.y - 50, place.y);

        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.myOneSDKManager.isShown);
        assertFalse(first.isShowing());

        button.performClick();
        waitFor(() -> latestPopup() != first);
        assertTrue(activity.myOneSDKManager.isShown);
        assertTrue(latestPopup().isShowing());
    }

    @Test
    public void unityDrivesTheAdThroughTheManagerAndAShowBeforeInitDoesNothing() {
        MyUnityActivity bridge = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        assertTrue(bridge.isUnity());
        bridge.oneSDKShow(0, 0, 1, 2);
        pause(300);
        assertNull(latestPopup());
        assertTrue(rule.server.getServiceQueries().isEmpty());

        bridge.oneSDKInit(4820, 12);
        bridge.oneSDKShow(0, 0, 1, 2);
        waitFor(() -> latestPopup() != null);
        assertTrue(rule.server.getServiceQueries().get(0).startsWith("pub=4820&app=12&place=1&cat=1&"));
        bridge.oneSDKClose();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(latestPopup().isShowing());
    }

    @Test
    public void shareTextStartsAChooserForPlainText() {
        MyUnityActivity activity = Robolectric.buildActivity(MyUnityActivity.class).setup().get();
        activity.shareText("Subject", "Some text", "Share with");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Some text", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void isAppInstalledNeedsAnInstalledPackageWithALauncher() {
        MyUnityActivity activity = Robolectric.buildActivity(MyUnityActivity.class).setup().get();
        assertTrue(activity.isAppInstalled(activity.getPackageName()));
        assertFalse(activity.isAppInstalled("com.example.notinstalled"));
    }

    @Test
    public void getCurrentLanguageGivesTheDefaultLocale() {
        MyUnityActivity activity = Robolectric.buildActivity(MyUnityActivity.class).setup().get();
        Locale.setDefault(Locale.JAPAN);
        assertEquals("ja_JP", activity.getCurrentLanguage());
    }

    @Test
    public void clearAllLocalNotificationClearsThePostedNotifications() {
        MyUnityActivity activity = Robolectric.buildActivity(MyUnityActivity.class).setup().get();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.notify(1, new Notification.Builder(activity, "reminders")
                .setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("Come back").build());
        assertEquals(1, shadowOf(notifications).size());
        activity.clearAllLocalNotification();
        assertEquals(0, shadowOf(notifications).size());
    }
}
