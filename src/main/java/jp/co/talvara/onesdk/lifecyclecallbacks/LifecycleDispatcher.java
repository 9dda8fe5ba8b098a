package jp.co.talvara.onesdk.lifecyclecallbacks;

import java.util.ArrayList;
import java.util.List;

// 4.0 未満用: 登録されたコールバックを保持する
public class LifecycleDispatcher {

	private static final LifecycleDispatcher instance = new LifecycleDispatcher();

	private final List<ActivityLifecycleCallbacksCompat> callbacks = new ArrayList<ActivityLifecycleCallbacksCompat>();

	public static LifecycleDispatcher getInstance() {
		return instance;
	}

	public void registerActivityLifecycleCallbacks(ActivityLifecycleCallbacksCompat callback) {
		callbacks.add(callback);
	}
}
