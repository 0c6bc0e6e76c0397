/*
 * Tests the Twitter campaign screen against the Twitter and backend stubs, restarted and reset
 * before each test. Sign-in follows the real path: the login button starts Main2Activity for
 * result, the stub's sign-in page answers with a 302 to the callback, the WebView client handles
 * that URL, and its result goes back to the screen. Once signed in the screen lists campaigns in a
 * RecyclerView; a tap opens the compose panel, a posted tweet is reported to the backend and its
 * campaign leaves the list. Login state lives in the "MyPref" shared preferences, which helpers
 * write and read directly.
 */
package in.opinionated.app.twitterinteraction;

import static in.opinionated.app.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import in.opinionated.app.R;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.BackendServer;
import stubs.twitter.TwitterServer;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/** The Twitter campaign screen (twitterinteraction.MainActivity) against the Twitter and backend replacements. */
@RunWith(RobolectricTestRunner.class)
public class TwitterCampaignTest {

    /**
     * Passed as the "opId" extra to every opened screen.
     */
    private static final String OP_ID = "twitter-user@mail.example";

    @Before
    public void servers() {
        BackendServer.start();
        BackendServer.reset();
        TwitterServer.start();
        TwitterServer.reset();
    }

    @Test
    public void signInThroughTheWebViewRedirectSavesTheAccessToken() throws Exception {
        MainActivity screen = open();
        signIn(screen);

        RecyclerView list = (RecyclerView) screen.findViewById(R.id.opportunities);
        // The list fills once the campaigns arrive; the stub offers two after a reset.
        until(() -> list.getAdapter().getItemCount() == 2, 10000);
        SharedPreferences prefs = twitterPrefs();
        assertTrue(prefs.getBoolean("isTwitterLogedIn", false));
        assertEquals("alice", prefs.getString("logged_in_user", null));
        assertTrue(prefs.getString("oauth_token", "").startsWith("7-"));
        assertEquals(View.GONE, screen.findViewById(R.id.loginButton).getVisibility());

        // out and in again in the same visit: each campaign is listed once
        screen.findViewById(R.id.logoutButton).performClick();
        signIn(screen);
        // Waiting for the progress bar to clear as well as the flag means the second fetch has
        // finished before the count is read.
        until(() -> prefs.getBoolean("isTwitterLogedIn", false)
                && screen.findViewById(R.id.progress_bar).getVisibility() == View.GONE, 10000);
        assertEquals(2, list.getAdapter().getItemCount());
    }

    /** The login button, then the sign-in page's redirect for alice, then its result back on the screen. */
    private static void signIn(MainActivity screen) throws Exception {
        screen.findViewById(R.id.loginButton).performClick();
        // The sign-in screen may start only after other work finishes, so the start is polled for
        // without being taken.
        until(() -> shadowOf(screen).peekNextStartedActivityForResult() != null, 10000);
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        // 1001 is the request code the screen uses for the sign-in screen.
        assertEquals(1001, started.requestCode);

        // The sign-in screen gets the same intent, whose EXTRA_URL is the authentication page.
        Main2Activity login = Robolectric.buildActivity(Main2Activity.class, started.intent).setup().get();
        WebView web = (WebView) login.findViewById(R.id.my_webview);
        String callback = approve(started.intent.getStringExtra(Main2Activity.EXTRA_URL), "alice");
        // The WebView client must take over the callback URL, returning true, and finish the
        // sign-in screen with a result.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback));
        assertTrue(login.isFinishing());
        // The sign-in screen's result code and data are handed back to the campaign screen as its
        // activity result.
        shadowOf(screen).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }

    @Test
    public void opportunitiesShowAndATapOpensTheComposePanel() {
        // A saved login skips sign-in, so the screen fetches campaigns directly.
        saveLogin("alice", "token", "secret");
        MainActivity screen = open();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.opportunities);
        until(() -> list.getAdapter().getItemCount() == 2, 10000);
        // Each row's primary button shows the campaign title, with thumbnail and arrow images set
        // and the secondary button hidden.
        assertEquals("Green Commute", ((Button) row(list, 0).findViewById(R.id.action_button_primary)).getText().toString());
        assertNotNull(((ImageView) row(list, 0).findViewById(R.id.thumbnail_card)).getDrawable());
        assertNotNull(((ImageView) row(list, 0).findViewById(R.id.action_arrow_icon)).getDrawable());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.action_button_secondary).getVisibility());

        // Tapping row 1 shows the detail panel with the compose area closed, the signed-in @name
        // and that campaign's brief.
        tap(list, 1);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.detail).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.compose_area).getVisibility());
        assertEquals("@alice", text(screen, R.id.screen_name));
        assertEquals("Share the last book you enjoyed and why.", text(screen, R.id.brief));
    }

    @Test
    public void twoTweetsInOneVisitArePostedReportedAndDroppedFromTheList() throws Exception {
        // Posting uses an access token obtained from the Twitter stub through the OAuth exchange,
        // saved as if the app had signed in.
        AccessToken token = twitterSignIn("alice");
        saveLogin("alice", token.getToken(), token.getTokenSecret());
        MainActivity screen = open();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.opportunities);
        until(() -> list.getAdapter().getItemCount() == 2, 10000);
        tap(list, 0);

        EditText input = (EditText) screen.findViewById(R.id.tweetInput);
        TextView count = (TextView) screen.findViewById(R.id.char_count);
        // 131 'x' characters turn the counter red; the 29-character text after it shows "29" in
        // black, so the counter shows the text's length.
        input.setText(new String(new char[131]).replace('\0', 'x'));
        assertEquals(Color.RED, count.getCurrentTextColor());
        input.setText("I cycle to work #GreenCommute");
        assertEquals("29", count.getText().toString());
        assertEquals(Color.BLACK, count.getCurrentTextColor());

        screen.findViewById(R.id.tweetButton).performClick();
        // A posted tweet removes its campaign, so the list goes from 2 to 1, and the toast numbers
        // the posts made in this visit.
        until(() -> list.getAdapter().getItemCount() == 1, 15000);
        assertEquals("Status tweeted successfully 1", ShadowToast.getTextOfLatestToast());

        // the next campaign in the same visit: the compose panel is whole again
        tap(list, 0);
        // The remaining campaign is now row 0, and its brief shows in a fully restored compose
        // panel.
        assertEquals("Share the last book you enjoyed and why.", text(screen, R.id.brief));
        input.setText("Reading a good book #ReadMore");
        screen.findViewById(R.id.tweetButton).performClick();
        until(() -> list.getAdapter().getItemCount() == 0, 15000);
        assertEquals("Status tweeted successfully 2", ShadowToast.getTextOfLatestToast());

        // the backend has both reports: a new visit lists no campaign
        MainActivity again = open();
        until(() -> again.findViewById(R.id.progress_bar).getVisibility() == View.GONE, 10000);
        assertEquals(0, ((RecyclerView) again.findViewById(R.id.opportunities)).getAdapter().getItemCount());
    }

    @Test
    public void logoutRemovesTheSavedToken() {
        saveLogin("alice", "token", "secret");
        MainActivity screen = open();
        // Waiting for the first load to end keeps it from running after the logout.
        until(() -> screen.findViewById(R.id.progress_bar).getVisibility() == View.GONE, 10000);
        screen.findViewById(R.id.logoutButton).performClick();

        SharedPreferences prefs = twitterPrefs();
        // Logout must remove both token entries, clear the logged-in flag and show the login
        // button again.
        assertFalse(prefs.contains("oauth_token"));
        assertFalse(prefs.contains("oauth_token_secret"));
        assertFalse(prefs.getBoolean("isTwitterLogedIn", false));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.loginButton).getVisibility());
    }

    private static MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("opId", OP_ID)).setup().get();
    }

    private static SharedPreferences twitterPrefs() {
        // "MyPref" opened in mode 0, private to the app, the same preferences the screen reads its
        // login from.
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", 0);
    }

    private static void saveLogin(String user, String token, String secret) {
        // commit() writes before returning, so a screen opened right after sees the login.
        twitterPrefs().edit().putString("oauth_token", token).putString("oauth_token_secret", secret)
                .putString("logged_in_user", user).putBoolean("isTwitterLogedIn", true).commit();
    }

    /** What the sign-in page does when the user picks an account: its redirect to the callback. */
    private static String approve(String authenticationUrl, String screenName) throws Exception {
        // Adding screen_name picks the account; with redirects off the 302 itself is read, and its
        // Location is the callback URL carrying the verifier.
        HttpURLConnection c = (HttpURLConnection) new URL(authenticationUrl + "&screen_name=" + screenName).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    /** An access token for the account, got through the OAuth exchange outside the app. */
    private static AccessToken twitterSignIn(String screenName) throws Exception {
        // Consumer key and secret are entries 0 and 1 of the oauth_keys array the app uses.
        String[] keys = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.oauth_keys);
        Twitter twitter = new TwitterFactory(new ConfigurationBuilder()
                .setOAuthConsumerKey(keys[0]).setOAuthConsumerSecret(keys[1]).build()).getInstance();
        RequestToken request = twitter.getOAuthRequestToken("http://oauth-callback.example");
        String callback = approve(request.getAuthenticationURL(), screenName);
        // The verifier is everything after "oauth_verifier=" (15 characters):
        // "...&oauth_verifier=v1" gives "v1", so it has to be the redirect's last parameter.
        return twitter.getOAuthAccessToken(request, callback.substring(callback.indexOf("oauth_verifier=") + 15));
    }

    /**
     * Measures and lays out the list at an exact 480 x 800 so its rows exist; a position not laid
     * out gives null.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** A finger tap on the row, through the list's item touch listener. */
    private static void tap(RecyclerView list, int position) {
        View row = row(list, position);
        // The touch point is 5 px in from the row's left edge at its vertical middle; down and up
        // at the same point 50 ms apart read as a tap, not a drag.
        float x = row.getLeft() + 5, y = (row.getTop() + row.getBottom()) / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Text of a TextView on the screen, as a plain String.
     */
    private static String text(MainActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
