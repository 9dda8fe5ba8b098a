/*
 * Stand-in for the activity of another Unity plug-in (Android Native) that MyUnityActivity
 * extends: that plug-in is not part of this project, so this is a plain Activity.
 */
package com.androidnative;

import android.app.Activity;

public class AndroidNativeBridge extends Activity {
}
