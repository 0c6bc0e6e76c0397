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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class c extends WebChromeClient implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
	/*
     * Container for the fullscreen video content
     */
    private FrameLayout f;
    private CustomViewCallback g;
    
    /*
     * Our reference to the HTML5 video player element
     */
    private VideoView d;

    /*
     * Orientation requested by the activity before going fullscreen; -2 when none was captured
     */
    private int j = -2;
    private WeakReference i;

    /* Target object of the javascript prompt bridge */
    private Object k;
    private boolean m = false;
    private String l;
    
    /*
     * Flag indicating whether or not we're in fullscreen mode.
     */
    private boolean e;
    
    /*
     * Reference to the WebView containing the HTML5 media content
     */
    private b c;
    
    private a h;

    /*
     * The container the fullscreen view is added to and removed from.
     */
    private ViewGroup a;

    private View b;

    /*
     * Background color for the fullscreen view; null when none was set
     */
    private Integer n;
	
	public c() {
		
	}

    public c(final Activity activity, ViewGroup cContentContainer, View cLoadingView, b cWebView) {
        a = cContentContainer;
        b = cLoadingView;
        c = cWebView;

        //initiates state to non-fullscreen
        e = false;

        i = new WeakReference(activity);

        if (activity != null) {
            j = activity.getRequestedOrientation();
        }
    }
	
	/**
	 * Sets the listener notified when fullscreen mode is entered or left.
	 * @param _fsListener
	 */
	public void a(a _fsListener){
		h = _fsListener;
	}

    /**
     * Attach a javascript bridge to the webchromeclient that will handle window.prompt() requests.
     * Only the target's methods annotated with @JavascriptInterface can be called.
     * @param target
     */
    public void a(Object target, String prefix, boolean enabled) {
        k = target;
        l = prefix;
        m = enabled;
    }

    public void a(String hexColorValue) {
        if (b != null) {
            try {
                n = Color.parseColor(hexColorValue);
                b.setBackgroundColor(Color.parseColor(hexColorValue));
            } catch( IllegalArgumentException iae ) {
                //define "invalid color" as Color.WHITE.
                b.setBackgroundColor(Color.WHITE);
            } catch( Exception e ) {
                b.setBackgroundColor(Color.WHITE);
            }
        }
    }
	
	/**
	 * Returns whether the chrome client is in custom view mode or not
	 * @return
	 */
	public boolean a(){
		return e;
	}

    public Activity b() {
        if (i != null) {
            return (Activity) i.get();
        }

        return null;
    }

    public boolean c() {
        if (e) {
            this.onHideCustomView();
            return true;
        }
        return false;
    }
	
	@Override
	public View getVideoLoadingProgressView(){
        if (b != null) {
            b.setVisibility(View.VISIBLE);

            if (c != null) {
                c.loadUrl("javascript:Pollfish.mobile.interface.playVideo();");
            }

            return b;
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
        if (j != -2) {
            Activity activity = b();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && activity != null) {
                activity.setRequestedOrientation(j);
            }
        }

		if( e == false)
		    return;

        if (d != null) {
            d.pause();
            d.stopPlayback();
            d.suspend();
        }

        // Remove the custom view from its container.
        a.removeView(this.f);
        if (g != null) {
            // chromium internal callbacks are not notified
            if (!g.getClass().getName().contains(".chromium.")) {
                g.onCustomViewHidden();
            }
        }

        // Reset the view flags.
        e = false;

        f = null;
        g = null;

        //notifies any listener about switching mode
        if (h != null) {
            h.a(false);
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
        if (m && !TextUtils.isEmpty(message) && message.startsWith(l)) {
            try {
                String methodCall = message.substring(l.length());
                JSONObject jsonMethodCall = new JSONObject(methodCall);
                String targetMethodName = jsonMethodCall.getString("name");

                Method[] methods = k.getClass().getMethods();
                for (Method method : methods) {
                    if (method.getName().equals(targetMethodName)
                            && method.getDeclaringClass() != Object.class
                            && method.isAnnotationPresent(JavascriptInterface.class)) {
                        /**
                         * Each element of the JSON "args" array is passed as a separate String argument.
                         */
                        Object result_s = null;

                            JSONArray jsonArgsArr = jsonMethodCall.getJSONArray("args");
                            Object[] argsArr = new Object[jsonArgsArr.length()];
                            for (int i = 0; i < jsonArgsArr.length(); i++) {
                                argsArr[i] = jsonArgsArr.get(i).toString();
                            }

                            result_s = method.invoke(k, argsArr);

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
        if (b != null) {
            b.setVisibility(View.GONE);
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
		
		e = true;
        this.f = frame;
		this.g = callback;

        if (n != null) {
            try {
                f.setBackgroundColor(n);
            } catch (IllegalArgumentException iae) {
            } catch (Exception e) {
            }
        }

		a.addView(f, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		f.bringToFront();
		
        if (j != -2) {
            Activity activity = b();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && activity != null) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            }
        }
        if (focusedChild instanceof VideoView) {
            d = (VideoView)focusedChild;

            d.setOnPreparedListener(this);
            d.setOnCompletionListener(this);
			d.setOnErrorListener(this);
		} else {
			if (c != null) {
				WebSettings s = c.getSettings();
				s.getJavaScriptEnabled();
			}
		}

        //notifies any listener about switching mode
        if (h != null) {
            h.a(true);
        }
	}

    /**
     * Notified when the fullscreen state changes.
     */
	public interface a {
		void a(boolean inFullscreen);
	}
}
