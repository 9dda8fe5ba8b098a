package co.jp.talvara.OneSDK;

import static jp.co.talvara.onesdk.AdServerRule.latestPopup;
import static jp.co.talvara.onesdk.AdServerRule.place;
import static jp.co.talvara.onesdk.AdServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.PopupWindow;

import jp.co.talvara.onesdk.AdServerRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class OneSDKUnityActivityTest {
    @Rule
    public AdServerRule rule = new AdServerRule();
    private OneSDKUnityActivity activity;
    private final Point window = new Point();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(OneSDKUnityActivity.class).setup().get();
        activity.getWindowManager().getDefaultDisplay().getSize(window);
    }

    /** Asks Unity's way for an ad and gives the popup that shows it. */
    private PopupWindow request(float x, float y, int alignX, int alignY) {
        PopupWindow before = latestPopup();
        activity.OneSDKRequest(x, y, alignX, alignY);
        waitFor(() -> latestPopup() != before);
        return latestPopup();
    }

    private static void assertPlaced(PopupWindow popup, int x, int y, int width, int height) {
        WindowManager.LayoutParams place = place(popup);
        assertEquals(x + "," + y + " " + width + "x" + height,
                place.x + "," + place.y + " " + popup.getWidth() + "x" + popup.getHeight());
    }

    @Test
    public void unityShowsABannerCentredAtTheBottomAndClosesIt() {
        activity.OneSDKInit(4820, 12, 1);
        PopupWindow popup = request(0, 0, 1, 2);
        assertEquals("pub=4820&app=12&place=1&cat=1", rule.server.getServiceQueries().get(0).split("&uid")[0]);
        assertPlaced(popup, window.x / 2 - 320, window.y - 100, 640, 100);
        activity.OneSDKClose();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(popup.isShowing());
    }

    @Test
    public void categoryFourIsLargerAndTheAlignmentsPlaceItAtStartCentreAndEnd() {
        activity.OneSDKInit(4820, 12, 4);
        assertPlaced(request(5, 7, 0, 0), 5, 7, 640, 560);
        activity.OneSDKClose();
        assertPlaced(request(-5, -7, 2, 1), window.x - 5 - 640, window.y / 2 - 7 - 280, 640, 560);
        activity.OneSDKClose();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
