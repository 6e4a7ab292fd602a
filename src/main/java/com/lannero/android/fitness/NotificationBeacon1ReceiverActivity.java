/*
 * Shows a full-screen web page in a WebView with a small close image overlaid at the top right.
 * onCreate starts the page load and then calls init, which builds a FrameLayout holding the web
 * container first and the close row second, so the close row draws on top. The web container stays
 * hidden until the WebViewClient reports that the page has finished loading. Tapping the close
 * image finishes the activity; if the image can't be loaded, no close image is created.
 */
package com.lannero.android.fitness;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import java.io.IOException;
import java.io.InputStream;

public class NotificationBeacon1ReceiverActivity extends Activity {

	private WebView mWebView;
	private ImageView mCloseButton;
	private FrameLayout mContentView;
	private LinearLayout webLayout;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Stretches the window to fill the screen in both directions, so the activity covers the
		// display even if its theme would size it to its content.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT); 

		mWebView = new WebView(this);
		// Clearing the cache, disk files included, makes each visit fetch the page again rather
		// than reuse a stored copy.
		mWebView.clearCache(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl("https://www.gym-partner.example/immersivefitness/beacons/accueil.html");

		// init must run after mWebView exists, because it adds the WebView to the layout and
		// attaches the client that reveals it.
		init();
	}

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

		webLayout = new LinearLayout(this);
		FrameLayout.LayoutParams wParam = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		webLayout.setLayoutParams(wParam);
		webLayout.setOrientation(LinearLayout.VERTICAL);
		webLayout.setGravity(Gravity.CENTER);
		webLayout.setVisibility(View.GONE);

		mContentView.addView(webLayout);

		// The image is read from the classpath through the class loader, not from Android
		// resources. A null stream means no close button is made, and the listener setup further
		// down is skipped.
		InputStream is = getClass().getClassLoader().getResourceAsStream("com/lannero/android/pub/cross.png");		
		if(is != null) {
			Bitmap bmp = BitmapFactory.decodeStream(is);	
			try { is.close(); } catch (IOException e) { e.printStackTrace(); }

			DisplayMetrics metrics = getResources().getDisplayMetrics();
			int screenWidth = metrics.widthPixels;
			int screenHeight = metrics.heightPixels;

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

		webLayout.addView(mWebView);


		// closeLayout is added after webLayout, so FrameLayout draws it above the web content.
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
	 * Scales dp by densityDpi / 160, the baseline density. At 480 dpi the factor is 3, so 20 dp
	 * becomes 60 px. At 240 dpi, 25 dp gives 37.5, which the callers' int casts truncate to 37.
	 */
	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}
}
