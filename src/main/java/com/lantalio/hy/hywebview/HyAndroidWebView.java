/*
 * Wraps one Android WebView behind the AbstractHyWebView contract. createView builds and
 * configures the view and its two inner clients, and most other methods forward to it only while
 * the isDestroy flag is unset. Page events from the clients go out to registered WebViewState
 * listeners and drive JsInjector, which injects the bridge script into each page and retries until
 * the page confirms it. Page JavaScript reaches the project's IBridge through the exposed native
 * object or through prompt() messages caught in onJsPrompt. Request filters can replace resource
 * responses or stop URL loads, and onDestory must be the last call.
 */
package com.lantalio.hy.hywebview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.Project;
import com.lantalio.hy.ProjectManager;
import com.lantalio.hy.bridge.IBridge;
import com.lantalio.hy.constants.Hosts;
import com.lantalio.hy.context.AbstractHyWebView;
import com.lantalio.hy.context.IHyWebView;
import com.lantalio.hy.context.WebViewState;
import com.lantalio.hy.debug.fragment.util.ToastUtil;
import com.lantalio.hy.filter.IFilter;
import com.lantalio.hy.platform.HyBaseWebChromeClient;
import com.lantalio.hy.platform.HyBaseWebViewClient;
import com.lantalio.hy.util.DisplayUtils;
import com.lantalio.hy.util.JsBridgeUtil;
import com.lantalio.hy.util.LogUtil;
import com.lantalio.hy.util.QunarWebResourceResponse;
import com.lantalio.hy.util.StatisticsUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
public class HyAndroidWebView extends AbstractHyWebView {

	private static final String TAG = "HyLog";
	
	// True on API 21 and above; getWebResourceResponse uses it to pick the full
	// WebResourceResponse constructor.
	@SuppressLint("NewApi")
	public static boolean hasL = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	// True only on API levels strictly above 18.
	@SuppressLint("NewApi")
    public static boolean moreThanJELLY_BEAN_MR2 = Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2; 
	
    // The single WebView this wrapper drives. It stays null until createView runs, so every method
    // except clearViewStatus assumes createView was called first.
    private WebView oriWebView = null;
    private Context context;
    // The native object is registered only on API 17 and above, where page scripts can reach only
    // methods marked @JavascriptInterface.
    private boolean SDK_17_FLG = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
	// Listeners are notified in the order they were added. A listener added twice is called twice,
	// and remove drops only its first occurrence.
	private List<WebViewState> webViewStates = new ArrayList<WebViewState>();
	private WebSettings settings = null;
	private OriginalWebChromeClient chromeClient = null;
	private OriginalWebViewClient webViewClient = null;
	// 8 * 1024 * 1024 = 8388608 bytes, the limit passed to the app cache.
	private static int appCacheMaxSize = 8 * 1024 * 1024;
	private JsBridgeUtil jsBridgeUtil = new JsBridgeUtil();
	// The last http or file URL passed to a load call. Filters get it as the page context, and SSL
	// errors log it; it is empty until the first such load.
	private String originalUrl = "";
	// Stays null until setProject finds a bridge and a non-empty bridge script, so each callback
	// checks for null before using it.
	private JsInjector jsInjector;
	// Set once by onDestory and never cleared, so every guarded method becomes a no-op or returns
	// a neutral value after destroy.
	private AtomicBoolean isDestroy = new AtomicBoolean(false); 
	private WebViewLongClickControler longClickControler = null;
	
	// Must run before any other method: it stores the context, creates the WebView and settings,
	// and attaches the clients and listeners that the rest of the class relies on.
	@Override
	public View createView(Context context) {
		this.context = context;
		oriWebView = new WebView(context);
		longClickControler = new WebViewLongClickControler(context);
		settings = oriWebView.getSettings();
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		settings.setUseWideViewPort(true);
		settings.setTextSize(WebSettings.TextSize.NORMAL);
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setSavePassword(false);
		settings.setSupportZoom(true);
		settings.setAppCacheMaxSize(appCacheMaxSize);
		settings.setAllowFileAccess(false);
		settings.setAppCacheEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {  //4.2开始禁止js自动播放视频
            settings.setMediaPlaybackRequiresUserGesture(false);
        }
		//4.4以上数据库地址有变化
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			// Below API 19 the database path is set explicitly to /data/data/<package>/databases/
			// under the app's private directory.
			settings.setDatabasePath("/data/data/" + oriWebView.getContext().getPackageName() + "/databases/");
		}
		
		// getContext returns the field assigned at the top of this method, so this lookup has to
		// come after that assignment.
		File cacheDir = getContext().getCacheDir();
		if (cacheDir != null) {
			settings.setAppCachePath(getContext().getCacheDir().getAbsolutePath());
		}

		// Built-in zoom controls are on only for API 11 through 15. setBuiltInZoomControls can
		// change this later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
				&& Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			settings.setBuiltInZoomControls(true);
		} else {
			settings.setBuiltInZoomControls(false);
		}

		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setGeolocationEnabled(true);

		webViewClient = new OriginalWebViewClient();
		oriWebView.setWebViewClient(webViewClient);
		chromeClient = new OriginalWebChromeClient();
		oriWebView.setWebChromeClient(chromeClient);
		
		// A download is not saved inside the page. The URL is handed to another app as an
		// ACTION_VIEW intent.
		oriWebView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				List<ResolveInfo> resolveInfos = getContext().getPackageManager().queryIntentActivities(intent, 0);  
				
				String targetPackageName = null;
				boolean system = false;
				for(ResolveInfo resolveInfo : resolveInfos){  
					String packageName = resolveInfo.activityInfo.packageName;
					try {  
						// The system field is read by reflection, and any exception during the
						// lookup or read counts the entry as non-system.
						Field field = resolveInfo.getClass().getDeclaredField("system");
						system = field.getBoolean(resolveInfo);
					} catch (Exception ex) {
						system = false;
					}  
		  
					// The first system entry wins: the intent is pinned to its package and
					// launched at once, and the remaining entries are never checked.
					if(system){
						intent.setPackage(packageName);
						getContext().startActivity(intent);
						return;
					}
					
					String clazzName = resolveInfo.activityInfo.name;
					// Otherwise the last entry whose class or package name contains "browser" or
					// "chrome" is kept. With two such matches, the later one in the list is used.
					if(clazzName.contains("browser") || clazzName.contains("chrome") || packageName.contains("browser") || packageName.contains("chrome")){
						targetPackageName = packageName;	
					}
				}  
				// When nothing matched, the intent stays unpinned and Android resolves it as
				// usual.
				if(targetPackageName != null){
					intent.setPackage(targetPackageName);
				}
				try {
					getContext().startActivity(intent);
				} catch (ActivityNotFoundException e) {
					LogUtil.e(e);
				}
			}
		});
		
		oriWebView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The hit-test result tells the controller what was pressed, and its return value
				// decides whether the long press is consumed.
				return longClickControler.performLongClick(oriWebView.getHitTestResult());
			}
		});
		
		return oriWebView;
	}

	@Override
	public Context getContext() {
		return context;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public void setDebugable(boolean flag) {
		// WebView remote debugging exists only from API 19, so the flag is silently ignored on
		// older devices.
		boolean SDK_19_FLG = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
		
		if (SDK_19_FLG) {
			WebView.setWebContentsDebuggingEnabled(flag); 
		}
	}

	@Override
	public void setLayerType(int layerType, Paint paint) {
		if (!isDestroy.get() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			oriWebView.setLayerType(layerType, paint);
		}
	}
	
	@Override
	public void loadUrl(String url) {
		// Null or empty URLs are ignored. originalUrl is updated before loading so that filters
		// see the new page URL for its requests.
		if (!isDestroy.get() && !TextUtils.isEmpty(url)) {
			updateOriginalUrl(url);
			oriWebView.loadUrl(url);
		}
	}

	@Override
	public String getTitle() {
		// After destroy the getters return neutral values instead of touching the WebView: "" for
		// strings, false for navigation checks, -1 for sizes, null for layout params and VISIBLE
		// for visibility.
		return isDestroy.get() ? "" : oriWebView.getTitle();
	}

	@Override
	public void loadDataWithBaseURL(String baseUrl, String data,
			String mimeType, String encoding, String failUrl) {
		if (!isDestroy.get()) {
			oriWebView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, failUrl);
		}
	}

	@Override
	public boolean canGoBack() {
		return isDestroy.get() ? false : oriWebView.canGoBack();
	}

	@Override
	public void goBack() {
		if (!isDestroy.get()) {
			oriWebView.goBack();
		}
	}

	@Override
	public boolean canGoForward() {
		return isDestroy.get() ? false : oriWebView.canGoForward(); 
	}

	@Override
	public void goForward() {
		if (!isDestroy.get()) {
			oriWebView.goForward();
		}
	}

	@Override
	public void addJavascriptInterface(Object jsInterface, String interfaceName, IHyWebView hyView) {
		// The jsInterface and interfaceName arguments are not used. The method always registers an
		// ExposedJsApi under WebViewJavascriptBridgeNative, and only when the project and its
		// bridge are both present.
		if (!isDestroy.get() && SDK_17_FLG) {
			Project project = getProject();
			if (project != null) {
				IBridge bridge = project.getBridge();
				if (bridge != null) {
					oriWebView.addJavascriptInterface(new ExposedJsApi(bridge, hyView), "WebViewJavascriptBridgeNative");
				}
			}
		}
	}

	@Override
	public void setJavaScriptEnabled(boolean enable) {
		if (!isDestroy.get()) {
			oriWebView.getSettings().setJavaScriptEnabled(enable);
		}
	}

	@Override
	public void setCacheMode(int mode) {
		if (!isDestroy.get()) {
			oriWebView.getSettings().setCacheMode(mode);
		}
	}

	@Override
	public void setLoadWithOverviewMode(boolean overview) {
		if (!isDestroy.get()) {
			settings.setLoadWithOverviewMode(overview);
		}
	}

	@Override
	public int getContentHeight() {
		return isDestroy.get() ? -1 : oriWebView.getContentHeight();
	}

	@Override
	public float getScale() {
		return isDestroy.get() ? -1 : oriWebView.getScale();
	}

	@Override
	public void setBuiltInZoomControls(boolean enabled) {
		if (!isDestroy.get()) {
			// Zoom gestures follow the flag, but the on-screen zoom buttons are hidden in every
			// case.
			settings.setBuiltInZoomControls(enabled);
			//hide zoom buttons
			settings.setDisplayZoomControls(false);
		}
	}

	@Override
	public void clearHistory() {
		if (!isDestroy.get()) {
			oriWebView.clearHistory();
		}
	}

	@Override
	public void postUrl(String url, byte[] postData) {
		if (!isDestroy.get() && !TextUtils.isEmpty(url)) {
			updateOriginalUrl(url);
			oriWebView.postUrl(url, postData);
		}
	}

	@Override
	public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
		if (!isDestroy.get() && !TextUtils.isEmpty(url)) {
			updateOriginalUrl(url);
			oriWebView.loadUrl(url, additionalHttpHeaders);
		}
	}

	@Override
	public void restoreState(Bundle savedInstanceState) {
		if (!isDestroy.get()) {
			oriWebView.restoreState(savedInstanceState);
		}
	}

	@Override
	public void saveState(Bundle savedInstanceState) {
		if (!isDestroy.get()) {
			oriWebView.saveState(savedInstanceState);
		}
	}

	@Override
	public void reload() {
		if (!isDestroy.get()) {
			oriWebView.reload();
		}
	}

	@Override
	public void onResume() {
		if (!isDestroy.get()) {
			oriWebView.onResume();
		}
	}

	@Override
	public void onPause() {
		if (!isDestroy.get()) {
			oriWebView.onPause();
		}
	}

	@Override
	public void clearViewStatus() {
		// The extra null check lets this be called before createView without failing.
		if (!isDestroy.get() && oriWebView != null) {
			oriWebView.clearAnimation();
			oriWebView.stopLoading();
			oriWebView.destroyDrawingCache();
			oriWebView.clearFocus();
			oriWebView.cancelLongPress();
			oriWebView.clearDisappearingChildren();
		}
	}
	
	@Override
	public void setProject(final Project project) {
		if (!isDestroy.get()) {
			// super stores the project first so that getProject inside addJavascriptInterface sees
			// it. An empty bridge script or a null project throws into the catch, which leaves
			// jsInjector unchanged.
			super.setProject(project);
			
			addJavascriptInterface(null, null, this);
			try {
				if (project.getBridge() != null) {
					jsInjector = new JsInjector(jsBridgeUtil.getString(), project.getBridge(), this);
				}
			} catch (Exception e) {
				LogUtil.e("TEST", e.getMessage());
			} 
		}
	}

	@Override
	public ViewGroup.LayoutParams getLayoutParams() {
		return isDestroy.get() ? null : oriWebView.getLayoutParams();
	}

	@Override
	public void setVisibility(int visibility) {
		if (!isDestroy.get()) {
			oriWebView.setVisibility(visibility);
		}
	}

	@Override
	public int getVisibility() {
		return isDestroy.get() ? View.VISIBLE : oriWebView.getVisibility();
	}

	@Override
	public void removeWebViewState(WebViewState listener) {
		if (!isDestroy.get()) {
			webViewStates.remove(listener);
		}
	}
	
	@Override
	public void addWebViewState(WebViewState listener) {
		if (!isDestroy.get()) {
			webViewStates.add(listener);
		}
	}

	@Override
	public String getUserAgent() {
		return isDestroy.get() ? "" : oriWebView.getSettings().getUserAgentString();
	}

	@Override
	public void setUserAgent(String userAgent) {
		if (!isDestroy.get()) {
			oriWebView.getSettings().setUserAgentString(userAgent);
		}
	}

	@Override
	public void appendUserAgent(String userAgent) {
		if (!isDestroy.get()) {
			// The suffix is joined with no separator. For example, "Mozilla/5.0 ..." plus "Foo/1"
			// becomes "...Foo/1", so callers supply the leading space themselves.
			String userAgentNew = oriWebView.getSettings().getUserAgentString();
			userAgentNew = userAgentNew + userAgent;
			oriWebView.getSettings().setUserAgentString(userAgentNew);
		}
	}

	@Override
	public String getUrl() {
		return isDestroy.get() ? "" : oriWebView.getUrl();
	}

	@Override
	public String getOriginalUrl() {
		// Returns the WebView's own original URL, not the originalUrl field that the filters use.
		return isDestroy.get() ? "" : oriWebView.getOriginalUrl();
	}

	@Override
	public void setBackgoundColor(int color) {
		if (!isDestroy.get()) {
			oriWebView.setBackgroundColor(color);
		}
	}
	
	@Override
	public void onDestory() {
		// The guard makes repeated calls harmless, since only the first call does the teardown.
		if (!isDestroy.get()) {
			super.onDestory();
			
			if (oriWebView != null) {
				try {
					// The view is detached from its parent first, and then pending dialogs and JS
					// results are released so that no script stays blocked. The WebView itself is
					// destroyed 1500 ms later through a Handler, which needs a Looper on the
					// calling thread.
					removeSelfView(oriWebView);
					
					if (chromeClient != null) {
						chromeClient.destroy();
					}
					
					if (webViewClient != null) {
						webViewClient.destroy();
					}
					
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							destroyWebView();
						} 
					}, 1500);
				} catch (Exception e) {
					LogUtil.e(TAG, "HyAndroidWebView onDestory() webview销毁时出现异常", e);
				}
			}
			longClickControler.destroy();
			// The flag is set only after teardown starts, so callbacks fired during it still see
			// the view as live.
			isDestroy.set(true);
		}
	}
	
	private void destroyWebView() {
		try {
			if (oriWebView != null) {
				// The page body is emptied through a javascript: URL just before the WebView is
				// destroyed.
				oriWebView.loadUrl("javascript:document.body.innerHTML='';");
				oriWebView.destroy();
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	// Detaches the view if it has a parent. Any exception, such as a parent that is not a
	// ViewGroup, is logged and swallowed.
	public void removeSelfView(View v) {
		try {
			ViewParent parentView = v.getParent();
			
			if (parentView != null) {
				((ViewGroup)parentView).removeView(v);
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
	
	@Override
	public boolean onNewIntent(Intent intent) {
		// Never consumes intents, so the caller always handles them.
		return false;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private WebResourceResponse getWebResourceResponse(WebView view, String url) {
		WebResourceResponse webResourceResponse = null;
		QunarWebResourceResponse qunarWebResourceResponse = null;
		// Filters are asked in order and the first non-null response wins. If no filter answers,
		// this returns null and the WebView loads the request normally.
		for (IFilter filter : getFilters()) {
			qunarWebResourceResponse = filter.shouldInterceptRequest(this, url, originalUrl);
			if(qunarWebResourceResponse != null) {
				break;
			}
		}
		
		if(qunarWebResourceResponse == null) {
			return null;
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Map<String, String> headers = qunarWebResourceResponse.getResponseHeaders();
			if(headers != null) {
				qunarWebResourceResponse.setResponseHeaders(headers);	
			}
		}
		
		// The full form with status, reason and headers is used only on API 21+ with a status
		// above 100. A status of 0, for example, falls back to the form with only MIME type,
		// encoding and data.
		if(hasL && qunarWebResourceResponse.getStatusCode() > 100 )
		{
			webResourceResponse = new WebResourceResponse(qunarWebResourceResponse.getMimeType(), qunarWebResourceResponse.getEncoding(), 
				qunarWebResourceResponse.getStatusCode(), qunarWebResourceResponse.getReasonPhrase(), 
				qunarWebResourceResponse.getResponseHeaders(), qunarWebResourceResponse.getData());
		}
		else
		{
			webResourceResponse = new WebResourceResponse(qunarWebResourceResponse.getMimeType(), qunarWebResourceResponse.getEncoding(), 
					qunarWebResourceResponse.getData());
		}
		return webResourceResponse;
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void setMixedContentMode(int mode) {
		// Mixed-content mode exists only from API 21, so older devices ignore the call.
		if (!isDestroy.get()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				settings.setMixedContentMode(mode);
			}
		}
	}
    
	// Alongside forwarding events, it keeps the most recent pending JsResult and JsPromptResult so
	// that destroy can release a page blocked on a dialog.
	private class OriginalWebChromeClient extends HyBaseWebChromeClient {
		private JsResult jsResult = null;
		private JsPromptResult jsPromptResult = null;
		private int oritation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

		@Override
		public void onGeolocationPermissionsShowPrompt(
				String origin,
				GeolocationPermissions.Callback callback) {
			// Only pages on the listed hosts get the location.
			callback.invoke(origin, Hosts.hasHost(Uri.parse(origin).getHost()), false);
		}
		
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);

			// The injector advances before listeners hear of the progress, so injection can start
			// on the same event.
			if (jsInjector != null) {
				jsInjector.progress(newProgress);
			} 
			
			for (WebViewState listener : webViewStates) {
				if (listener != null) {
					listener.onProgressChanged(HyAndroidWebView.this, newProgress);
				}
			}
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message,
				String defaultValue, JsPromptResult result) {
			boolean state = false;
			// Prompts the injector recognises, meaning bridge calls or readiness replies, are
			// confirmed without any dialog and reported as handled. Other prompts go to the
			// listeners and the default handling, and their result is kept for destroy.
			if (jsInjector != null && jsInjector.isBridgeMsg(defaultValue, message)) {
				result.confirm();
				state = true;
			} else {
				for (WebViewState listener : webViewStates) {
					if (listener != null) {
						listener.onJsPrompt(HyAndroidWebView.this, url);
					}
				}
				jsPromptResult = result;
				state = super.onJsPrompt(view, url, message, defaultValue, result);
			}
			
			return state;
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {
			Context context = view.getContext();
			// A dialog is shown only for a live Activity context. Otherwise the alert is cancelled
			// at once so the script does not wait. Returning true stops the WebView from showing
			// its own dialog.
			if(context != null && context instanceof Activity && ((Activity) context).isFinishing() == false) {
				AlertDialog.Builder b = new AlertDialog.Builder(context);
				b.setTitle("提示");
				b.setMessage(message);
				b.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		                dialog.dismiss();
		                result.confirm();
		            }
				});
				b.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						dialog.dismiss();
						result.cancel();
					}
				});
				// Kept so that destroy can confirm the alert if the page is torn down while the
				// dialog is open.
				jsResult = result;
				b.setCancelable(true);
				b.create();
				b.show();
		}
		else
		{
			result.cancel();
		}

			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				final JsResult result) {
			Context context = view.getContext();
			// Works like the alert, but with a cancel button. Cancel, back or an outside tap all
			// call result.cancel(), so the page's confirm() returns false.
			if(context != null && context instanceof Activity && ((Activity) context).isFinishing() == false) {
				AlertDialog.Builder b = new AlertDialog.Builder(context);
					b.setTitle("提示");
					b.setMessage(message);
					b.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							result.confirm();
						}
					});
					b.setNegativeButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							result.cancel();
						}
					});
					b.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							dialog.dismiss();
							result.cancel();
						}
					});
					jsResult = result;
					b.setCancelable(true);
					b.create();
					b.show();
			}
			else
			{
				result.cancel();
			}

			return true;
		}

		@Override
		public boolean onJsBeforeUnload(WebView view, String url,
				String message, JsResult result) {
			// Kept for destroy before the default handling decides the outcome.
			jsResult = result;
			return super.onJsBeforeUnload(view, url, message, result);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			
			for (WebViewState listener : webViewStates) {
				if (listener != null) {
					listener.onReceivedTitle(HyAndroidWebView.this, title);
				}
			}
		}

		@Override
		public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
			super.onShowCustomView(view, callback);
			
			// The fullscreen view is added to the first child of the Activity's content view. The
			// cast requires the stored context to be an Activity.
			mContentView = (ViewGroup) ((ViewGroup)((Activity) context).findViewById(android.R.id.content)).getChildAt(0);
			mContentView.addView(view);
			view.setBackgroundColor(Color.BLACK);
			videoView = view;
		}
		
		private View videoView;
		private ViewGroup mContentView;
		
		@Override
		public void onHideCustomView() {
			super.onHideCustomView();
			// Only a view shown earlier is removed, so a hide with no prior show does nothing.
			if(videoView != null && mContentView != null){
				mContentView.removeView(videoView);
				videoView = null;
			}
		}
		
		/**
		 * Confirms any held prompt or dialog result so a blocked page script can return before the
		 * WebView goes away.
		 */
		public void destroy() {
			if (jsPromptResult != null) {
				jsPromptResult.confirm();
			}
			
			if (jsResult != null) {
				jsResult.confirm();
			}
		}
	}

	private class OriginalWebViewClient extends HyBaseWebViewClient {
		private Dialog dialog = null;

		@SuppressLint("NewApi")
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			// This callback runs off the UI thread. If the thread has no context class loader, one
			// is taken from ProjectManager's context before the filters run.
			if (Thread.currentThread().getContextClassLoader() == null) {
				Thread.currentThread().setContextClassLoader(ProjectManager.getInstance().getContext().getClassLoader());
			}
			// A null result from the filters falls back to the default loading path.
			WebResourceResponse webResourceResponse = getWebResourceResponse(view, url);
			if(webResourceResponse == null) {
				return super.shouldInterceptRequest(view, url); 
			}
			else{
				return webResourceResponse;
			}
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The order is statistics, then listeners, then the injector. start bumps pageIndex,
			// so replies from the previous page no longer match.
			super.onPageStarted(view, url, favicon);
			// webview 埋点 加载开始
			StatisticsUtil.webViewLoadUrlStart(url);
			
			for (WebViewState listener : webViewStates) {
				if (listener != null) {
					listener.onPageStarted(HyAndroidWebView.this, url);
				}
			}
			LogUtil.i("WZW onPageStarted",url);
			if(jsInjector != null)
			{
				jsInjector.start(url);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// webview 埋点 加载结束
			StatisticsUtil.webViewLoadUrlEnd(url);
			
			// Listeners receive onPageStopped for a finished page, and then the injector decides
			// whether to inject directly.
			for (WebViewState listener : webViewStates) {
				if (listener != null) {
					listener.onPageStopped(HyAndroidWebView.this, url);
				}
			}
			LogUtil.i("WZW onPageFinished",url);
			if(jsInjector != null)
			{
				jsInjector.finish();
			}
			
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			
			for (WebViewState listener : webViewStates) {
				if (listener != null) {
					listener.onReceivedError(HyAndroidWebView.this, errorCode, description, failingUrl);
				}
			}
			
			// Any Throwable from statistics is swallowed, so a statistics failure never escapes
			// the WebView callback.
			try {
				StatisticsUtil.webViewLoadUrlError(failingUrl, description, errorCode);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			
			// The dialog is kept so destroy can dismiss it. When no live Activity is available the
			// stored value is null.
			dialog = sslErrorDialog(view.getContext(), handler);
			
			try {
				// originalUrl is URL-encoded as UTF-8 before it goes into the log entry.
				StatisticsUtil.hyLogInfo(URLEncoder.encode(originalUrl, "utf-8"), "HyReceivedSslError",error.toString());
			} catch (Throwable e) {
				LogUtil.e(e);
			}
		}
		
		/**
		 * Takes the text between "Chrome/" and the next space in the default user agent. For
		 * example, "...Chrome/74.0.3729.136 Mobile..." gives "74.0.3729.136". Below API 17 ua
		 * stays null, the exception is logged and the result is "".
		 */
		private String getWebVersion() {
			String webVersion = "";
			String chromePrefix = "Chrome/";
			String ua = null;
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					ua = WebSettings.getDefaultUserAgent(context);
				}
				
			    int chromeIndex = ua.indexOf("Chrome");
			    if(chromeIndex != -1) {
			    	 ua = ua.substring(chromeIndex);	
			    	 int last = ua.indexOf(" ");
			    	 if(last == -1) {
			    		 last  = ua.length();
			    	 }
			    	 webVersion = ua.substring(chromePrefix.length(), last);
			    }
			} catch (Exception e) {
				LogUtil.e(e);
			}
		    
		    return webVersion;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			LogUtil.i("TEST", "shouldOverrideUrlLoading:" + url);
			// Filters run first, and any filter returning true stops the load before scheme
			// handling.
			for (IFilter filter : getFilters()) {
				if(filter.shouldOverrideUrlLoading(HyAndroidWebView.this, url)) {
					return true;
				}
			}
			boolean result = false;
			try {
				Uri uri = Uri.parse(url);
				
				// A tel: link opens the dialer with the number filled in but does not place a
				// call.
				if ("tel".equalsIgnoreCase(uri.getScheme())) {
					Intent intent = new Intent("android.intent.action.DIAL", uri);  
					view.getContext().startActivity(intent);
					return true;
				} else if ("mailto".equalsIgnoreCase(uri.getScheme())) {
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					view.getContext().startActivity(intent);
					return true;
				} else if("sms".equalsIgnoreCase(uri.getScheme())) {
					String[] params = url.split("&body=", 2);
					String smsto = params[0].replaceFirst("(?i)sms:", "smsto:").replaceFirst("(^smsto://)", "smsto:");
					Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(smsto));
					
					if (params.length > 1 && !TextUtils.isEmpty(params[1])) {
						intent.putExtra("sms_body", params[1]);
					}
					
					view.getContext().startActivity(intent);
					return true;
				} else if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())) {
					return true;
				}
				
				
			} catch (Exception e) {
				e.printStackTrace();
				ToastUtil.toastSth(context, "找不到匹配应用");
			}

			result = super.shouldOverrideUrlLoading(view, url);
			return result;
		}
		
		/**
		 * The dialog cannot be cancelled, so the handler is resolved only by a button: the first
		 * button proceeds and the second cancels.
		 */
		private Dialog sslErrorDialog(Context ctx, final SslErrorHandler handler) {
			AlertDialog ssldialog = null;
			
			try {
				if(ctx != null && ctx instanceof Activity && ((Activity) ctx).isFinishing() == false) {
			        AlertDialog.Builder b = new AlertDialog.Builder(ctx);
					b.setTitle("警告");
					b.setMessage("您访问的HTTPS服务证书异常，是否继续？");
					b.setPositiveButton("是", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							handler.proceed();
						}
					});
					b.setNegativeButton("否", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							handler.cancel();
						}
					});
					b.setCancelable(false);
					ssldialog = b.show();
				}
			} catch (Exception e) {
				LogUtil.e(e);
			} 
			
			return ssldialog;
		}
		
		/**
		 * Dismisses only the most recent SSL dialog stored by onReceivedSslError.
		 */
		public void destroy() {
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	}
	
	// Page scripts see this object as WebViewJavascriptBridgeNative, and only its
	// @JavascriptInterface methods are callable from JavaScript.
	private class ExposedJsApi {
		private IBridge bridge = null;
		private IHyWebView hyView = null;
		
		public ExposedJsApi(IBridge bridge, IHyWebView hyView) {
			this.bridge = bridge;
			this.hyView = hyView;
		}

		@JavascriptInterface
		public void _js2android(String call) {
			bridge.receive(hyView, call);
		}
		
		@JavascriptInterface
		public String __getSystemInfo() {
			return getDeviceInfo();
		}
	}
	
	// A per-page state machine. INIT moves to START on page start, and START moves to INJECTING
	// once progress passes limitNum. INJECTING becomes FINISH if the page ends first, and any
	// state reaches READY once the page confirms the script or it is injected unchecked. pageIndex
	// tags each attempt so that stale replies are rejected.
	private class JsInjector {
		private int pageIndex = 0;
		private final int INIT = 0;
		private int status = INIT;
		private final int START = 1;
		private final int INJECTING = 3;
		private final int FINISH = 4;
		private final int READY = 5;
		private final String readyName = "__WebViewJavascriptBridgeReady__";
		private final String jsReadyProtocol = "__jsbridgeready__";
		/**
		 * Progress must be above 39, so injection starts at 40 percent or later.
		 */
		private int limitNum = 39;
		private final boolean SDK_19_FLG = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
		private String jsBridge;
		private IBridge bridge;
		private final String locationCheckCodeForJs;
		private IHyWebView hyView = null;
		
		public JsInjector(String jsBridge, IBridge bridge, IHyWebView hyView) throws Exception {
			if (TextUtils.isEmpty(jsBridge)) {
				throw new Exception("jsBridge string is empty");
			}
			this.jsBridge = jsBridge;
			this.bridge = bridge;
			this.hyView = hyView;
			// The wrapper runs the bridge script only when the page is not about:blank, and it
			// sets the global ready flag to whether the script ran.
			locationCheckCodeForJs = ";(function(){var notBlank=(location.href!=='about:blank');if(notBlank){" + jsBridge + "}" + readyName + "=notBlank})();";
		}

		private String getInjectJs() {
			return "javascript:" + locationCheckCodeForJs;
		}
		
		@TargetApi(Build.VERSION_CODES.KITKAT)
		private void injectAfter19() {
			// The script returns a string such as "true|3", which evaluateJavascript delivers
			// JSON-quoted. It goes to changeStatus with -1 to mark it as a script reply.
			oriWebView.evaluateJavascript(
					";(function(){" + locationCheckCodeForJs + " return " + readyName + "+'|" + pageIndex + "'})()",
					new ValueCallback<String>() {
						@Override
						public void onReceiveValue(String value) {
							changeStatus(-1, value);
						}
					}
			);
		}
		
		/**
		 * INJECTING is set first so further progress events cannot start another round, because
		 * changeStatus injects only from START. Any failure of the API 19 path falls back to the
		 * prompt form.
		 */
		private void injectWithCheck() {
			status = INJECTING;
			if (SDK_19_FLG) {
				try {
					injectAfter19();
				} catch (Throwable e) {
					LogUtil.e("TEST", e.getMessage());
					injectBefore19();
				}
			} else {
				injectBefore19();
			}
		}
		
		private void injectBefore19() {
			// Without a return channel, the script reports through prompt(), using "true|N" as the
			// message and the ready protocol as the default value. onJsPrompt routes this to
			// isBridgeMsg and then checkJsReturnValue.
			oriWebView.loadUrl(getInjectJs() + ";void(prompt(" + readyName + "+'|" + pageIndex + "','" + jsReadyProtocol + "'))");
		}
		
		// a progress value above -1 comes from page loading, -1 carries the script's return value
		private synchronized void changeStatus(int progressNum, String value) {
			// Once READY (5), later progress events and replies do nothing for the current page.
			// The method is synchronized because the script callback and progress events both
			// enter here.
			if (status <= FINISH) {
				if (progressNum > -1) {
					LogUtil.i("WZW", "changeStatus:" + progressNum + " status:" + status);
					if (status == START) {
						injectWithCheck();
					}
				} else {
					checkJsReturnValue(value);
				}
			}
		}
		
		private void checkJsReturnValue(String value) {
			LogUtil.i("WZW", "checkJsReturnValue:" + value + " status:" + status + " pageIndex:" + pageIndex);
			if (status >= INJECTING) {
				// Missing or malformed replies are treated as "false|0", which counts as a
				// failure.
				if (value == null || !value.contains("|")) {
					value = "false|0";
				}
				// Quotes are stripped first. For example, "\"true|3\"" becomes ["true","3"], which
				// is READY only if pageIndex is 3, while a reply of "true|2" from the previous
				// page is rejected.
				String[] result = value.replaceAll("\"", "").split("\\|");
				LogUtil.i("WZW", "return value res0:" + result[0] + " res1:" + result[1]);
				if ("true".equals(result[0]) && Integer.parseInt(result[1]) == pageIndex) {
					status = READY;
				} else {
					// After the page has finished, a failed check falls back to injecting the raw
					// script, which sets READY. Before that, a failed check simply tries again.
					if (status == FINISH) {
						lastInject();
					}
				}
				if (status != READY) {
					injectWithCheck();
				}
				LogUtil.i("WZW", "checkJsReturnValue end:" + status);
			}
		}
		
		/**
		 * Injects the bridge without the location check and without confirmation, then marks it
		 * READY.
		 */
		private void lastInject() {
			oriWebView.loadUrl("javascript:" + jsBridge);
			status = READY;
		}
		
		public void start(String url) {
			LogUtil.i("WZW","pagestart:" + url);
			status = START;
			pageIndex++;
			LogUtil.i("WZW","pagestart after pageIndex:" + pageIndex);
		}
		
		public void progress(int progressNum) {
			LogUtil.i("WZW","progress function:" + progressNum + "  status:" + status);
			// Progress is ignored until the first page start.
			if (status > INIT) {
				if (progressNum > limitNum) {
					changeStatus(progressNum, null);
				}
			}
		}
		
		public boolean isBridgeMsg(String defaultValue, String message) {
			boolean state = true;
			LogUtil.i("WZW","defaultValue:" + defaultValue + " isBridgeMsg:" +message);
			// "__bridge__" prompts carry bridge calls and readiness prompts carry injection
			// replies. Anything else returns false so the normal prompt handling runs.
			if ("__bridge__".equals(defaultValue)) {
				bridge.receive(hyView, message);
			} else if (jsReadyProtocol.equals(defaultValue)) {
				checkJsReturnValue(message);
			} else {
				state = false;
			}
			return state;
		}

		public void finish() {
			LogUtil.i("WZW", "pagefinish start:" + status);
			// A page that finishes before progress passed 39 gets the script at once. A page still
			// injecting is marked FINISH so the next failed check falls back to lastInject.
			if (status == START) {
				lastInject();
			} else if (status == INJECTING) {
				status = FINISH;
			}
			LogUtil.i("WZW","pagefinish end:" + status);
		}
	}
	
	private void updateOriginalUrl(String url) {
		// Only URLs starting with "http" or "file", which includes https, are recorded. A
		// javascript: or about:blank URL leaves the previous value and the view info unchanged.
		if (url != null && (url.startsWith("http") || url.startsWith("file"))) {
			originalUrl = url;
			
			getHyWebViewInfo().setUrl(originalUrl);
		}
	}
	
	// Builds
	// {"notchInfo":{"notch":…,"notchSize":{"width":…,"height":…}},"immersiveInfo":{"immersive":…,"immersiveOffset":…}}.
	// The notch size array must hold at least two entries.
	private String getDeviceInfo() {
		// 获取设备信息
        JSONObject deviceInfoJson = new JSONObject();
        JSONObject jsonObject = new JSONObject();
        if (DisplayUtils.hasNotchInScreen(context)) {
            jsonObject.put("notch", true);
        } else {
            jsonObject.put("notch", false);
        }

        int[] size = DisplayUtils.getNotchSize(context);
        JSONObject sizeObject = new JSONObject();
        sizeObject.put("width", size[0]);
        sizeObject.put("height", size[1]);
        jsonObject.put("notchSize", sizeObject);

        deviceInfoJson.put("notchInfo", jsonObject);

        JSONObject immersiveObject = new JSONObject();
        immersiveObject.put("immersive", DisplayUtils.isNeedImmersive(context));
        immersiveObject.put("immersiveOffset", DisplayUtils.getImmersiveOffset(context));
        deviceInfoJson.put("immersiveInfo", immersiveObject);
        return deviceInfoJson.toString();
	}
}
