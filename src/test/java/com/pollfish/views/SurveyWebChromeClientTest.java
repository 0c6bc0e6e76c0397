/*
 * Drives a SurveyWebChromeClient under Robolectric through three paths, checking each by what
 * reaches the views and callbacks it was given. Showing a custom view places it in the container
 * and reports fullscreen true; hiding it empties the container and reports false. A prompt whose
 * text starts with the registered prefix is read as JSON naming a method and its arguments, and
 * the client answers it through the JsPromptResult. A colour string sets the background of the
 * loading view.
 */
package com.pollfish.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SurveyWebChromeClientTest {

    public static class Target {
        @JavascriptInterface
        public String greet(String name) {
            return "hello " + name;
        }

        /** Public, but not exposed to pages. */
        public String farewell(String name) {
            return "bye " + name;
        }
    }

    @Test
    public void fullscreenVideoAndBridge() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        View loading = new View(activity);
        SurveyWebChromeClient chrome = new SurveyWebChromeClient(activity, container, loading, null);
        // Each fullscreen change is recorded in order, so one show and one hide must leave exactly
        // [true, false].
        final List<Boolean> modes = new ArrayList<>();
        chrome.setFullscreenListener(new SurveyWebChromeClient.FullscreenListener() {
            @Override
            public void onFullscreenChanged(boolean inFullscreen) {
                modes.add(inFullscreen);
            }
        });
        // Counts how often the client calls the custom view callback on hide; exactly one call is
        // expected.
        final List<String> hidden = new ArrayList<>();
        FrameLayout video = new FrameLayout(activity);
        chrome.onShowCustomView(video, new WebChromeClient.CustomViewCallback() {
            @Override
            public void onCustomViewHidden() {
                hidden.add("hidden");
            }
        });
        // The video view must become child 0 of the container passed to the constructor.
        assertSame(video, container.getChildAt(0));
        assertTrue(chrome.isFullscreen());
        chrome.onHideCustomView();
        assertEquals(0, container.getChildCount());
        assertFalse(chrome.isFullscreen());
        assertEquals(Arrays.asList(true, false), modes);
        assertEquals(1, hidden.size());

        chrome.setJavascriptBridge(new Target(), "bridge:", true);
        final List<String> answers = new ArrayList<>();
        // The receiver stores the string handed back each time the prompt result is confirmed, so
        // answers holds every reply in the order it was sent.
        JsPromptResult result = new JsPromptResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult r) {
                answers.add(((JsPromptResult) r).getStringResult());
            }
        });
        // After the prefix the text is JSON with "name" and "args"; greet("Asha") returns "hello
        // Asha", which comes back wrapped as {"result":"hello Asha"}, and true means the client
        // took the prompt.
        assertTrue(chrome.onJsPrompt(null, "http://localhost/", "bridge:{\"name\":\"greet\",\"args\":[\"Asha\"]}", "", result));
        assertEquals(Arrays.asList("{\"result\":\"hello Asha\"}"), answers);
        // Text without the prefix is left to default handling and adds no answer.
        assertFalse(chrome.onJsPrompt(null, "http://localhost/", "plain prompt", "", result));
        // only the target's @JavascriptInterface methods answer a page
        chrome.onJsPrompt(null, "http://localhost/", "bridge:{\"name\":\"farewell\",\"args\":[\"Asha\"]}", "", result);
        // The return value of the farewell prompt is not checked; only the absence of its reply
        // is.
        assertFalse(answers.contains("{\"result\":\"bye Asha\"}"));

        chrome.setBackgroundColor("#336699");
        // The colour string is parsed as Color.parseColor would parse it and set as a
        // ColorDrawable on the loading view.
        assertEquals(Color.parseColor("#336699"), ((ColorDrawable) loading.getBackground()).getColor());
    }
}
