/*
 * Shows the OAuth sign-in page in a WebView and hands the verifier back to the caller. The caller
 * passes the authorization URL under EXTRA_URL, and OAuthRedirectClient watches each navigation.
 * Once the page redirects to the callback address, it pulls the oauth_verifier query parameter,
 * returns it as a RESULT_OK extra and closes the activity.
 */
package in.opinionated.app.twitterinteraction;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import in.opinionated.app.R;

public class Main2Activity extends AppCompatActivity {

    /**
     * Intent extra key for the page to load; MainActivity fills it with the request token's
     * authentication URL.
     */
    public static String EXTRA_URL="extra_url";
    private WebView webView;

    @Override
    protected void onCreate(final Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_main2);

        //Retreive from Calling Activity
        setTitle("Login");
        String url= getIntent().getStringExtra(EXTRA_URL);


        if(url==null) {
            Log.e("Twitter", "URL cannot be null");
            finish();
        }

        //Initialize WebView
        webView=(WebView) findViewById(R.id.my_webview);
        // The client is installed before loadUrl so that even the first redirect is intercepted.
        webView.setWebViewClient(new OAuthRedirectClient());
        webView.loadUrl(url);
    }

    final class OAuthRedirectClient extends WebViewClient{
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Matches by substring, so the full callback URL with its query string ends the flow;
            // returning true stops the WebView from loading the callback itself.
            if(url.contains("http://oauth-callback.example")){
                Uri uri=Uri.parse(url);
                String oauth_verifier=uri.getQueryParameter("oauth_verifier");
                Intent intent = new Intent();
                intent.putExtra("oauth_verifier", oauth_verifier);
                setResult(RESULT_OK, intent);
                finish();
                return true;
            }else {
                // Every other page of the sign-in flow loads normally in the WebView.
                return false;
            }
        }
    }
}
