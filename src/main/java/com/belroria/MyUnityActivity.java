/*
 * Activity bridge that exposes OneSDK ad control and a few device helpers to callers such as a
 * Unity script. oneSDKInit creates a single MyOneSDKManager and keeps it only if its service
 * opened. oneSDKShow and oneSDKClose post their work through a Handler, so it runs on the
 * activity's thread. When the activity is not a UnityPlayerActivity, it shows a demo layout whose
 * button steps through init, show and close.
 */
package com.belroria;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.androidnative.AndroidNativeBridge;
import com.pridanex.android.plugin.preview.R;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Locale;

public class MyUnityActivity extends AndroidNativeBridge implements View.OnClickListener
{
	public MyOneSDKManager myOneSDKManager;
	/**
	 * Created together with the activity, so posted runnables run on the looper of the thread that
	 * constructed it.
	 */
	Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The demo layout and its button are set up only when this activity is not a
		// UnityPlayerActivity.
		if(!isUnity())
		{
			setContentView(R.layout.activity_main);
			Button button1 = findViewById(R.id.button1);
			button1.setOnClickListener(this);
		}
	}
	public boolean isUnity()
	{
	    return this instanceof UnityPlayerActivity;
	}
	public void oneSDKInit( int pubID, int appID)
	{
		Log.d("onesdk","oneSDKInit "+pubID);
		// Repeated calls are ignored once a manager exists; a failed create drops the manager so
		// that a later call can try again.
		if ( myOneSDKManager == null ){
		    myOneSDKManager = new MyOneSDKManager();
		    if (! myOneSDKManager.create(this, pubID, appID ) ){
		        myOneSDKManager = null;
		    }
		}
	}
	public void oneSDKShow( final float x, final float y , final int presetX, final int presetY)
	{
		Log.d("onesdk","oneSDKShow");
		
		handler.post(new Runnable() {
            @Override
            public void run() {
            	// Checked inside the runnable, so what counts is whether a manager exists when the
            	// posted work runs, not when it was posted.
            	if(myOneSDKManager != null)
        		{
        			myOneSDKManager.OneSDKRequest(x, y, presetX, presetY);
        		}
            }
        });
	}
	public void oneSDKClose()
	{
		Log.d("onesdk","oneSDKClose");
		handler.post(new Runnable() {
            @Override
            public void run() {
            	if(myOneSDKManager != null)
	    		{
            		myOneSDKManager.closeService ();
	    		}
            }
        });
	}
	
	public void shareText(String subject, String text, String chooserTitle)
	{
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		sendIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendIntent, chooserTitle));
	}    

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.button1)
		{
			// The first tap initializes with fixed IDs; later taps close a shown ad, or show one
			// centered horizontally at the bottom edge (presets 1 and 2, offset 0).
			if(myOneSDKManager == null)
			{
				oneSDKInit(4820, 12 );			
			}
			else
			{
				if(myOneSDKManager.isShown)
				{
					oneSDKClose();
				}
				else
				{
					oneSDKShow(0.0F, 0.0F, 1, 2);
					
				}
			}
		}
		
	}    
	
	public void clearAllLocalNotification()
	{
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
	}
	
	public boolean isAppInstalled(String bundleID)
	{
		PackageManager pm = getPackageManager();
		// A package counts as installed only if it has a launch intent, so an installed package
		// without a launcher entry reports false.
		Intent i = pm.getLaunchIntentForPackage(bundleID); 
	  	return (i != null);   	 
	}
	
	public String getCurrentLanguage()
	{
		// Gives the locale string, such as en_US, with language and country joined by an
		// underscore.
		return Locale.getDefault().toString();
	}
}
