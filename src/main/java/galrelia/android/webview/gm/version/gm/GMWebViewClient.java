/*
 * Injects each listed asset script into a WebView page, prefixed with GM_ helper functions that
 * forward calls to the Java object registered under jsBridgeName. onPageStarted and onPageFinished
 * both call runScript, so every readable, non-empty asset runs once when the page starts and again
 * when it finishes. After that second run, onPageFinished also notifies the hook. Every forwarded
 * call carries the asset name and a random key held by this client, which GMWebViewHook compares
 * against the key it was given.
 */
package galrelia.android.webview.gm.version.gm;

import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;

import galrelia.android.webview.gm.version.utilities.AppUtils;

public class GMWebViewClient extends WebViewClient {

	/**
	 * Gets the page's window object through an inline onclick handler and exposes it as
	 * unsafeWindow and window.wrappedJSObject before the asset code runs.
	 */
	private static final String JSUNSAFEWINDOW = "unsafeWindow = (function() { var el = document.createElement('p'); el.setAttribute('onclick', 'return window;'); return el.onclick(); }()); window.wrappedJSObject = unsafeWindow;\n";

	private static final String JSCONTAINERSTART = "(function() {\n";

	private static final String JSCONTAINEREND = "\n" + "})()";

	private static final String JSMISSINGFUNCTION = "function() { GM_log(\"Called function not yet implemented\"); };\n";

	int PAGE_STARTED = 0x1;

	int PAGE_FINISHED = 0x2;

	private final List<String> jsAssets;

	private final String jsBridgeName;

	/**
	 * Random UUID made once per client. Every injected call passes it as its second argument, and
	 * GMWebView copies it into the hook so that calls with another key are dropped.
	 */
	private final String uniqueKey;

	private GMWebViewHook hook;


	private static final String generateUniqueKey() {
		return UUID.randomUUID().toString();
	}


	public GMWebViewClient(final List<String> jsAssets, final String jsBridgeName, GMWebViewHook hook) {
		super();

		this.jsAssets = jsAssets;
		this.uniqueKey = GMWebViewClient.generateUniqueKey();
		this.jsBridgeName = jsBridgeName;
		this.hook = hook;
	}


	public String getUniqueKey() {
		return uniqueKey;
	}


	/**
	 * Inject javascript source files into WebView
	 * 
	 * @param view
	 *            WebView
	 * @param state
	 *            int
	 */
	protected void runScript(final WebView view, final int state) {
		for (String jsAsset : jsAssets) {
			String js = null;

			// Read the file
			try (InputStream is = AppUtils.mainActivity.getAssets().open(jsAsset)) {

				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

				byte[] buf = new byte[1024];

				int count;

				while ((count = is.read(buf)) != -1) {
					byteStream.write(buf, 0, count);
				}

				// Decodes the bytes with the platform default charset.
				js = byteStream.toString();
			} catch (Exception e) {
				e.printStackTrace();

				continue;
			}

			if (js == null || js.length() == 0) {
				continue;
			}

			// Replace doublequotes in the filenames with escaped doublequotes
			String jsAssetEscaped = jsAsset.replace("\"", "\\\"");

			// Params for each user script
			final String scriptParams = "\"" + jsAssetEscaped + "\", \"" + uniqueKey + "\"";

			// Prepare JS source
			StringBuilder javascript = new StringBuilder();
			javascript.append(GMWebViewClient.JSUNSAFEWINDOW);
			javascript.append("var GM_log = function(message) { " + jsBridgeName + ".log(" + scriptParams + ", message); };\n");
			javascript.append("var GM_download = function(srcUrl, content, isStory, cover) { "
					+ jsBridgeName + ".download(" + scriptParams + ", srcUrl, content, isStory, cover); };\n");
			javascript.append("var GM_show = function(srcUrl, content, cover) { "
					+ jsBridgeName + ".show(" + scriptParams + ", srcUrl, content, cover); };\n");
			javascript.append("var GM_login = function(name, avatar) { "
					+ jsBridgeName + ".login(" + scriptParams + ", name, avatar); };\n");
			javascript.append("var GM_logout = function() { "
					+ jsBridgeName + ".logout(" + scriptParams + "); };\n");
			javascript.append(js);

			// Add container
			javascript.insert(0, GMWebViewClient.JSCONTAINERSTART);
			javascript.append(GMWebViewClient.JSCONTAINEREND);

			// Run the script
			view.evaluateJavascript(javascript.toString(), null);
		}
	}


	@Override
	public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
		runScript(view, PAGE_STARTED);
	}


	@Override
	public void onPageFinished(final WebView view, final String url) {
		runScript(view, PAGE_FINISHED);

		if (this.hook != null) {
			this.hook.onPageFinished(url);
		}
	}


	@Override
	public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
		super.onReceivedError(view, request, error);
	}
}
