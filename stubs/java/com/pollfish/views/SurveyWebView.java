/*
 * Stand-in for the Pollfish SDK's survey WebView, the view that com.pollfish.views.SurveyWebChromeClient
 * serves as chrome client: the two WebView calls that SurveyWebChromeClient makes on it.
 */
package com.pollfish.views;

import android.webkit.WebSettings;

public interface SurveyWebView {

    void loadUrl(String url);

    WebSettings getSettings();
}
