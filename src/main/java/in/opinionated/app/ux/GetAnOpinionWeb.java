/*
 * Shows the web form for one opinion inside a WebView and closes itself when the form is done.
 * onCreate appends the intent's opId to the get_opinion_url string resource and loads that URL
 * with JavaScript on and caching off. OpinionWebViewClient keeps every navigation in the same
 * WebView. When a page finishes loading it swaps the progress bar for the page, and a URL
 * containing "end.php" ends the activity with a thank-you toast.
 */
package in.opinionated.app.ux;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import in.opinionated.app.R;
import in.opinionated.app.util.MyAppUtility;

public class GetAnOpinionWeb extends AppCompatActivity {
	
	RelativeLayout mainLayout;
	private WebView webView;
	private ProgressBar progressBar;

	final class OpinionWebViewClient extends WebViewClient{
		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the link here and returning true keeps navigation inside this WebView
            // instead of handing it to a browser.
            view.loadUrl(url);
                return true;
        }
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Any URL containing "end.php" counts as the end of the form. The early return skips
			// the visibility swap below.
			if(url.contains("end.php")){				
				Toast.makeText(GetAnOpinionWeb.this, "Thank you!", Toast.LENGTH_SHORT).show();	
				finish();
				overridePendingTransition(0, R.anim.exit_to_right);
				return;
			}
            progressBar.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);   
		}    
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's up arrow closes the screen with the same exit animation used when the form
		// ends.
		if(item.getItemId() == android.R.id.home){
			finish();
			overridePendingTransition(0, R.anim.exit_to_right);
			return true;
		}else{
			return super.onOptionsItemSelected(item);
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_give_opinion_web);
		
		mainLayout = (RelativeLayout) findViewById(R.id.activity_give_opinion_web_layout);
		webView = (WebView) findViewById(R.id.opinion_web_view);		
		progressBar = (ProgressBar) findViewById(R.id.widget_progress);
		Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
		Intent activityIntent = getIntent();
		String opId = activityIntent.getStringExtra("opId");		
		String baseUrl = MyAppUtility.getInstance().getResources().getString(R.string.get_opinion_url); 
		String opinionUrl = baseUrl + opId;
		toolbar.setTitle(R.string.get_opinion_title);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		webView.setWebViewClient(new OpinionWebViewClient());
        WebSettings webSetting = webView.getSettings();
        webSetting.setLoadsImagesAutomatically(true);
        webSetting.setJavaScriptEnabled(true); 
        // LOAD_NO_CACHE makes the WebView fetch pages from the network instead of from its cache.
        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.loadUrl(opinionUrl);
	}
	
	@Override
    protected void onResume() {
        super.onResume();     
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }

}
