/*
 * An activity that loads an intent URL in a WebView with JavaScript on and caching off. It keeps
 * the progress bar up until a page finishes, and closes with a slide-out animation when the up
 * button is pressed or a finished page's URL contains end.php.
 */
package in.opinionated.app.ux;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import in.opinionated.app.R;

/**
 * Shows the page of a report, a help topic or a survey: the toolbar takes the "surveyName" extra
 * and the WebView loads the "surveyUrl" extra.
 */
public class SurveyWeboriginal extends AppCompatActivity {

	private WebView webView;
	private ProgressBar progressBar;

	/**
	 * Installed in onCreate before the first load, so every navigation and page-finish event
	 * passes through it.
	 */
	final class SurveyWebViewClient extends WebViewClient{
		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Links stay inside this WebView.
            view.loadUrl(url);
            // True tells the WebView the URL was handled here; the loadUrl call above still
            // navigates in place.
            return true;
        }

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// As in GetAnOpinionWeb, "end.php" marks a finished survey.
			if(url.contains("end.php")){
				// The WebView is never made visible on this path; the activity closes straight
				// away.
				Toast.makeText(SurveyWeboriginal.this, "Thank you!", Toast.LENGTH_SHORT).show();
				finish();
				// Called right after finish, so the closing screen slides out with exit_to_right
				// and the screen beneath gets no animation.
				overridePendingTransition(0, R.anim.exit_to_right);
				return;
			}
            // Every finished page runs these two lines, and nothing shows the progress bar again
            // for later pages.
            progressBar.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's up arrow, enabled in onCreate, arrives with the id android.R.id.home.
		if(item.getItemId() == android.R.id.home){
			finish();
			overridePendingTransition(0, R.anim.exit_to_right);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_survey_web);

		webView = (WebView) findViewById(R.id.survey_web_view);
		progressBar = (ProgressBar) findViewById(R.id.survey_progress);
		Toolbar toolbar = (Toolbar) findViewById(R.id.survey_toolbar);
		Intent activityIntent = getIntent();
		toolbar.setTitle(activityIntent.getStringExtra("surveyName"));
		setSupportActionBar(toolbar);
		// Non-null here because setSupportActionBar was called just above.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		webView.setWebViewClient(new SurveyWebViewClient());
		WebSettings webSetting = webView.getSettings();
		webSetting.setLoadsImagesAutomatically(true);
		webSetting.setJavaScriptEnabled(true);
		// With LOAD_NO_CACHE each load goes to the network instead of the cache.
		webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.loadUrl(activityIntent.getStringExtra("surveyUrl"));
	}
}
