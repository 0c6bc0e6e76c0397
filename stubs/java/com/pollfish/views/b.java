/*
 * Stand-in for the Pollfish SDK's survey WebView, the view that com.pollfish.views.c serves as
 * chrome client: the two WebView calls that c makes on it.
 */
package com.pollfish.views;

import android.webkit.WebSettings;

public interface b {

    void loadUrl(String url);

    WebSettings getSettings();
}
