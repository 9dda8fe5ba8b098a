/*
 * Hosts a Unity player inside an in-app payment activity from the NIAP library and bridges the
 * two. Lifecycle, configuration, focus and key events are forwarded to the UnityPlayer created in
 * onCreate. Unity calls the public request methods, which hand product code lists to the
 * NIAPActivity base class. Results come back through the overridden callbacks, are flattened by
 * convertToString and sent with UnitySendMessage to the object named in UNITY_OBJECT_NAME. The
 * show methods display toasts on the UI thread.
 */
package com.nhn.android.appstore.iap.payment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.nhn.android.appstore.iap.code.NIAPRequestType;
import com.nhn.android.appstore.iap.code.NIAPResultType;
import com.nhn.android.appstore.iap.result.NIAPResult;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import org.json.JSONObject;

public class NIAPUnityPluginActivity extends NIAPActivity {
	
	private static final String NIAP_LOG_TAG = "NIAP_UNITY";
	private UnityPlayer mUnityPlayer;
	/**
	 * Receiver object for every UnitySendMessage call here, including the initialize message sent
	 * at startup.
	 */
	private String UNITY_OBJECT_NAME = "NIAPUnityPlugin";
	/**
	 * Separates the four fields built by convertToString; the Unity side has to split on this exact
	 * string.
	 */
	private static final String DELIMITER = "(*^o^*)";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested before setContentView, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mUnityPlayer = new UnityPlayer(this);
		// Goes fullscreen unless the player settings store hide_status_bar as false; the key
		// defaults to true.
		if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true))
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
		boolean trueColor8888 = false;
		// The GLES mode comes from the settings and defaults to 1; 32-bit colour is turned off.
		mUnityPlayer.init(glesMode, trueColor8888);

		View playerView = mUnityPlayer.getView();
		setContentView(playerView);
		// Focus moves to the player view so that key input reaches it.
		playerView.requestFocus(); 
		
		UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, "initialize", ""); // 최초 Unity Player 로딩 시 initialize 메시지 전달

	}

    // Quit Unity
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mUnityPlayer.quit();
	}

    // Pause Unity
	@Override
	protected void onPause() {
		super.onPause();
		mUnityPlayer.pause();

		// When the activity is finishing, the player is quit as early as pause time, not only in
		// onDestroy.
		if (isFinishing())
			mUnityPlayer.quit();
		
	}

    // Resume Unity
	@Override
	protected void onResume() {
		super.onResume();
		mUnityPlayer.resume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}


	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		return mUnityPlayer.onKeyMultiple(keyCode, repeatCount, event);
	}

	/**
	 * For all three key handlers, the result comes only from the player; the activity's default
	 * key handling through super is not invoked.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return mUnityPlayer.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return mUnityPlayer.onKeyUp(keyCode, event);
	}

	/**
	 * 
	 * <pre>
	 * 변환하여 전달하는 문자열 포맷은 다음과 같습니다.
	 * 요청타입 (*^o^*) 결과코드 (*^o^*) 결과 메시지 (*^o^*) extra값
	 * </pre>
	 */
	private String convertToString(NIAPResult result)
	{
		// Example: request code R, result code C, message M and a null extra give
		// R(*^o^*)C(*^o^*)M(*^o^*) with an empty last field; a message that contains the delimiter
		// splits into more than four parts.
		StringBuilder builder = new StringBuilder();
		builder.append(result.getRequestType().getCode());
		builder.append(DELIMITER);
		builder.append(result.getResultType().getCode());
		builder.append(DELIMITER);
		builder.append(result.getResult());
		builder.append(DELIMITER);
		builder.append(result.getExtraValue() == null ? "" : result.getExtraValue());
		return builder.toString();
	}

	/**
	 * Unity에서 호출하는 메서드 
	 * NIAPActivity의 상품정보조회를 호출합니다.
	 * 
	 * @param productCodes - 상품정보를 조회할 상품코드 배열
	 */
	public void requestProductInfos(String[] productCodes) {
		super.requestProductInfos(getCodeListFromArray(productCodes));
	}

	/**
	 * Unity에서 호출하는 메서드
	 * 정기결제 상품인 경우 유효 라이센스 여부를 조회 합니다.<br>
	 * 
	 * @param productCodes 라이센스 조회를 원하는 일반구매 또는 정기결제 상품 코드 배열
	 */
	public void requestProductLicenses(String[] productCodes)
	{
		super.requestProductLicenses(getCodeListFromArray(productCodes));
	}

	/**
	 * Utility 메소드. 문자열 배열을 받아서 List<String>타입으로 바꿔서 반환합니다.
	 */
	private ArrayList<String> getCodeListFromArray(String[] productCodeArray)
	{
		// Keeps the array order; an empty array gives an empty list, and a null array throws
		// during iteration.
		ArrayList<String> codeList = new ArrayList<String>();

		for (String code : productCodeArray)
		{
			codeList.add(code);
		}

		return codeList;
	}

	public void checkAppstoreLoggedIn()
	{
		// The login check is delegated to the base class's helper, and the answer reaches Unity as
		// Y or N.
		appstoreLoginHelper.checkAppstoreLoggedIn(new AppstoreLoginListener()
		{
			@Override
			public void checkloggedIn(boolean checked)
			{
				UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, "onReceivedAppstoreLoggedIn", checked ? "Y" : "N");
			}
		});
	}

	/**
	 * Each callback from here through onError forwards its result to the Unity method of the same
	 * name, in the four-field format.
	 */
	@Override
	public void onPaymentCompleted(NIAPResult result)
	{
		UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, "onPaymentCompleted", convertToString(result));
	}

	@Override
	public void onReceivedProductInfos(NIAPResult result)
	{
		UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, "onReceivedProductInfos", convertToString(result));
	}

	@Override
	public void onReceivedPaymentSeq(NIAPResult result)
	{
		UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, "onReceivedPaymentSeq", convertToString(result));
	}

	@Override
	public void onReceivedReceipt(NIAPResult result)
	{
		UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, "onReceivedReceipt", convertToString(result));
	}

	@Override
	public void onPaymentCanceled(NIAPResult result)
	{
		UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, "onPaymentCanceled", convertToString(result));
	}

	@Override
	public void onReceivedLicenses(NIAPResult result)
	{
		UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, "onReceivedLicenses", convertToString(result));
	}

	@Override
	public void onError(NIAPResult result)
	{
		UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, "onError", convertToString(result));
	}

	public void showErrorMessage(final String requestType, final String result) {
		// Toasts have to be shown on the UI thread, while these methods may be called from other
		// threads, such as Unity's.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A null result shows nothing; text that is not JSON, or that lacks a message
				// field, falls back to a generic error text.
				if (result != null) {
					String resMsg;
					try {
						resMsg = new JSONObject(result).getString("message");
					} catch (Exception e) {
						resMsg = "알 수 없는 오류가 발생하였습니다.";
						Log.e(NIAP_LOG_TAG, resMsg, e);
					}
					Toast.makeText(getApplicationContext(), resMsg, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	public void showResultMessage(final String requestType, final String resultType, final String result, final String extra) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String resMsg;
				try {
					StringBuilder builder = new StringBuilder();
					// Any exception while resolving the codes or building the text replaces the
					// whole message with the generic error text.
					builder.append("[ " + NIAPResultType.getObjFromCode(resultType).getDesc() + " ]");

					builder.append("\n요청타입 : " + NIAPRequestType.getObjFromCode(requestType).getDesc());

					builder.append("\n결과 : " + result);

					// The extra line is added only when the extra is non-empty.
					if (!TextUtils.isEmpty(extra)) {
						builder.append("\nextra : " + extra);
					}

					resMsg = builder.toString();
				} catch (Exception e) {
					resMsg = "알 수 없는 오류가 발생하였습니다.";
					Log.e(NIAP_LOG_TAG, resMsg, e);
				}

				Toast.makeText(getApplicationContext(), resMsg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void showResultMessage(final boolean result) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Shows the boolean as text, e.g. 결과 : true.
				String resMsg = "결과 : " + result;
				Toast.makeText(getApplicationContext(), resMsg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
