/*
 * Shows the user's profile page from the server in a WebView; its URL is built from the host, a
 * string-resource prefix, the app id and the "opId" extra. While the activity is resumed, a timer
 * polls a stored "maintainc_mode" flag once a second and, when it reads "true", opens
 * MaintenanceMode and closes this screen. PageClient keeps link navigation inside the WebView and
 * ignores mailto and tel links. It also closes the screen with a thank-you toast once a page whose
 * URL contains "end.php" finishes loading.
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

import in.opinionated.app.MaintenanceMode;
import in.opinionated.app.R;
import in.opinionated.app.util.MyAppUtility;

import java.util.Timer;
import java.util.TimerTask;

public class ProfilePage extends AppCompatActivity {

    RelativeLayout rootLayout;
    private WebView webView;
    private ProgressBar progressBar;

    Timer timer;
    TimerTask timerTask;

    boolean maintenanceRedirected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        rootLayout = (RelativeLayout) findViewById(R.id.root_layout);
        webView = (WebView) findViewById(R.id.webView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        String opid = getIntent().getStringExtra("opId");
        MyAppUtility instance = MyAppUtility.getInstance();
        String prefix = instance.getResources().getString(R.string.comp_prof_prefix);
        // This is plain concatenation: the app id follows the prefix directly, and opId is
        // appended unescaped after "&op_id=", so a missing extra becomes the text "null".
        String profileUrl = "https://" + instance.getHost() + prefix + instance.appId + "&op_id=" + opid;
        toolbar.setTitle(R.string.profile_title);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        webView.setWebViewClient(new PageClient());
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // LOAD_NO_CACHE makes each visit fetch the page fresh from the network.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.loadUrl(profileUrl);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Cancelling the old timer first keeps repeated resumes from stacking several pollers.
        if (timer != null) {
            timer.cancel();
        }

        // Checks every second whether the app was put into maintenance mode
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {

                // This runs on the Timer's own thread, not the UI thread; maintenanceRedirected
                // stops a second MaintenanceMode launch if another tick fires before finish takes
                // effect.
                String maintenanceMode = MyAppUtility.getInstance().readString("DBPerfsFile", "maintainc_mode");
                if (maintenanceMode != null && maintenanceMode.equalsIgnoreCase("true") && !maintenanceRedirected) {
                    Intent maintenanceModeIntent = new Intent(ProfilePage.this, MaintenanceMode.class);
                    maintenanceModeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(maintenanceModeIntent);

                    maintenanceRedirected = true;
                    ProfilePage.this.finish();
                }
            }
        };

        // The first check comes after one second, then one every second.
        timer.schedule(timerTask, 1000, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {

            ProfilePage.this.finish();
            overridePendingTransition(0, R.anim.right_out);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    final class PageClient extends WebViewClient {

        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {

            // Returning true for every URL means links are never handed to other apps: ordinary
            // links reload in place, and mailto or tel links do nothing.
            if (!url.startsWith("mailto") && !url.startsWith("tel")) {
                webView.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // contains matches anywhere in the URL text, including its query part.
            if (url.contains("end.php")) {
                Toast.makeText(ProfilePage.this, "Thank you!", Toast.LENGTH_SHORT).show();
                ProfilePage.this.finish();
                overridePendingTransition(0, R.anim.right_out);
            } else {
                // The progress bar goes away at the first finished page and stays hidden for later
                // loads.
                ProfilePage.this.progressBar.setVisibility(View.GONE);
                ProfilePage.this.webView.setVisibility(View.VISIBLE);
            }
        }
    }
}
