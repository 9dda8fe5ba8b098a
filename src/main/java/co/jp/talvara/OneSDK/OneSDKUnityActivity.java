/*
 * Wraps an ad SDK for Unity by posting each public call onto a Handler created in onCreate, so
 * init, request and close run in the order they were made. OneSDKInit must be queued before
 * OneSDKRequest, because a request reads the service and category that init stores. Screen size
 * and density captured at creation turn the ad's base size into pixels and place it relative to a
 * screen edge or centre.
 */
package co.jp.talvara.OneSDK;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;

import com.unity3d.player.UnityPlayerActivity;

import jp.co.talvara.onesdk.Constants;
import jp.co.talvara.onesdk.DGService;
import jp.co.talvara.onesdk.OneSDK;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OneSDKのラッパークラス.
 *
 */
public class OneSDKUnityActivity extends UnityPlayerActivity {
    private DGService service;
    private Handler handler;
    private Activity activity;
    /**
     * Stays 0 until onCreate runs, which would make every scaled ad size 0.
     */
    private float density = 0.0f;
    private Point point;
    private int adWidth;
    private int adHeight = 0;

    /**
     * Set by OneSDKInit; an unmatched value leaves adWidth and adHeight at their previous values,
     * which start at 0.
     */
    private int category;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A no-argument Handler binds to the looper of the thread running onCreate.
        handler = new Handler();
        activity = this;
        density = getResources().getDisplayMetrics().density;
        getWindowSize();
    }

    //Displayのサイズを取得する
    private void getWindowSize() {
        Display disp = getWindowManager().getDefaultDisplay();
        point = new Point();
        // Display.getSize exists only from API 13, so older devices use the separate width and
        // height getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            disp.getSize(point);
        }else{
            point.set(disp.getWidth(), disp.getHeight());
        }
    }

    /**
     * OneSDKの初期化を行う.
     * @param pubID publisherID
     * @param appID applicationID
     * @param category カテゴリ
     */
    public void OneSDKInit(final int pubID, final int appID, final int category) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                OneSDKUnityActivity.this.category = category;
                Log.d("OneSDK",category+"");
                OneSDK sdk = OneSDK.getInstance(activity);
                service = sdk.OpenService(pubID, appID, 1, category, activity);
                Log.d("OneSDK", "ServiceOpen!!");
            }
        });
    }

    /**
     * 広告のリクエストを行う.
     * @param x X座標
     * @param y Y座標
     * @param setX X方向の配置 (0:左, 1:中央, 2:右)
     * @param setY Y方向の配置 (0:上, 1:中央, 2:下)
     */
    public void OneSDKRequest(final float x, final float y,final int setX,final int setY) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                AdSizeSet();
                Log.d("OneSDK", "adWidth:"+adWidth+" adHeight:"+adHeight);
                // Example: setX 1, x 0, adWidth 640 and a 1080-pixel-wide window give 0 + 540 -
                // 320 = 220.
                float resultX = PointSet(setX, x, adWidth, point.x);
                float resultY = PointSet(setY, y, adHeight, point.y);
                // Every value, including the dimensions, is written as a JSON string.
                String paramstr = "{\"x\":\"" + resultX + "\",\"y\":\"" + resultY + "\",\"width\":\"" + adWidth + "\",\"height\":\"" + adHeight + "\"}";
                try {
                    JSONObject jsonParam = new JSONObject(paramstr);
                    Log.d("Onesdk",""+jsonParam);
                    // Relies on an earlier OneSDKInit having opened the service.
                    service.Request(jsonParam);
                } catch (JSONException e) {
                    //Failed JSON create
                }
            }
        });
    }

    private void AdSizeSet(){
        switch (category){
            case Constants.ServiceCategories.SSP:
                Point po1 = new Point(320,50);
                AdScaleSet(po1);
                break;

            case Constants.ServiceCategories.INTERSTITIAL:
                Point po2 = new Point(320,280);
                AdScaleSet(po2);
                break;

            default:
                break;
        }
    }

    private void AdScaleSet(Point po){
        int scalewidth = po.x;
        int scaleheight = po.y;
        // Example: 320x50 at density 1.5 becomes 480x75 pixels.
        adWidth = Math.round(scalewidth*density);
        adHeight = Math.round(scaleheight*density);
    }

    //表示位置の設定
    private float PointSet(int setpoint,float inputpoint,float adsize,int windowsize){
        float outputpoint = 0;
        switch(setpoint){
            case 2:
                // Mode 2 measures from the far edge, so x 0 puts the ad flush against the right or
                // bottom.
                outputpoint = windowsize + inputpoint - adsize;
                break;
            case 1:
                // windowsize/2 is integer division, so an odd window size loses half a pixel.
                outputpoint = inputpoint + windowsize/2 - adsize/2;
                break;
            case 0:
                outputpoint = inputpoint;
                break;
            // An unknown mode returns 0, the top-left edge.
            default:
                Log.d("OneSDK","Error");
                break;
        }
        return outputpoint;
    }

    /**
     * OneSDKの接続を終了する.
     */
    public void OneSDKClose() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Skips the close when init never ran.
                if (service != null) {
                    Log.d("OneSDK", "Service Close");
                    service.close();
                }
            }
        });
    }

}
