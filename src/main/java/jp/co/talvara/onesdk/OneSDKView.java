package jp.co.talvara.onesdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every hook reads parentService's activity, listeners and place at the moment it runs, so changes
 * there take effect on the next event.
 */
public class OneSDKView extends WebViewClient {
    
    private DGService parentService;
    
    /**
     * Popup rectangle in pixels, used by load(), expand() and shrink().
     */
    private int x = 0;
    private int y = 0;
    private int width = 0;
    private int height = 0;
    
    private WebView transView = null;
    private PopupWindow window;
    
    /**
     * Set to true only by the rectangle constructor; it decides whether load() attaches the view
     * to the popup.
     */
    private boolean floatView = false;
    
    /**
     * Nothing is built here; the popup and WebView are created on the first load, using the
     * service's activity at that time.
     */
    OneSDKView(int servx,int servy,int servw,int servh,DGService service){
        this.floatView = true;
        this.x = servx;
        this.y = servy;
        this.width = servw;
        this.height = servh;

        this.parentService = service;
    }
    
    /**
     * Wraps a caller-owned WebView and makes this object its client at once; window stays null and
     * floatView stays false.
     */
    OneSDKView(WebView view,DGService service){
        transView = view;
        parentService = service;
        this.prepareWebView();
    }
    
    public void loadURL(String u){
        this.load(false,u);
    }
    
    public void loadData(String data){
        this.load(true,data);
    }
    
    /**
     * The transparent background and software layer are applied after every load call; the layer
     * call is only made from Honeycomb on, where setLayerType exists.
     */
    @SuppressLint("NewApi")
    private void load(boolean isData, String data){
        Activity parentActivity = parentService.parentActivity;

        // After close() sets transView to null, this branch rebuilds both the popup and the view;
        // otherwise the old page is replaced by about:blank before the new load.
        if(transView == null){
            createWebView(parentActivity);
        }else{
            clearView();
        }
        
        if(isData){
            // With a null base URL, the HTML string is loaded without any origin for its relative
            // links.
            transView.loadDataWithBaseURL(null, data, "text/html","UTF-8", null);

        }else{
            transView.loadUrl(data);
        }
        transView.setBackgroundColor(Color.TRANSPARENT);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            transView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }
        
        if(floatView){
            window.setContentView(transView);
            // The popup is first shown at 0,0 on the activity's decor view, then the update call
            // moves and resizes it to the stored rectangle.
            window.showAtLocation(parentActivity.getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 0);
            
            window.update(x, y, width, height);
        }
    }
    
    private void createWebView(Activity activity){
        
        clearView();
        
        Display disp = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // getSize is looked up by reflection; if it is missing, the older getWidth/getHeight are
        // used. Other reflection failures are only logged and leave size at 0,0.
        try {
          Class<Display> c = Display.class;
          Class<?> pointClass = Class.forName("android.graphics.Point");
          Method newGetSize = c.getMethod("getSize", pointClass);
          newGetSize.invoke(disp, size);
        } catch (NoSuchMethodException e) {
          size.x = disp.getWidth();
          size.y = disp.getHeight();
            } catch (ClassNotFoundException e) {
                loge("getSize: " + e.getMessage());
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                loge("getSize: " + e.getMessage());
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                loge("getSize: " + e.getMessage());
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                loge("getSize: " + e.getMessage());
                e.printStackTrace();
            }

        // A negative width means "to the right edge": with x=20 on a 720-pixel-wide display, width
        // becomes 700. If getSize failed, size.x is 0 and width becomes -x.
        if(this.width < 0){
            this.width = size.x - x;
        }
        if(this.height < 0){
            this.height = size.y - y;
        }
        
        window = new PopupWindow(activity);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setTouchable(true);
        // Not focusable, so key input stays with the activity while touches still reach the
        // WebView.
        window.setFocusable(false);
        window.setOutsideTouchable(false);
        
        transView = new WebView(activity);
        prepareWebView();
    }
    
    @SuppressLint({ "SetJavaScriptEnabled" })
    private void prepareWebView(){
        transView.setWebViewClient(this);
        transView.getSettings().setJavaScriptEnabled(true);
        transView.setVerticalScrollbarOverlay(true);
        transView.setHorizontalScrollBarEnabled(false);
        transView.setVerticalScrollBarEnabled(false);
        
        // 新規ウィンドウは別の WebView で開き、URL の処理はこのクラスに委ねる
        transView.getSettings().setSupportMultipleWindows(true);
        // The WebView handed back through the transport is not added to any layout here; it exists
        // only so the new window's first URL passes through this class's shouldOverrideUrlLoading.
        transView.setWebChromeClient( new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, android.os.Message resultMsg) {
                WebView newWebView = new WebView(view.getContext());
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return OneSDKView.this.shouldOverrideUrlLoading(view, url);
                    }
                });
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
                return true; // transport を送ったので、新しいウィンドウは作成済み
            }
        });
    }
    
    /**
     * The about:blank load still triggers onPageFinished, but the URL checks there keep it from
     * reaching the listeners.
     */
    public void clearView(){
        if(transView != null){
            transView.loadUrl("about:blank");
        }
    }
    
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon){

        // startLoad fires only for http or https pages outside the excluded hosts, so blanking and
        // pages from those hosts are not reported.
        if( (url.startsWith("http:")||url.startsWith("https:")) 
                && (url.indexOf("amazonaws.com") == -1)
                && (url.indexOf("hostone.example") == -1) 
                && (url.indexOf("hosttwo.example") == -1)&&(!url.equals("about:blank")))
        {
            if(parentService.listeners != null)parentService.listeners.startLoad(parentService.place);
        }

    }
    
    @SuppressLint("NewApi")
    @Override
    public void onPageFinished(WebView view, String url){
        
        // Device values come from the OneSDK singleton; the frame values come from the service.
        OneSDK sdkinfo = OneSDK.getInstance(parentService.parentActivity);
        
        // String values are placed inside single-quoted JavaScript literals, hasRetinaDisplay
        // becomes "YES" or "NO", and macaddress is always an empty string.
        String js = String.format(Locale.getDefault(), "javascript: " +
        		"sdkVersion='%s'; " +
        		"lang='%s'; " +
        		"localeIdentifier='%s'; " +
        		"iosDevice='%s'; " +
        		"osVersion='%s'; " + 
        		"platform='%s'; " +
        		"hwmodel='%s'; " +
        		"servx=%d; " +
        		"servy=%d; " + 
        		"servw=%d; " +
        		"servh=%d; " +
        		"devwidth=%d; " +
        		"devheight=%d; " +
        		"framew=%d; " +
        		"frameh=%d; " +
        		"hasRetinaDisplay='%s'; " +
        		"idfa='%s'; " +
        		"cpuFrequency=%d; " +
        		"busFrequency=%d; " +
        		"cpuCount=%d; " +
        		"totalMemory=%d; " +
        		"userMemory=%d; " +
        		"totalDiskSpace=%d; " +
        		"freeDiskSpace=%d; " +
        		"macaddress='%s'; " +
        		"if(typeof start == 'function'){start();};" ,
        		sdkinfo.sdkVersion, 
                sdkinfo.lang, 
                sdkinfo.localeIdentifier, 
                sdkinfo.iosDevice, 
                sdkinfo.osVersion, 
                sdkinfo.platform, 
                sdkinfo.hwmodel, 
                parentService.servx, 
                parentService.servy, 
                parentService.servw, 
                parentService.servh, 
                sdkinfo.width, 
                sdkinfo.height, 
                sdkinfo.framew, 
                sdkinfo.frameh, 
                (sdkinfo.hasRetinaDisplay)? "YES" : "NO", 
                sdkinfo.idfa, 
                sdkinfo.cpuFrequency, 
                sdkinfo.busFrequency, 
                sdkinfo.cpuCount, 
                sdkinfo.totalMemory, 
                sdkinfo.userMemory, 
                sdkinfo.totalDiskSpace, 
                sdkinfo.freeDiskSpace,
                "");
        
        // Before KitKat there is no evaluateJavascript, so the javascript: URL is loaded to run
        // the script in the current page.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            view.loadUrl(js);
        } else {
            view.evaluateJavascript(js, null);
        }
        
        // The script above runs for every finished page, but finishLoad uses the same filter as
        // startLoad.
        if( (url.startsWith("http:")||url.startsWith("https:"))
                && (url.indexOf("amazonaws.com") == -1)
                && (url.indexOf("hostone.example") == -1) 
                && (url.indexOf("hosttwo.example") == -1)&&(!url.equals("about:blank")))
        {
            if(parentService.listeners != null)parentService.listeners.finishLoad(parentService.place);
        }
    }
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url){
        logd("shouldOverrideUrlLoading: " + url);
        
        if(url.startsWith("onesdk:")){

            String regex = "onesdk://(.+)\\((.+)\\)";
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(url);
            if(m.find()){
                String method = m.group(1);
                String paramString = m.group(2);
                
                try {
                    // Every '/' is removed, and quotes just outside braces are dropped, so an
                    // object sent as a quoted string still parses as a JSON object.
                    String s = paramString.replaceAll("/","");
                    s = s.replaceAll(Pattern.quote("\"{"), "{");
                    s = s.replaceAll(Pattern.quote("}\""), "}");
                    
                    JSONObject json = new JSONObject(s);

                    // Names are compared case-insensitively; an unknown name runs nothing but is
                    // still consumed by returning true.
                    if(method.equalsIgnoreCase("gosafari")){
                        gosafari(json);
                    }

                    if(method.equalsIgnoreCase("terminate")){
                    	terminate(json);
                    }

                    if(method.equalsIgnoreCase("callback")){
                    	callback(json);
                    }

                    if(method.equalsIgnoreCase("savevalue")){
                    	savevalue(json);
                    }

                    if(method.equalsIgnoreCase("expand")){
                    	expand(json);
                    }

                    if(method.equalsIgnoreCase("shrink")){
                    	shrink(json);
                    }

                    return true;
                    
                } catch (Exception e) {
                    loge("url: " + url + " message:" + e.getMessage());
                    return true;
                }
            }
        }
        
        // http, https and market links outside the four listed hosts open in an external app and
        // count as a click. Links on those hosts return false so they load in this WebView, and
        // any other scheme is dropped.
        if(url.startsWith("http:")||url.startsWith("https:")||url.startsWith("market:")){
            if( (url.indexOf("amazonaws.com") == -1) 
                    && (url.indexOf("hostone.example") == -1) 
                    && (url.indexOf("hosttwo.example") == -1)
                    && (url.indexOf("homesite.example") == -1))
            {
                Uri uri = Uri.parse(url);
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                parentService.parentActivity.startActivity(i);

                parentService.Click();
                return true;
            }
            return false;
        }
        
        return true;
    }
    
    /**
     * Acts only when a popup exists, so a wrapped caller-owned view is left untouched. onPause is
     * called by reflection, and a failure is only logged.
     */
    public void close(){
        if(window != null){
            window.dismiss();
            window = null;
            clearView();

            // onPause をリフレクションで呼ぶ
            try {
                Method m = WebView.class.getMethod("onPause");
                m.invoke(transView);
            } catch (Exception e) {
                this.logd("WebView refrection: " + e.getMessage());
                e.printStackTrace();
            }
            
            // Clearing the reference makes the next load() go through createWebView again.
            transView = null;
        }
    }

    /**
     * ブラウザの起動
     */
    private void openBrowser(String url){
    	// Invalid URLs, including the empty string returned by getParam for a missing key, are
    	// ignored without notice.
    	if (URLUtil.isValidUrl(url)) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			parentService.parentActivity.startActivity(intent);
		}
    }
    
    /**
     * Never returns null: a missing key or a failed read gives "", so callers can call equals on
     * the result directly.
     */
    private String getParam(JSONObject params, String name) {
    	String s = "";
    	if (params.has(name) == false) {
    		return s;
    	}
    	try {
    		s = params.getString(name);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    	return s;
    }

    //=============================================================
    // OneSDKの互換コマンド群
    //-------------------------------------------------------------

    /**
     * ブラウザ起動
     */
    private void gosafari(JSONObject params){
        String url = getParam(params, "url");
        openBrowser(url);
    }

    /**
     * サービスを閉じて広告を非表示にする
     */
    private void terminate(JSONObject params){
    	// The view is hidden only after the service's close has returned.
    	parentService.close();
    	transView.setVisibility(WebView.INVISIBLE);
    }

    /**
     * HTML5の広告から親Activityのメソッドをコールする
     */
    private void callback(JSONObject params){
		// The event names a public method on the activity's class that takes one JSONObject. For
		// example, {"event":"onDone","params":{"a":1}} calls activity.onDone with {"a":1}. If
		// "params" is absent, null is passed, and a missing event does nothing. Any failure only
		// prints a stack trace.
		try {
	    	String event = "";
	    	if (params.has("event")) {
	    		event = params.getString("event");
	    	}
       		if (!TextUtils.isEmpty(event)) {
    	    	JSONObject json = null;
    	    	if (params.has("params")) {
    	    		json = params.getJSONObject("params");
    	    	}
    			Class<? extends Activity> object = parentService.parentActivity.getClass();
    			Method m = object.getMethod(event, JSONObject.class);
    			m.invoke(parentService.parentActivity, json);
	    	}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * 何もしない
     */
    private void savevalue(JSONObject params){

    }

    /**
     * 枠広告を画面の高さまで広げる
     */
    private void expand(JSONObject params){
    	// "up" moves the top to 0 and "down" keeps y, and both use the decor view's height. With
    	// y=300 and a decor height of 1200, "up" gives (x,0,width,1200) and "down" gives
    	// (x,300,width,1200).
    	String direction = getParam(params, "direction");
        if (direction.equals("up")) {
        	this.logd("direction:up");
            window.update(x,0, width, parentService.parentActivity.getWindow().getDecorView().getHeight());
        } else if (direction.equals("down")) {
        	this.logd("direction:down");
            window.update(x,y, width, parentService.parentActivity.getWindow().getDecorView().getHeight());
        } else {
        	this.loge("direction:" + direction);
        }
    }

    /**
     * 枠広告を元のサイズに戻す
     */
    private void shrink(JSONObject params){
        // Restores the stored rectangle, which already has any negative size filled in by
        // createWebView.
        window.update(x,y, width, height);
    }

    
    /**
     * Both log helpers use the tag "onesdk".
     */
    private void logd(String message){
        android.util.Log.d("onesdk", message);
    }
    
    private void loge(String message){
        android.util.Log.e("onesdk", message);
    }

}
