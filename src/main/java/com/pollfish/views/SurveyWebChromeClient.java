package com.pollfish.views;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyWebChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
	/*
     * Container for the fullscreen video content
     */
    private FrameLayout customViewContainer;
    private CustomViewCallback customViewCallback;
    
    /*
     * Our reference to the HTML5 video player element
     */
    private VideoView videoView;

    /*
     * Orientation requested by the activity before going fullscreen; -2 when none was captured
     */
    private int originalOrientation = -2;
    private WeakReference activityRef;

    /* Target object of the javascript prompt bridge */
    private Object bridgeTarget;
    private boolean bridgeEnabled = false;
    private String bridgePrefix;
    
    /*
     * Flag indicating whether or not we're in fullscreen mode.
     */
    private boolean fullscreen;
    
    /*
     * Reference to the WebView containing the HTML5 media content
     */
    private SurveyWebView webView;
    
    private FullscreenListener fullscreenListener;

    /*
     * The container the fullscreen view is added to and removed from.
     */
    private ViewGroup contentContainer;

    private View loadingView;

    /*
     * Background color for the fullscreen view; null when none was set
     */
    private Integer backgroundColor;
	
	public SurveyWebChromeClient() {
		
	}

    public SurveyWebChromeClient(final Activity activity, ViewGroup cContentContainer, View cLoadingView, SurveyWebView cWebView) {
        contentContainer = cContentContainer;
        loadingView = cLoadingView;
        webView = cWebView;

        //initiates state to non-fullscreen
        fullscreen = false;

        activityRef = new WeakReference(activity);

        if (activity != null) {
            originalOrientation = activity.getRequestedOrientation();
        }
    }
	
	/**
	 * Sets the listener notified when fullscreen mode is entered or left.
	 * @param _fsListener
	 */
	public void setFullscreenListener(FullscreenListener _fsListener){
		fullscreenListener = _fsListener;
	}

    /**
     * Attach a javascript bridge to the webchromeclient that will handle window.prompt() requests.
     * Only the target's methods annotated with @JavascriptInterface can be called.
     * @param target
     */
    public void setJavascriptBridge(Object target, String prefix, boolean enabled) {
        bridgeTarget = target;
        bridgePrefix = prefix;
        bridgeEnabled = enabled;
    }

    public void setBackgroundColor(String hexColorValue) {
        if (loadingView != null) {
            try {
                backgroundColor = Color.parseColor(hexColorValue);
                loadingView.setBackgroundColor(Color.parseColor(hexColorValue));
            } catch( IllegalArgumentException iae ) {
                //define "invalid color" as Color.WHITE.
                loadingView.setBackgroundColor(Color.WHITE);
            } catch( Exception e ) {
                loadingView.setBackgroundColor(Color.WHITE);
            }
        }
    }
	
	/**
	 * Returns whether the chrome client is in custom view mode or not
	 * @return
	 */
	public boolean isFullscreen(){
		return fullscreen;
	}

    public Activity getActivity() {
        if (activityRef != null) {
            return (Activity) activityRef.get();
        }

        return null;
    }

    public boolean exitFullscreen() {
        if (fullscreen) {
            this.onHideCustomView();
            return true;
        }
        return false;
    }
	
	@Override
	public View getVideoLoadingProgressView(){
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);

            if (webView != null) {
                webView.loadUrl("javascript:Pollfish.mobile.interface.playVideo();");
            }

            return loadingView;
        } else {
            return super.getVideoLoadingProgressView();
        }
	}
	
	@Override
	public void onCompletion(MediaPlayer mp){
		onHideCustomView();
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra){
		return false;
	}
	
	@Override
	public void onHideCustomView() {
        if (originalOrientation != -2) {
            Activity activity = getActivity();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && activity != null) {
                activity.setRequestedOrientation(originalOrientation);
            }
        }

		if( fullscreen == false)
		    return;

        if (videoView != null) {
            videoView.pause();
            videoView.stopPlayback();
            videoView.suspend();
        }

        // Remove the custom view from its container.
        contentContainer.removeView(this.customViewContainer);
        if (customViewCallback != null) {
            // chromium internal callbacks are not notified
            if (!customViewCallback.getClass().getName().contains(".chromium.")) {
                customViewCallback.onCustomViewHidden();
            }
        }

        // Reset the view flags.
        fullscreen = false;

        customViewContainer = null;
        customViewCallback = null;

        //notifies any listener about switching mode
        if (fullscreenListener != null) {
            fullscreenListener.onFullscreenChanged(false);
        }
    }


    /**
     * Invokes a @JavascriptInterface method of the bridge target when the prompt message starts with the bridge prefix.
     * The rest of the message is a JSON object holding the method "name" and its "args".
     *
     * @param view The WebView that initiated the callback.
     * @param url The url of the page.
     * @param message The message to be displayed in the dialog.
     * @param defaultValue The default value of the prompt input.
     * @param result The result used to notify the host application that the
     *               dialog was handled.
     * @return true if the message was for the bridge: confirmed with the result, or cancelled when no
     *         method was invoked
     */
    @Override
    public boolean onJsPrompt(WebView view, String url, String message,
                              String defaultValue, JsPromptResult result) {
        if (bridgeEnabled && !TextUtils.isEmpty(message) && message.startsWith(bridgePrefix)) {
            try {
                JSONObject jsonMethodCall = new JSONObject(message.substring(bridgePrefix.length()));
                String targetMethodName = jsonMethodCall.getString("name");

                for (Method method : bridgeTarget.getClass().getMethods()) {
                    if (method.getName().equals(targetMethodName)
                            && method.getDeclaringClass() != Object.class
                            && method.isAnnotationPresent(JavascriptInterface.class)) {
                        /**
                         * Each element of the JSON "args" array is passed as a separate String argument.
                         */
                            JSONArray jsonArgsArr = jsonMethodCall.getJSONArray("args");
                            Object[] argsArr = new Object[jsonArgsArr.length()];
                            for (int i = 0; i < jsonArgsArr.length(); i++) {
                                argsArr[i] = jsonArgsArr.get(i).toString();
                            }

                            Object result_s = method.invoke(bridgeTarget, argsArr);

                        JSONObject resultMsg = new JSONObject();
                        resultMsg.put("result", result_s);

                        result.confirm(resultMsg.toString());

                        return true;
                    }
                }
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            } catch (JSONException e) {
            }
            result.cancel();
            return true;
        }

        return false;
    }
	
	@Override
	public void onPrepared(MediaPlayer mp){
		// Hide the progress view when the video is prepared and ready for playback.
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
	}
	
	@Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback)
    {
		onShowCustomView(view, callback);
    }
	
	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		if (!(view instanceof FrameLayout)) {
			return;
		}
		
		FrameLayout frame = (FrameLayout) view;
        final View focusedChild = frame.getFocusedChild();
		
		fullscreen = true;
        this.customViewContainer = frame;
		this.customViewCallback = callback;

        if (backgroundColor != null) {
            try {
                customViewContainer.setBackgroundColor(backgroundColor);
            } catch (IllegalArgumentException iae) {
            } catch (Exception e) {
            }
        }

		contentContainer.addView(customViewContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		customViewContainer.bringToFront();
		
        if (originalOrientation != -2) {
            Activity activity = getActivity();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && activity != null) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            }
        }
        if (focusedChild instanceof VideoView) {
            videoView = (VideoView)focusedChild;

            videoView.setOnPreparedListener(this);
            videoView.setOnCompletionListener(this);
			videoView.setOnErrorListener(this);
		} else {
			if (webView != null) {
				webView.getSettings().getJavaScriptEnabled();
			}
		}

        //notifies any listener about switching mode
        if (fullscreenListener != null) {
            fullscreenListener.onFullscreenChanged(true);
        }
	}

    /**
     * Notified when the fullscreen state changes.
     */
	public interface FullscreenListener {
		void onFullscreenChanged(boolean inFullscreen);
	}
}
