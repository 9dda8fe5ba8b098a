/*
 * Wraps an ad service from the OneSDK library. create records the activity and IDs, reads the
 * screen density and window size, then opens the service and attaches load listeners that only
 * log. OneSDKRequest turns a pixel offset plus a start, center or end preset per axis into a
 * density-scaled ad rectangle, sends it to the service as JSON and marks the ad as shown.
 * closeService clears that flag and closes the service. create must run before any request,
 * because the window size in point and the density are filled only there, and requests do nothing
 * while no service was opened.
 */
package com.belroria;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Display;

import jp.co.talvara.onesdk.Constants;
import jp.co.talvara.onesdk.DGService;
import jp.co.talvara.onesdk.OneSDK;
import jp.co.talvara.onesdk.OneSDKListeners;

import org.json.JSONException;
import org.json.JSONObject;

public class MyOneSDKManager {
	/**
	 * Set after a request is sent and cleared by closeService; callers read it to decide between
	 * showing and closing.
	 */
	public boolean isShown = false;
	Activity activity;
	private DGService service;
	private int adWidth;
	private int adHeight;
	private float density;
    private Point point;
	/**
	 * Fixed at SSP here; it selects both the service type that is opened and the base ad size in
	 * AdSizeSet.
	 */
	private int category = Constants.ServiceCategories.SSP;
	int pubID;
	int appID;

    // Size of the device window
    @SuppressLint("NewApi")
    private void getWindowSize(){
        Display display = activity.getWindowManager().getDefaultDisplay();
        point = new Point();
        // From API 13 getSize fills the point; older releases fall back to the separate width and
        // height getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(point);
        }
        else {
            point.set(display.getWidth(), display.getHeight());
        }
    }

	/**
	 * Returns false when the service could not be opened; the stored activity, density and window
	 * size stay set, but later requests are skipped.
	 */
	public boolean create(Activity activity, int pubID, int  appID) {
		this.activity = activity;
		this.pubID = pubID;
		this.appID = appID;
		density = activity.getResources().getDisplayMetrics().density;
        getWindowSize();
		return createService();
	}
	
	private boolean createService(){
		
		boolean result = true;
		
		OneSDK sdk = OneSDK.getInstance(activity);
		// The literal 1 is passed through as given; a null result is treated as failure and no
		// listeners are attached.
		service = sdk.OpenService(pubID, appID, 1, category, activity);

		if (service != null) {
			service.setOneSDKListeners(new OneSDKListeners() {
				public void finishLoad(int place) {
					Log.d("onesdk", "finishLoad on TopFragment place:" + place);
				}

				public void startLoad(int place) {
					Log.d("onesdk", "startLoad on TopFragment place:" + place);
				}

			});
		} else {
			result = false;
		}
		return result;
	}
	

	private void AdSizeSet(){
		Point BaseAdSize;
		// Only the SSP and interstitial categories set a size; any other category leaves the
		// previous adWidth and adHeight untouched.
		switch (category) {
        case Constants.ServiceCategories.SSP:
        	BaseAdSize = new Point(320, 50);        
        	AdScaleSet(BaseAdSize);
        	break;
        case Constants.ServiceCategories.INTERSTITIAL:
        	BaseAdSize = new Point(320, 280);
        	AdScaleSet(BaseAdSize);
        	break;
		}
	}
	
	private void AdScaleSet(Point BaseAdSize){
		// Scales density-independent sizes to pixels, e.g. 320x50 at density 2.0 gives 640x100,
		// and at 1.5 gives 480x75.
		adWidth	 = Math.round(BaseAdSize.x * density);
		adHeight = Math.round(BaseAdSize.y * density);
	}
	
	// Ad coordinate for a preset: 0 = start, 1 = center, 2 = end of the window
	private float PointSet(int position, float offset, float AdSize, int windowSize){
		float SetPoint = 0;

		switch (position) {
		case 0:
			SetPoint = offset;
			break;
		case 1:
			// windowSize/2 is integer division: a 1080-pixel width with a 640-pixel ad and offset
			// 0 gives 540 - 320 = 220.
			SetPoint = offset + (windowSize/2)-(AdSize/2);
			break;
		case 2:
			SetPoint = offset + windowSize - AdSize;
			break;
		default:
			// Unknown presets are logged and the coordinate becomes 0, ignoring the offset.
			Log.d("OneSDK","Error");
			break;
		}
		return SetPoint;
	}
	
	// Requests an ad at the given offset and position presets
	public void OneSDKRequest(float posX, float posY, int presetX, int presetY) {
		if (service != null) {
		
			AdSizeSet();
			Log.d("OneSDK","adWidth:" + adWidth + " adHeight:" + adHeight);
			float ResultX = PointSet(presetX, posX, adWidth, point.x);
			float ResultY = PointSet(presetY, posY, adHeight, point.y);
			// All four values are written as JSON strings, so a float coordinate appears as text
			// such as "220.0".
			String paramstr = "{\"x\":\"" + ResultX + "\",\"y\":\""
					+ ResultY + "\",\"width\":\"" + adWidth + 
					  "\",\"height\":\"" + adHeight
					+ "\"}";

			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(paramstr);
				Log.d("Onesdk", "" + jsonObject);
				service.Request(jsonObject);
				// Reached only if the JSON parsed and Request returned without throwing.
				isShown = true;
			} catch (JSONException e) {
			}
		}
	}
	
	public void closeService(){
		// The flag is cleared even when no service exists; the service reference itself is kept.
		isShown = false;
		if (service != null){
			Log.d("onesdk", "closeService()");
			service.close();
		}
	}
}
