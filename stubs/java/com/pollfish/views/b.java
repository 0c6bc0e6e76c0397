/*
 * Stand-in for the Pollfish SDK's survey WebView, the view that com.pollfish.views.c serves as
 * chrome client. It is a plain WebView.
 */
package com.pollfish.views;

import android.content.Context;
import android.webkit.WebView;

public class b extends WebView {

    public b(Context context) {
        super(context);
    }
}
