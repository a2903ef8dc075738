package com.rennovik.android.wepayyou;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.rennovik.android.wepayyou.utilities.APIRequestHandler;
import com.rennovik.android.wepayyou.utilities.WizardDbAdapter;

import java.util.HashMap;

/**
 * Full screen advert displayed before the user is redialled to the overlaid
 * number.  The advert is loaded from the URL passed by the calling activity.
 * Tapping a link starting with "sc" dials the number found after the last
 * forward slash of the link (or the original number if that part is
 * "continue"); tapping a "mailto:" link opens an email chooser.
 */
public class AdActivity extends Activity {

	// WebView into which the HTML advert is downloaded
	WebView m_adWebView;

	// We need some of the data sent from the calling activity
	String strOriginalOverlay, strOriginalNumber;
	APIRequestHandler m_arh;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Show the advert within the stub view
		setContentView(R.layout.activity_advert);
		super.onCreate(savedInstanceState);
		
		// We need to collect the calling activity data
		Intent intent = getIntent();
		strOriginalOverlay = intent.getExtras().getString("overlaidNumber");
		strOriginalNumber = intent.getExtras().getString("originalNumber");
		String adURL = intent.getExtras().getString("adURL");
		
		// Start the ad
		setupWebView(adURL);
				
		// Handle the continue button
		Button btnContinue = (Button) findViewById(R.id.btnContinue);
		btnContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WizardDbAdapter mDbHelper = new WizardDbAdapter(m_adWebView.getContext());
				mDbHelper.open();
				boolean isLoggedIn = mDbHelper.isUserLoggedIn();
				HashMap<String, String> userData = null;
				if(isLoggedIn){
					userData = mDbHelper.userDataFetchAll();
				}
				
				mDbHelper.close();
				
				m_arh.dialNumber(strOriginalNumber, userData, false);
			}
			
		});

		m_arh = new APIRequestHandler(this, mAPIReponseHandler);

		
	} // End onCreate();
	
	/**
	 * Find the WebView and attach the WebViewClient so that the HTML can be 
     * downloaded from the URL provided by the calling activity.  A listener will 
     * ensure that when the hotspot is tapped the phone will dial
	 * 
	 * @param strURL String URL location of the ad
	 */
	private void setupWebView(String strURL) {
		// Find the WebView and attach a new WebView Client
		m_adWebView = (WebView) findViewById(R.id.ad_web_view);
		m_adWebView.setWebViewClient(new AdWebViewClient());

		m_adWebView.getSettings().setLoadWithOverviewMode(true);
		m_adWebView.getSettings().setUseWideViewPort(true);
		
		m_adWebView.loadUrl(strURL);

	} // End setupWebView()

	/**
	 * We need to use a custom WebViewClient so that we can intercept the user action
	 * to dial the correct number when they tap the hotspot.
	 */
	private class AdWebViewClient extends WebViewClient {
		/**
		 * Override the shouldOverrideUrlLoading method so that we can handle
		 * mailto links and force the phone to dial the correct number based on
		 * which hotspot the user has tapped.
		 * 
		 * @param view WebView
		 * @param url String loading URL location
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean handled = false;

			//check for protocol in the URL
			
			if (url.startsWith("mailto:")) {
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "I'd like to know more");
				startActivity(Intent.createChooser(emailIntent, "Send email..."));
				
				handled = true;
			} else if (url.startsWith("sc")) {
				// Pull out the new number
				String[] arrImageMapURL = url.split("/");
				String strNumber = arrImageMapURL[arrImageMapURL.length-1];
				
				// Check if they want the original number
				// strNumber could be continue, in which case they fall through
				// to the original number
				if (strNumber.equals("continue")) {
					strNumber = strOriginalNumber;
				} // End if
				
				// Just dial the number based on the URL
				WizardDbAdapter mDbHelper = new WizardDbAdapter(m_adWebView.getContext());
				mDbHelper.open();
				boolean isLoggedIn = mDbHelper.isUserLoggedIn();
				HashMap<String, String> userData = null;
				if(isLoggedIn){
					userData = mDbHelper.userDataFetchAll();
				}
				
				mDbHelper.close();
				
				m_arh.dialNumber(strNumber, userData, false);
				
				handled = true;
			} // End if;

			return handled;
		} // End shouldOverrideUrlLoading()
	} // End AdWebViewClient()
	
	/**
	 * Dial the overlaid number returned by the server and close the advert
	 * 
	 * @param strOverlaidNumber number to dial
	 */
	private void dialOverlaidNumber(String strOverlaidNumber) {
		Intent dialIntent = new Intent(Intent.ACTION_CALL, Uri
				.parse("tel:" + strOverlaidNumber));
		startActivity(dialIntent);
		
		finish();
	} // End dialOverlaidNumber()
	
	@SuppressLint("HandlerLeak")
	private final Handler mAPIReponseHandler = new Handler() {
    	@Override
        public void handleMessage(Message inputMessage) {
            String strResponse = (String) inputMessage.obj;
            switch (inputMessage.what) {
                case APIRequestHandler.RESPONSE_OVERLAY:
                	// Regular request, so dial the response provided by the server
                	dialOverlaidNumber(strResponse);
                    break;
                default:
                    break;
            }
        }
    }; // end mAPIReponseHandler
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

} // End AdActivity
