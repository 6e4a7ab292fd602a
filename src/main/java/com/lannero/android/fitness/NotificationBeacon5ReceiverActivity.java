/*
 * Shows a web page inside a vertical scroll view, with a tappable banner below it and a close
 * image overlaid at the top right. onCreate starts the page load, then init nests the views:
 * content FrameLayout, then ScrollView, then webLayout holding the WebView followed by the banner.
 * The close row is added last so it draws on top. webLayout stays hidden until the page finishes
 * loading. Tapping the banner asks the system to open the same page in an outside viewer, and
 * tapping the close image finishes the activity.
 */
package com.lannero.android.fitness;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

public class NotificationBeacon5ReceiverActivity extends Activity {

	private WebView mWebView;
	private ImageView mCloseButton;
	private FrameLayout mContentView;
	private TextView mBannerText;
	private LinearLayout webLayout;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Makes the window fill the screen in both directions, whatever size the theme would give
		// it.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT); 

		mWebView = new WebView(this);
		// Clears the cache, disk files included, so the page is fetched again on each visit.
		mWebView.clearCache(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl("https://www.gym-partner.example/immersivefitness/beacons/shop.html");

		init();
	}

	@SuppressLint("NewApi") 
	private void init() {
		mContentView = new FrameLayout(this);
		FrameLayout.LayoutParams lParam = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mContentView.setLayoutParams(lParam);

		LinearLayout closeLayout = new LinearLayout(this);
		FrameLayout.LayoutParams cParam = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		closeLayout.setLayoutParams(cParam);
		closeLayout.setOrientation(LinearLayout.VERTICAL);
		closeLayout.setPadding(0, (int)convertDpToPixel(20, this), (int)convertDpToPixel(20, this), 0);
		closeLayout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

		ScrollView sView = new ScrollView(this);
		FrameLayout.LayoutParams sParam = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		sView.setLayoutParams(sParam);
		// Hides the vertical scroll bar; the inside-overlay style keeps any bar from taking layout
		// width.
		sView.setVerticalScrollBarEnabled(false);
		sView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		webLayout = new LinearLayout(this);
		FrameLayout.LayoutParams wParam = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		webLayout.setLayoutParams(wParam);
		webLayout.setOrientation(LinearLayout.VERTICAL);
		webLayout.setGravity(Gravity.CENTER);
		// Kept gone so neither the WebView nor the banner shows before onPageFinished reveals them
		// together.
		webLayout.setVisibility(View.GONE);

		mBannerText = new TextView(this);
		FrameLayout.LayoutParams tParam = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);	       	    
		mBannerText.setLayoutParams(tParam);
		// The text comes from a NotificationUtils constant. setTextSize(22) is in sp, while the 20
		// padding below is raw pixels and does not scale with density.
		mBannerText.setText(NotificationUtils.REDIRECT_BANNER_TEXT);
		mBannerText.setGravity(Gravity.CENTER);
		mBannerText.setTextColor(Color.BLACK);
		mBannerText.setBackgroundColor(Color.WHITE);
		mBannerText.setTextSize(22);
		mBannerText.setPadding(0, 20, 0, 20);

		// Read from the classpath; a null stream leaves mCloseButton null, so no close image
		// appears and no close listener is attached.
		InputStream is = getClass().getClassLoader().getResourceAsStream("com/lannero/android/pub/cross.png");		
		if(is != null) {
			Bitmap bmp = BitmapFactory.decodeStream(is);	
			try { is.close(); } catch (IOException e) { e.printStackTrace(); }

			DisplayMetrics metrics = getResources().getDisplayMetrics();
			int screenWidth = metrics.widthPixels;
			int screenHeight = metrics.heightPixels;

			// Portrait and landscape both build the same 25 × 25 dp image view.
			if(screenHeight > screenWidth) {
				RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams((int)convertDpToPixel(25, this), (int)convertDpToPixel(25, this));	
				mCloseButton = new ImageView(this);
				mCloseButton.setImageBitmap(bmp);
				mCloseButton.setLayoutParams(closeParams);
				closeLayout.addView(mCloseButton);
			}
			else {
				RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams((int)convertDpToPixel(25, this), (int)convertDpToPixel(25, this));	
				mCloseButton = new ImageView(this);
				mCloseButton.setImageBitmap(bmp);
				mCloseButton.setLayoutParams(closeParams);
				closeLayout.addView(mCloseButton);
			}
		} 
		// Add order sets drawing order: the scroll view goes in first and closeLayout later, so
		// the close image sits above the scrolling content.
		mContentView.addView(sView);

		sView.addView(webLayout);

		webLayout.addView(mWebView);
		// Added after the WebView, so in the vertical LinearLayout the banner sits below the page.
		webLayout.addView(mBannerText);


		mContentView.addView(closeLayout);

		setContentView(mContentView, lParam);


		mWebView.setWebViewClient(new WebViewClient()
		{
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				webLayout.setVisibility(View.VISIBLE);
			}
		});

		mBannerText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// An ACTION_VIEW intent with an https Uri lets the system choose an app to show
				// the page. If no app can handle it, startActivity throws
				// ActivityNotFoundException.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.gym-partner.example/immersivefitness/beacons/shop.html"));
				startActivity(browserIntent);

			}
		});

		if(mCloseButton != null) {
			mCloseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	/**
	 * Multiplies dp by densityDpi / 160. At 480 dpi, 20 dp gives 60 px and 25 dp gives 75 px.
	 */
	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}
}
