package fr.lordenix.spherecompagnon.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import fr.lordenix.spherecompagnon.MainActivity;
import fr.lordenix.spherecompagnon.views.SphereWebView;

/**
 * This Activity contains and manage the webview where the user interface is loaded.
 *
 * <p>
 * When the WebViewActivity is called the intent needs the INTENT_SRV_URI to open the page.
 *   The WebViewActivity is using a SphereWebView.
 * </p>
 */

public class WebViewActivity extends AppCompatActivity
{
	/** Tag used in the logged output */
	private static final String TAG = "WebViewActivity";

	/** WebView in which the page is loaded */
	private WebView mWebView;

	/** Current URI where the WebView was pointing at */
	public String currentURI;
	/** URI of the server */
	public String serverURI;

	/** Intent string containing the URI that the WebView mus open */
	public static final String INTENT_STR_URI = "STR URI";

	/** Intent string containing the URI of the server */
	public static final String INTENT_SRV_URI = "SRV URI";


	@Override
	protected void onResume() {
		super.onResume();
	}


	/**
	 * setwebviewImpl is used to create Webview , configure it and start loading the server URI.
	 *
	 */

	@SuppressLint("ClickableViewAccessibility")
	protected void setWebviewImpl() {


		// Created only once, so calling this again reuses the existing WebView and only
		// reconfigures it and reloads.
		if (mWebView==null){
			mWebView = new SphereWebView(this);
		}

		currentURI = getIntent().getStringExtra(INTENT_STR_URI);
		serverURI = getIntent().getStringExtra(INTENT_SRV_URI);

		// Setting any client keeps navigation inside this WebView instead of handing links to an
		// external browser.
		mWebView.setWebViewClient(new SphereWebViewClient(this,currentURI));
		mWebView.setWebChromeClient(new SphereWebChromeClient());
		WebView.setWebContentsDebuggingEnabled( false );
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled( true );
		// Mixed content is handled in compatibility mode and file access is disabled; JavaScript
		// is required by the loaded pages.
		webSettings.setAllowFileAccess( false );
		webSettings.setMixedContentMode( WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE );

		// The WebView is the whole content view, so no layout resource is involved.
		setContentView( mWebView );

		mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		mWebView.loadUrl("http://localhost:5000/list");
		mWebView.clearHistory();
		// Passing true also clears the cache files on disk, not only the in-memory cache.
		mWebView.clearCache(true);
		mWebView.loadUrl(serverURI);

	}


	/**
	 * onCreate method
	 *
	 * <p>
	 *   Prepare the WebViewActivity and call setWebviewImpl unless the native browser is used
	 * </p>
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		final View decor = getWindow().getDecorView(); // Get the current decor of this window
		// Hide the status bar and bottom navigation in immersive mode to enjoy the whole screen
		final int newUIOptions =
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
						View.SYSTEM_UI_FLAG_FULLSCREEN |
						View.SYSTEM_UI_FLAG_IMMERSIVE;

		decor.setSystemUiVisibility(newUIOptions);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// create , conf the mWebview and load the server URI
		if (! MainActivity.nativewebbrowser)
			setWebviewImpl();

		// Back always closes the activity instead of navigating back through the WebView history.
		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			int backCounter = 0;
			@Override
			public void handleOnBackPressed() {
				// Handle the back button event
				finish();
				backCounter++;
			}
		});


	}

	@Override
	protected void onDestroy() {
		// Null when the native browser path skipped WebView creation.
		if (mWebView!=null) {
			mWebView.destroy();
		}

		super.onDestroy();
	}

	/**
	 * Adds no overrides, so page loading follows the default WebViewClient behaviour; the stored
	 * context and URI are not read here.
	 */
	private class SphereWebViewClient extends WebViewClient
	{
		WebViewActivity mContext;
		String mCurrentUri;

		public SphereWebViewClient( WebViewActivity context, String currentUri )
		{
			super();
			mContext = context;
			mCurrentUri = currentUri;
		}
	}


	private class SphereWebChromeClient extends WebChromeClient
    {
        /**
         * Returning true marks the message as handled, so nothing is logged for it.
         */
        @Override
        public boolean onConsoleMessage( ConsoleMessage msg )
        {
			// Only warnings and errors get the default handling; lower levels are swallowed
			if( msg.messageLevel() == ConsoleMessage.MessageLevel.WARNING
					|| msg.messageLevel() == ConsoleMessage.MessageLevel.ERROR )
				return super.onConsoleMessage( msg );
			else
				return true;
        }
    }
}
