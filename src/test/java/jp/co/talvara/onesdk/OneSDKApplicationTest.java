package jp.co.talvara.onesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belroria.MyUnityActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OneSDKApplicationTest {

    @Test
    public void applicationLogsTheLifecycleOfTheActivitiesItStarts() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof OneSDKApplication);
        Robolectric.buildActivity(MyUnityActivity.class).setup().pause().stop().destroy();

        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("onesdk")) {
            if (item.msg.startsWith("OneSDK-")) {
                logged.add(item.msg);
            }
        }
        assertEquals(List.of("OneSDK-onActivityCreated", "OneSDK-onActivitySatrted", "OneSDK-onActivityResumed",
                "OneSDK-onActivityPaused", "OneSDK-onActivityStopped", "OneSDK-onActivityDestroyed"), logged);
    }
}
