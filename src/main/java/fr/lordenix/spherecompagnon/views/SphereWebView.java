/*
 * Defines a WebView subclass that only passes its context to WebView.
 */
package fr.lordenix.spherecompagnon.views;

import android.content.Context;
import android.webkit.WebView;

public class SphereWebView extends WebView {
    public SphereWebView(Context context) {
        super(context);
    }
}
