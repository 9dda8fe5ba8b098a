/*
 * Registers activity lifecycle callbacks through one interface on every Android version. Below Ice
 * Cream Sandwich they go to LifecycleDispatcher's singleton. From Ice Cream Sandwich on, they are
 * wrapped in a delegate and registered with the Application, and the delegate forwards each
 * platform callback unchanged to the compat interface.
 */
package jp.co.talvara.onesdk.lifecyclecallbacks;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

public class OneSDKUtils {

	/**
	 * Computed once when the class loads.
	 */
	public static final boolean PRE_ICS = (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH);

	// OS バージョン判定して登録を分岐
	public static void registerActivityLifecycleCallbacks(Application application,
			ActivityLifecycleCallbacksCompat callback) {

		// Application.registerActivityLifecycleCallbacks exists only from API 14, and the
		// application argument is not used on the older branch.
		if (PRE_ICS) {
			legacyActivityLifecycleCallbacks(callback);
		} else {
			ICSActivityLifecycleCallbacks(application, callback);
		}
	}

	// 4.0 未満用の処理
	private static void legacyActivityLifecycleCallbacks(ActivityLifecycleCallbacksCompat callbacks) {
		LifecycleDispatcher.getInstance().registerActivityLifecycleCallbacks(callbacks);
	}

	// 4.0 以上用の処理
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private static void ICSActivityLifecycleCallbacks(Application application,
			ActivityLifecycleCallbacksCompat callbacks) {
		// Each call registers a new delegate, so registering the same callback twice delivers
		// every event twice.
		application.registerActivityLifecycleCallbacks(
				new ActivityLifecycleCallbacksDelegate(callbacks));
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private static class ActivityLifecycleCallbacksDelegate implements Application.ActivityLifecycleCallbacks {

		private ActivityLifecycleCallbacksCompat callbacks;

		public ActivityLifecycleCallbacksDelegate(ActivityLifecycleCallbacksCompat callbacks) {
			this.callbacks = callbacks;
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			callbacks.onActivityCreated(activity, savedInstanceState);
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			callbacks.onActivityDestroyed(activity);
		}

		@Override
		public void onActivityPaused(Activity activity) {
			callbacks.onActivityPaused(activity);
		}

		@Override
		public void onActivityResumed(Activity activity) {
			callbacks.onActivityResumed(activity);
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			callbacks.onActivitySaveInstanceState(activity, outState);
		}

		@Override
		public void onActivityStarted(Activity activity) {
			callbacks.onActivityStarted(activity);
		}

		@Override
		public void onActivityStopped(Activity activity) {
			callbacks.onActivityStopped(activity);
		}
	}
}
