package galrelia.android.webview.gm.version.gm;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.List;

/**
 * A WebView which allows you to use userscripts that can interact with native
 * app code.
 */
public class GMWebView extends WebView {
	final static String JSBRIDGENAME = "GMWebView";

	private GMWebViewClient webViewClient;


	/**
	 * Constructor
	 *
	 * @param context
	 *            Context
	 */
	public GMWebView(Context context) {
		super(context);

		this.init();
	}


	/**
	 * Constructor
	 *
	 * @param context
	 *            Context
	 * @param attrs
	 *            AttributeSet
	 */
	public GMWebView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.init();
	}


	/**
	 * Constructor
	 *
	 * @param context
	 *            Context
	 * @param attrs
	 *            AttributeSet
	 * @param defStyleAttr
	 *            int
	 */
	public GMWebView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		this.init();
	}


	private void init() {
		CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);

		// pages can be inspected remotely only in a debuggable build
		this.setWebContentsDebuggingEnabled((getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

		WebSettings webSettings = this.getSettings();
		webSettings.setJavaScriptEnabled(true);
	}


	/**
	 * @param jsAssets
	 *            List
	 * @param hook
	 *            GMWebViewHook
	 */
	public void setJsAssets(final List<String> jsAssets, final GMWebViewHook hook) {
		this.webViewClient = new GMWebViewClient(jsAssets, JSBRIDGENAME, hook);

		hook.setUniqueKey(this.webViewClient.getUniqueKey());

		this.setWebViewClient(this.webViewClient);

		this.addJavascriptInterface(hook, GMWebView.JSBRIDGENAME);
	}
}
