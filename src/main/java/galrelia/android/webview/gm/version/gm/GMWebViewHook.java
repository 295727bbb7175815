/*
 * Receives calls from injected scripts through WebView's JavaScript bridge and passes them to a
 * GMWebViewHookListener once the caller's key matches. setUniqueKey must run before any script
 * calls in, because every bridge method compares against this.uniqueKey. GMWebView.setJsAssets
 * sets the key before it adds the interface.
 */
package galrelia.android.webview.gm.version.gm;

import android.util.Log;
import android.webkit.JavascriptInterface;

public class GMWebViewHook {

	private static final String TAG = GMWebViewHook.class.getName();


	public GMWebViewHook(GMWebViewHookListener hookListener) {
		super();

		this.hookListener = hookListener;
	}


	/**
	 * Methods are reached only after a key match. A null listener passed to the constructor makes
	 * accepted calls do nothing.
	 */
	public interface GMWebViewHookListener {
		void onLog(String message);


		void onDownload(String srcUrl, String content, boolean isStory, String cover);


		void onShow(String srcUrl, String content, String cover);


		void onLogout();


		void onLogin(String name, String avatar);


		void onPageFinished(String url);
	}

	private GMWebViewHookListener hookListener;

	/**
	 * Set from GMWebViewClient.getUniqueKey; only calls whose second argument equals it reach the
	 * listener.
	 */
	private String uniqueKey;


	public void setUniqueKey(String uniqueKey) {
		this.uniqueKey = uniqueKey;
	}


	/**
	 * Called from Java by GMWebViewClient.onPageFinished rather than from JavaScript, so it has no
	 * key check.
	 */
	public void onPageFinished(String url) {
		if (null != hookListener) {
			hookListener.onPageFinished(url);
		}
	}


	/**
	 * WebView calls annotated methods on its own bridge thread rather than the UI thread, so
	 * listener callbacks run there too. A wrong key here is dropped without logging, unlike in the
	 * other bridge methods.
	 */
	@JavascriptInterface
	public void log(final String filename, final String uniqueKey, final String message) {
		if (!this.uniqueKey.equals(uniqueKey)) {
			// this is a script without the correct key, drop the call
			return;
		}

		if (null != hookListener) {
			hookListener.onLog(message);
		}
	}


	@JavascriptInterface
	public void download(final String filename, final String uniqueKey, final String srcUrl, final String content, final boolean isStory,
			final String cover) {
		if (!this.uniqueKey.equals(uniqueKey)) {
			Log.e(TAG, "Call to \"download\" did not supply correct uniqueKey");

			return;
		}

		if (null != hookListener) {
			hookListener.onDownload(srcUrl, content, isStory, cover);
		}
	}


	@JavascriptInterface
	public void show(final String filename, final String uniqueKey, final String srcUrl, final String content, final String cover) {
		if (!this.uniqueKey.equals(uniqueKey)) {
			Log.e(TAG, "Call to \"show\" did not supply correct uniqueKey");

			return;
		}

		if (null != hookListener) {
			hookListener.onShow(srcUrl, content, cover);
		}
	}


	@JavascriptInterface
	public void logout(final String filename, final String uniqueKey) {
		if (!this.uniqueKey.equals(uniqueKey)) {
			Log.e(TAG, "Call to \"logout\" did not supply correct uniqueKey");

			return;
		}

		if (null != hookListener) {
			hookListener.onLogout();
		}
	}


	@JavascriptInterface
	public void login(final String filename, final String uniqueKey, final String name, final String avatar) {
		if (!this.uniqueKey.equals(uniqueKey)) {
			Log.e(TAG, "Call to \"login\" did not supply correct uniqueKey");

			return;
		}

		if (null != hookListener) {
			hookListener.onLogin(name, avatar);
		}
	}
}
