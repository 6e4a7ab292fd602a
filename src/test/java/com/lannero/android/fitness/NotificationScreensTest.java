/*
 * Checks the four notification screens, each a Robolectric-built activity that holds a WebView
 * inside a layout. A table row gives the activity, a page name appended to the shared base URL,
 * whether the layout stays hidden until the page finishes, and whether a banner opens the page in
 * a browser. For each row the test finds views by type and calls onPageFinished itself where
 * needed. It then clicks the close image and expects the activity to finish.
 */
package com.lannero.android.fitness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationScreensTest {
    /**
     * Base URL that each row's page name is appended to.
     */
    private static final String PAGES = "https://www.gym-partner.example/immersivefitness/beacons/";

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void screensLoadTheirPageShowItWhenLoadedAndClose() {
        // Columns: activity class, page name, hidden-until-loaded flag, banner flag. The thank-you
        // row is false in the third column, so its layout must be visible at once.
        Object[][] screens = {
                {NotificationBeacon1ReceiverActivity.class, "accueil.html", true, false},
                {NotificationBeacon5ReceiverActivity.class, "shop.html", true, true},
                {NotificationBeacon7ReceiverActivity.class, "thankyou.html", false, false},
                {NotificationNextDayActivity.class, "pf.html", true, true}};
        for (Object[] screen : screens) {
            Activity activity = Robolectric.setupActivity(((Class<?>) screen[0]).asSubclass(Activity.class));
            View content = activity.findViewById(android.R.id.content);
            WebView page = find(content, WebView.class);
            String url = PAGES + screen[1];
            assertEquals(url, shadowOf(page).getLastLoadedUrl());
            // The WebView's direct parent is the layout whose visibility is checked.
            View pageLayout = (View) page.getParent();
            if ((Boolean) screen[2]) {
                assertEquals(View.GONE, pageLayout.getVisibility());
                // The shadow WebView loads nothing, so the page-finished callback is called by
                // hand to make the layout visible.
                shadowOf(page).getWebViewClient().onPageFinished(page, url);
            }
            assertEquals(View.VISIBLE, pageLayout.getVisibility());

            if ((Boolean) screen[3]) {
                // find returns the first TextView in depth-first order, so the banner must come
                // before any other TextView in the layout.
                TextView banner = find(pageLayout, TextView.class);
                assertEquals("Profitez de l'offre", banner.getText().toString());
                banner.performClick();
                // The banner click is expected to start an ACTION_VIEW intent whose data is the
                // same page URL.
                Intent browser = shadowOf(activity).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, browser.getAction());
                assertEquals(url, browser.getDataString());
            }

            ImageView close = find(content, ImageView.class);
            // The close image must carry a BitmapDrawable with a bitmap; any other drawable fails
            // the cast.
            assertNotNull(((android.graphics.drawable.BitmapDrawable) close.getDrawable()).getBitmap());
            close.performClick();
            assertTrue(activity.isFinishing());
        }
    }
}
