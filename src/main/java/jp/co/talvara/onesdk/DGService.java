/*
 * Fetches service content from a proxy server and shows it in a OneSDKView, fetching again on a
 * timer, after a click and when the network comes back. A Request overload builds the view and
 * registers a connectivity receiver. doRequest then runs an AsyncTask that sends pub, app, place,
 * cat and the device id as a GET query. The response handler stores serv, the content and the
 * rotation interval, hands the content to the view on the UI thread, marks the service active and
 * may schedule the next doRequest. InService, timer and connectivityReceiver are shared by the
 * background task, the timer thread and UI callbacks, and close() ends the cycle by clearing the
 * receiver, view and timer.
 */
package jp.co.talvara.onesdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebView;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DGService {
	// 接続停止検出用
	private BroadcastReceiver connectivityReceiver;
	// ネットワーク接続状態
	private boolean connected = false;

	protected OneSDKListeners listeners;
	public int pub;
	public int app;
	public int place;
	public int cat;
	public Activity parentActivity;
	public String serv; // サーバから返ってきた識別子
	/**
	 * Position and size in pixels passed to OneSDKView; they start at 0,0 with -1 width and height
	 * unless a Request(JSONObject) payload overrides them.
	 */
	public int servx;
	public int servy;
	public int servh;
	public int servw;
	private OneSDKView transView;
	/**
	 * Set only after a response has been handled; the Request overloads return early while it is
	 * true, and close() clears it.
	 */
	private boolean InService; // サービス提供中フラグ
	/**
	 * Content from the server's html key; it is loaded as markup if it contains "<html", otherwise
	 * as a URL.
	 */
	private String urlOrHtml;
	private int rotation; // ロテーション間隔[s]
	/**
	 * One-shot timer for the next rotation; each doRequest cancels and drops it before sending.
	 */
	private Timer timer;

	/**
	 * Stores the ids and activity and reads the current network state; nothing is sent until a
	 * Request overload is called.
	 */
	DGService(int publisher,int application,int place,int categoryId, Activity parentActivity) {
		this.pub = publisher;
		this.app = application;
		this.place = place;
		this.cat = categoryId;
		this.parentActivity = parentActivity;
		servy = 0;
		servx = 0;
		servh = -1;
		servw = -1;
		InService = false;
		urlOrHtml = "";
		rotation = 0;
		connected = getNetworkState();
	}

	/**
	 * Registers at most once while the field is set; close() nulls the field, so a later Request
	 * registers again. The receiver re-reads the network state on each connectivity broadcast.
	 */
	private void registerBroadcastReceiver() {
	    if (connectivityReceiver != null) {
	        return; // 登録済み
	    }
	    connectivityReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            onConnectionChanged(getNetworkState());
	        }
	    };

	    parentActivity.registerReceiver(connectivityReceiver, new IntentFilter(
	                ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * Acts only when the state differs from the last one seen. Regaining a connection fetches
	 * again if the service is active, and losing it cancels the pending rotation timer.
	 */
	private void onConnectionChanged(boolean conn) {
	    if (connected != conn) {
	        connected = conn;

	        if (connected) {
	            logd("connected!");
	            if (InService) {
	    			logd("doRequest() is called from onConnectionChanged()");
	                doRequest();
	            }
	        } else {
	        	logd("disconnected!");
	        	if (timer != null) {
	        		timer.cancel();
	        	}
	        }
	    }
	}

	protected boolean getConnected() {
		return connected;
	}

	/** サービスリクエスト.
	 * @param payload - JSONで、xywhをここで設定できるようにしている
	 * */
	public void Request(JSONObject payload) {
		// A running service ignores further requests, so its view and position are not replaced.
		if (InService) {
			return;
		}
		try {
			// 座標指定があれば反映する.pixels
			if (payload.has("x")) {
				servx = payload.getInt("x");
			}
			if (payload.has("y")) {
				servy = payload.getInt("y");
			}
			if (payload.has("width")) {
				servw = payload.getInt("width");
			}
			if (payload.has("height")) {
				servh = payload.getInt("height");
			}
		} catch (JSONException e) {
			// A value that is not an integer aborts the whole request: no view is created, and
			// fields parsed before the failure keep their new values.
			return;
		}
		// Missing keys keep their previous values; e.g. payload {"x":10} on a first request gives
		// a view at (10, 0) with width and height -1.
		transView = new OneSDKView(servx, servy, servw, servh, this);
		registerBroadcastReceiver();
		doRequest();
	}

	/**
	 * Same flow as the JSON overload, but wraps an existing WebView instead of positioning a new
	 * view.
	 */
	public void Request(WebView v) {
		if (InService) {
			return;
		}
		this.transView = new OneSDKView(v, this);
		registerBroadcastReceiver();
		doRequest();
	}

	/**
	 * Called from Request, the rotation timer, a click response and a reconnect. It cancels any
	 * pending timer first so only one rotation is scheduled. When offline nothing is sent, and a
	 * later reconnect fetches again only if the service is already active.
	 */
	private void doRequest() {
		if (transView == null) {
			logd("transview is null");
			return;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (getNetworkState()) {
			AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					AndroidHttpClient client = AndroidHttpClient
							.newInstance("Android UserAgent");
					try
					{
					OneSDK sdk = OneSDK.getInstance(parentActivity);
					// With pub=1, app=2, place=3, cat=4 the query reads pub=1&app=2&place=3&cat=4&
					// followed by uid and the device id.
					String urlstr = "http://proxy.sdkserver.example/service?";
					urlstr += String.format("pub=%d&",pub);
					urlstr += String.format("app=%d&",app);
					urlstr += String.format("place=%d&",place);
					urlstr += String.format("cat=%d&",cat);
					urlstr += String.format("uid=%s",sdk.idfa);
					HttpGet method = new HttpGet(urlstr);
					// The handler runs on this background thread and its return value is not used;
					// errors only print a stack trace, and the task returns null.
					client.execute(method, new ResponseHandler<String>() {
						@Override
						public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
							logd("responce!");
							String retstr = EntityUtils.toString(response.getEntity(), "UTF-8");
							logd("retstr" + retstr);
							try {
								JSONObject json = new JSONObject(retstr);
								// サーバから送られてくる識別子をservに格納
								if (json.has("serv")) {
									serv = json.getString("serv");
								}
								// サービス実行時に使うURLやHTML
								if (json.has("html")) {
									urlOrHtml = json.getString("html");
								}
								// サービスロテーションの間隔
								if (json.has("rotation")) {
									// The interval arrives as a string of seconds; when the key is
									// missing, the value from an earlier response stays in force.
									rotation = Integer.valueOf(json.getString("rotation"));
								}
								// A zero or negative interval means no rotation, so any pending
								// timer is cancelled.
								if (rotation <= 0) {
									if (timer != null) {
										timer.cancel();
									}
								}
								logd("urlOrHtml:" + urlOrHtml);
								logd("rotation interval:" + String.valueOf(rotation));
							} catch (JSONException e) {
								logd("Resp error!");
								return null;
							}
							// close() 済みなら、遅れて届いた応答でサービスを再開しない
							synchronized (DGService.this) {
								if (connectivityReceiver == null) {
									return null;
								}
								// View calls go to the UI thread; the view is checked again there
								// because close() may null it before the runnable runs.
								parentActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (transView != null) {
											transView.clearView();
											// Content holding "<html" goes to loadData; anything
											// else, such as a plain address string, goes to
											// loadURL.
											if (urlOrHtml.indexOf("<html") != -1) {
												transView.loadData(urlOrHtml);
											} else {
												transView.loadURL(urlOrHtml);
											}
										}
									}
								});
								InService = true;
								if (rotation > 0) {
									// The timer fires once after rotation seconds, e.g. 30 gives
									// 30000 ms; the doRequest it triggers schedules the next one.
									timer = new Timer();
									timer.schedule(new TimerTask() {
										@Override
										public void run() {
											logd("rotate!");
											doRequest();
										}
									}, rotation*1000);
								}
							}
							return urlOrHtml;
						}
					});
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						client.close();
					}
					return null;
				}
			};
			task.execute();
		}
	}

	/**
	 * Only an active service reports a click. The request adds the serv identifier from the last
	 * response, and any response triggers a new doRequest, so fresh content replaces the clicked
	 * one.
	 */
	public void Click() {
		if (InService) {
			AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					AndroidHttpClient client = AndroidHttpClient
							.newInstance("Android UserAgent");
					try {
						logd("click url!");
						OneSDK sdk = OneSDK.getInstance(parentActivity);
						String urlstr = "http://proxy.sdkserver.example/click?";
						urlstr += String.format("pub=%d&",pub);
						urlstr += String.format("app=%d&",app);
						urlstr += String.format("place=%d&",place);
						urlstr += String.format("cat=%d&",cat);
						urlstr += String.format("serv=%s&",serv);
						urlstr += String.format("uid=%s",sdk.idfa);
						HttpGet method = new HttpGet(urlstr);
						client.execute(method, new ResponseHandler<String>() {
							@Override
							public String handleResponse(
									HttpResponse response)
									throws ClientProtocolException,
									IOException {
								logd("click responce!");
								doRequest();
								return urlOrHtml;
							}
						});
					}catch (ClientProtocolException e) {
						e.printStackTrace();
					}catch (IOException e) {
						e.printStackTrace();
					} finally {
						client.close();
					}
					return null;
				}
			};
			task.execute();
		}
	}

	public void CallServiceFunction(String func){
	}

	/**
	 * The receiver is removed first, so late responses are dropped by the receiver check even if
	 * the service never became active. If the receiver is not registered, unregisterReceiver
	 * throws IllegalArgumentException, which is logged here.
	 */
	public synchronized void close() {
	    try {
			if (parentActivity != null) {
		    	parentActivity.unregisterReceiver(this.connectivityReceiver);
		    	connectivityReceiver = null;
			}
	    } catch (IllegalArgumentException e) {
	    	logd(e.getMessage());
	    }
		if (InService == false) {
			return;
		}
		InService = false;
		if (transView != null) {
			transView.close();
			transView = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
			// The interval is reset only when a timer existed; otherwise the last interval is
			// kept.
			rotation = 0;
		}
	}

	/**
	 * True only when an active network exists and reports itself connected; having no active
	 * network counts as offline.
	 */
	private Boolean getNetworkState() {
		ConnectivityManager cm = (ConnectivityManager) parentActivity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}

	public void setOneSDKListeners(OneSDKListeners l) {
		this.listeners = l;
	}

	/**
	 * Cancels the pending rotation without ending the service; a later doRequest, e.g. from a
	 * click or a reconnect, can start rotation again.
	 */
	public void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	private void logd(String str) {
		Log.d("onesdk", str);
	}
}
