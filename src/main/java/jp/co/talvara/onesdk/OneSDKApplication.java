/*
 * An Application subclass that, when the process starts, registers lifecycle callbacks through
 * OneSDKUtils, so each activity lifecycle event is written to the debug log under the "onesdk"
 * tag. The callbacks hold no state and do not touch OneSDK or DGService. For the hooks to run, the
 * app must declare this class as its Application.
 */
package jp.co.talvara.onesdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import jp.co.talvara.onesdk.lifecyclecallbacks.ActivityLifecycleCallbacksCompat;
import jp.co.talvara.onesdk.lifecyclecallbacks.OneSDKUtils;

public class OneSDKApplication extends Application {
    private static final String TAG = "onesdk";
    @Override
    public void onCreate() {
        super.onCreate();
        // Registration happens once per process, and the callbacks cover every activity the app
        // creates after this point.
        OneSDKUtils.registerActivityLifecycleCallbacks(this, new OneSDKActivityLifecycleCallbacks());
    }
    /**
     * Each method writes one fixed message and ignores the activity and bundle it receives, so
     * changing behaviour per activity means adding code here.
     */
    private static final class OneSDKActivityLifecycleCallbacks implements ActivityLifecycleCallbacksCompat {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            Log.d(TAG,"OneSDK-onActivityCreated");
        }

        @Override
        public void onActivityStarted(Activity activity) {
            Log.d(TAG,"OneSDK-onActivitySatrted");
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Log.d(TAG,"OneSDK-onActivityResumed");
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Log.d(TAG,"OneSDK-onActivityPaused");

        }

        @Override
        public void onActivityStopped(Activity activity) {
            Log.d(TAG,"OneSDK-onActivityStopped");
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity,
                Bundle outState) {
            Log.d(TAG,"OneSDK-onActivitySaveInstanceState");
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Log.d(TAG,"OneSDK-onActivityDestroyed");
        }
    }

}
