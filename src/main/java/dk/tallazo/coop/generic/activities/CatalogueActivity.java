/*
 * Loads the page at CATALOGUE_URL in a JavaScript-enabled WebView and keeps followed links inside
 * it. A loading view shows a spinner while pages load and the error description when a load fails.
 * The client callbacks share the errorState flag: while it is set, page starts and finishes leave
 * the error text visible. The options menu either finishes the activity or opens the store list or
 * the recipes.
 */
package dk.tallazo.coop.generic.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import dk.tallazo.coop.generic.R;

/**
 * Activity showing the catalogue in a web view
 */

public class CatalogueActivity extends Activity {
	/**
	 * Static, and read only once in onCreate, so it has to be assigned before this activity
	 * starts.
	 */
	public static String CATALOGUE_URL;
	public static final String TAG = CatalogueActivity.class.getSimpleName();
	
	private WebView mWebView;
	protected View mLoadingView;
	protected boolean errorState;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.control_catalogue_view);
		errorState = false;
		// The clients are installed and mLoadingView is looked up before loadUrl, because the page
		// callbacks use both.
		initWebView();
		initLoadingScreen();
		mWebView.loadUrl(CATALOGUE_URL);
		FlurryAgent.logEvent(TAG, null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_neareststore_recipes, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;
		boolean handled = true;
		switch (item.getItemId()){
			// menu_main just finishes, returning to the previous screen; the other two items open
			// a new activity on top of this one.
			case R.id.menu_main:
				 finish();
			break;
			case R.id.menu_neareststore:
				i = new Intent(this, ButikListActivity.class);
				startActivity(i);
			break;
			case R.id.menu_recipes:
				i = new Intent(this, MainRecipesListActivity.class);
				startActivity(i);
			break;
			default:
				handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
	
	private void initLoadingScreen() {
		mLoadingView = findViewById(R.id.catalogue_loading);
	}
	
	private void initWebView() {
		mWebView = (WebView) findViewById(R.id.catalogue_webview);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.setWebViewClient(new WebViewClientExtension());
		mWebView.setWebChromeClient(new WebChromeClientExtension());
		errorState = false;
	}
	
	protected final class WebChromeClientExtension extends WebChromeClient { 
	}

	protected final class WebViewClientExtension extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every link opens inside this WebView instead of handing off to another app. A new link
			// clears an earlier load error.
			errorState = false;
			view.loadUrl(url);
			return true;
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			Log.e(TAG, String.format("onReceivedError: failingUrl = %s, errorCode = %d, description = %s", failingUrl, errorCode, description));
			mLoadingView.setVisibility(View.VISIBLE);
			((TextView)mLoadingView.findViewById(R.id.loading_text)).setText(description);
			mLoadingView.findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);
			// Once set, this stays true until the next link is followed, so the error text and the
			// loading view stay visible until then.
			errorState = true;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// In the error state only the visibility is set, so the error description and the
			// hidden spinner stay as onReceivedError left them.
			if (!errorState) {
				((TextView)mLoadingView.findViewById(R.id.loading_text)).setText(R.string.catalogue_loading_text);
				mLoadingView.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
			}
			mLoadingView.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// A finished page hides the loading view, unless an error was reported first.
			if (!errorState) {
				mLoadingView.setVisibility(View.INVISIBLE);
			}
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}
	}
}
