/*
 * Stand-in for the app-store billing SDK's NIAPActivity: the billing service is not rebuilt here. It
 * answers unpaid: the store's user is not logged in, so checkAppstoreLoggedIn answers false and each
 * request answers onError with a not-logged-in result. Only a test's own call to
 * appstoreLoginHelper.setLoggedIn may set the user logged in.
 */
package com.nhn.android.appstore.iap.payment;

import android.app.Activity;
import android.util.Log;

import com.nhn.android.appstore.iap.code.NIAPRequestType;
import com.nhn.android.appstore.iap.code.NIAPResultType;
import com.nhn.android.appstore.iap.result.NIAPResult;

import java.util.ArrayList;

public abstract class NIAPActivity extends Activity {

	protected final AppstoreLoginHelper appstoreLoginHelper = new AppstoreLoginHelper();

	public interface AppstoreLoginListener {
		void checkloggedIn(boolean checked);
	}

	public static class AppstoreLoginHelper {
		private boolean loggedIn = false;

		public void setLoggedIn(boolean loggedIn) {
			this.loggedIn = loggedIn;
		}

		public void checkAppstoreLoggedIn(AppstoreLoginListener listener) {
			listener.checkloggedIn(loggedIn);
		}
	}

	public void requestProductInfos(ArrayList<String> productCodes) {
		answerNotLoggedIn(NIAPRequestType.PRODUCT_INFOS, productCodes);
	}

	public void requestProductLicenses(ArrayList<String> productCodes) {
		answerNotLoggedIn(NIAPRequestType.PRODUCT_LICENSES, productCodes);
	}

	private void answerNotLoggedIn(NIAPRequestType requestType, ArrayList<String> productCodes) {
		Log.d("NIAP", requestType.getCode() + " " + productCodes);
		onError(new NIAPResult(requestType, NIAPResultType.NOT_LOGGED_IN,
				"{\"message\":\"" + NIAPResultType.NOT_LOGGED_IN.getDesc() + "\"}", null));
	}

	public abstract void onPaymentCompleted(NIAPResult result);

	public abstract void onReceivedProductInfos(NIAPResult result);

	public abstract void onReceivedPaymentSeq(NIAPResult result);

	public abstract void onReceivedReceipt(NIAPResult result);

	public abstract void onPaymentCanceled(NIAPResult result);

	public abstract void onReceivedLicenses(NIAPResult result);

	public abstract void onError(NIAPResult result);
}
