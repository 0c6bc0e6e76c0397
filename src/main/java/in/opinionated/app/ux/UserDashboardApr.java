/*
 * Hosts the main dashboard: a navigation drawer, a collapsing header and a SurveyFragment that
 * receives the opId extra. The activity itself listens for navigation items, Pollfish survey
 * events and rewarded-video events. It forwards their outcomes to the fragment through
 * submitResponse, adEnabled and videoAdButton, so homeFragment must exist before any of these
 * callbacks fire. The loader shows first, and revealContent later fades the content in and then
 * expands the app bar with a header bitmap. Logging out clears the stored login keys, signs out of
 * Google and Facebook where applicable and opens ProcessActivityDup.
 */
package in.opinionated.app.ux;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.pollfish.interfaces.PollfishClosedListener;
import com.pollfish.interfaces.PollfishOpenedListener;
import com.pollfish.interfaces.PollfishSurveyCompletedListener;
import com.pollfish.interfaces.PollfishSurveyNotAvailableListener;
import com.pollfish.interfaces.PollfishSurveyReceivedListener;
import com.pollfish.interfaces.PollfishUserNotEligibleListener;
import com.pollfish.main.PollFish;

import in.opinionated.app.R;
import in.opinionated.app.customcomponents.GifImageView;
import in.opinionated.app.facebookinteraction.ProcessActivityDup;
import in.opinionated.app.twitterinteraction.MainActivity;
import in.opinionated.app.util.MyAppUtility;

import unnamed.AdditionalApi;

/**
 * A class used to display user Dashboard.
 *
 */
public class UserDashboardApr extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, PollfishClosedListener, PollfishOpenedListener,
        PollfishSurveyCompletedListener, PollfishSurveyNotAvailableListener,
        PollfishSurveyReceivedListener, PollfishUserNotEligibleListener, RewardedVideoAdListener {


    /**
     * Created in onCreate before the ad load starts; the reward and Pollfish callbacks dereference
     * it directly.
     */
    SurveyFragment homeFragment;

    /**
     * Taken from the "opId" extra and handed to the fragment and to every navigation target except
     * logout; it stays null if the extra is absent.
     */
    private String opId;
    private LinearLayout fragmentContainer;
    private LinearLayout loadingLayout;
    private CoordinatorLayout contentLayout;

    /**
     * Holds the last image given to setHeaderImage, including null.
     */
    Bitmap headerBitmap;
    GoogleApiClient googleApiClient;
    public static int requestCode = 1001;

    CollapsingToolbarLayout collapsingToolbar;
    ImageView headerImage;
    AppBarLayout appBarLayout;

    /**
     * Loaded in onCreate and loaded again each time an ad is closed; this activity is its
     * listener.
     */
    public RewardedVideoAd rewardedVideoAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialised before any Facebook call, including the logout's LoginManager and
        // GraphRequest.
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.activity_user_dashboard_apr);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        //init views
        loadingLayout = (LinearLayout) findViewById(R.id.user_dashboard_loading_layout);
        // Both loadingLayout and contentLayout must be found before showLoader runs, since it
        // changes the visibility of each.
        contentLayout = (CoordinatorLayout) findViewById(R.id.user_dashboard_content);

        //show loading view
        showLoader();

        //init collapsing header views
        headerImage = (ImageView) findViewById(R.id.user_dashboard_header_image);
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.user_dashboard_collapse);

        appBarLayout = (AppBarLayout) findViewById(R.id.user_dashboard_appbar);

        //initially app bar layout collapsed
        appBarLayout.setExpanded(false);

        //handle collapse/expand of appbar layout
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {

            // To check if Title is showing or not
            boolean showTitle = false;

            // If it is not initialized before it will initialize with -1
            int scrollRange = -1;

            // scrollRange is cached on the first call. verticalOffset runs from 0 when expanded
            // down to minus the range when collapsed, so with a range of 300 an offset of -300
            // gives 0 and shows the title. Any other offset after that replaces the title with a
            // blank once and clears showTitle, so the title is not reset on every scroll step.
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // If Scroll range is -1 then initialize the scroll range with
                // total scrollable range.
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                // When fully collapsed, the collapsing toolbar shows the title.
                if (scrollRange + verticalOffset == 0) {
                    collapsingToolbar.setTitle(getResources().getString(R.string.user_dashboard_title));
                    showTitle = true;
                } else if (showTitle) {
                    collapsingToolbar.setTitle(" ");
                    showTitle = false;
                }
            }
        });


        fragmentContainer = (LinearLayout) findViewById(R.id.dynamic_fragment_container);

        NavigationView navigationView = (NavigationView) findViewById(R.id.user_dashboard_nav_view);
        navigationView.setNavigationItemSelectedListener(UserDashboardApr.this);

        // Read before the fragment is built, because the fragment gets it through its arguments
        // Bundle.
        opId = getIntent().getStringExtra("opId");


        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        homeFragment = new SurveyFragment();
        Bundle args = new Bundle();
        args.putString("opId", opId);
        homeFragment.setArguments(args);

        // The fragment is tagged "home_fragment"; commit() is asynchronous, but the callbacks use
        // the homeFragment field and not a fragment-manager lookup.
        transaction.replace(fragmentContainer.getId(), homeFragment, "home_fragment");
        transaction.commit();

        // adEnabled is set in onRewardedVideoAdLoaded, which needs homeFragment, so the fragment
        // is created before this load begins.
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedVideoAd.setRewardedVideoAdListener(this);
        loadRewardedVideoAd();

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(UserDashboardApr.this, new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {


                    }
                })
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addApi(AdditionalApi.API)
                .build();


        // The toggle links the toolbar's drawer icon to the drawer, and syncState sets the icon to
        // match the drawer's current state.
        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.user_dashboard_drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, myToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawer.setDrawerListener(toggle);
        toggle.syncState();
        String fbName = MyAppUtility.getInstance().readString("DBPerfsFile", "loggedInUserName");


        // With no network the activity finishes right after starting the fragment transaction and
        // the ad load.
        if (MyAppUtility.getInstance().isNetworkAvailable(this)) {

            String userLoggedInType = MyAppUtility.getInstance().readString("DBPerfsFile", "userLoggedInType");

            if ((userLoggedInType != null) && (userLoggedInType.equalsIgnoreCase("google"))) {
                String persName = MyAppUtility.getInstance().readString("DBPerfsFile", "userLoggedInGPlusProfile");
            }

        } else {
            // No network available: close the dashboard.
            UserDashboardApr.this.finish();

        }

    }


    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; only a second press leaves the activity.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.user_dashboard_drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_user_dashboard_apr, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Requests a new rewarded video ad.
     */
    private void loadRewardedVideoAd(){
        // onRewardedVideoAdClosed() also calls this, so each such callback issues another request
        // with the same key.
        rewardedVideoAd.loadAd(getResources().getString(R.string.pollfish_api_key), new AdRequest.Builder().build());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onRewardedVideoAdLoaded() {
        // A failed load does not change this flag, so it keeps whatever value it last had.
        homeFragment.adEnabled = true;

    }

    @Override
    public final void onRewardedVideoAdOpened() {
    }

    @Override
    public final void onRewardedVideoStarted() {
    }

    @Override
    public final void onRewardedVideoAdClosed() {
        // The button stays disabled while a new ad loads; the next onRewardedVideoAdLoaded sets
        // adEnabled to true again.
        homeFragment.videoAdButton.setEnabled(false);
        loadRewardedVideoAd();       //retry loading
    }

    @Override
    public final void onRewarded(RewardItem reward) {
        // A granted reward submits the response, just as a completed, unavailable or ineligible
        // Pollfish survey does.
        homeFragment.submitResponse();

    }

    @Override
    public final void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public final void onRewardedVideoAdFailedToLoad(int errorCode) {
        //not used
    }

    //Google login code
    @Override
    public void onStart() {

        super.onStart();

        // The sign-in result is only logged here, either at once from the cache or later from the
        // callback.
        OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(googleApiClient);
        if (opr.isDone()) {
            // If the user's cached credentials are valid, the pending result will be "done"
            // and the sign-in result will be available instantly.
            Log.d("TAG", "Got cached sign-in");
            GoogleSignInResult result = opr.get();
            logSignInResult(result);
        } else {
            // If the user has not previously signed in on this device or the sign-in has expired,
            // this asynchronous branch will attempt to sign in the user silently.  Cross-device
            // single sign-on will occur in this branch.

            opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                @Override
                public void onResult(GoogleSignInResult googleSignInResult) {
                    logSignInResult(googleSignInResult);
                }

            });
        }
    }

    private static void logSignInResult(GoogleSignInResult result) {
        Log.d("TAG", "userdashboard handleSignInResult:" + result.isSuccess());
    }


    @Override
    public final boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.nav_log_out) {

            // The type is read before its key is removed below, because the Facebook check at the
            // end still needs it.
            String userLoggedInType = MyAppUtility.getInstance().readString("DBPerfsFile", "userLoggedInType");

            MyAppUtility.getInstance().removePreference("DBPerfsFile", "userLoggedInType");
            MyAppUtility.getInstance().removePreference("DBPerfsFile", "userLoggedIn");
            MyAppUtility.getInstance().removePreference("DBPerfsFile", "opId");
            MyAppUtility.getInstance().removePreference("DBPerfsFile", "loggedInUserName");
            // Unlike the terms screen's Up handler, fbId is left in the preferences here.
            MyAppUtility.getInstance().clearCache(UserDashboardApr.this);


            // Google sign-out and revoke run whenever the client is connected, whatever the stored
            // login type.
            if (googleApiClient.isConnected()) {
                Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {

                    }
                });
                Auth.GoogleSignInApi.revokeAccess(googleApiClient).setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                    }
                });


            }

            if ((userLoggedInType != null) && (userLoggedInType.equalsIgnoreCase("facebook"))) {
                LoginManager.getInstance().logOut();
                new GraphRequest(AccessToken.getCurrentAccessToken(), "/{user-id}/permissions", null, HttpMethod.GET, new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse graphResponse) {
                    }
                }
                ).executeAsync();
            }

            // Opening ProcessActivityDup and then finishing keeps Back from returning to a
            // logged-out dashboard.
            Intent intent = new Intent(UserDashboardApr.this, ProcessActivityDup.class);
            startActivity(intent);
            UserDashboardApr.this.overridePendingTransition(R.anim.facebooktransition, 0);


            UserDashboardApr.this.finish();

        } else if (id == R.id.nav_profile) {
            // Each remaining item opens its screen with opId and the same enter animation, and the
            // dashboard stays in the back stack.
            Intent intent = new Intent(this, ProfilePage.class);
            intent.putExtra("opId", opId);
            startActivity(intent);
            UserDashboardApr.this.overridePendingTransition(R.anim.facebooktransition, 0);

        } else if (id == R.id.nav_help) {
            Intent intent = new Intent(this, HelpActivity.class);
            intent.putExtra("opId", opId);
            startActivity(intent);
            UserDashboardApr.this.overridePendingTransition(R.anim.facebooktransition, 0);

        } else if (id == R.id.nav_time_money) {

            Intent intent = new Intent(this, CreateViewCouponActivity.class);
            intent.putExtra("opId", opId);
            startActivity(intent);
            UserDashboardApr.this.overridePendingTransition(R.anim.facebooktransition, 0);

        } else if (id == R.id.nav_get_an_opinion) {
            Intent intent = new Intent(this, GetAnOpinionWeb.class);
            intent.putExtra("opId", opId);
            startActivity(intent);
            UserDashboardApr.this.overridePendingTransition(R.anim.facebooktransition, 0);
        } else if (id == R.id.nav_reports) {
            Intent intent = new Intent(this, ReportsActivity.class);
            intent.putExtra("opId", opId);
            startActivity(intent);
            UserDashboardApr.this.overridePendingTransition(R.anim.facebooktransition, 0);
        } else if (id == R.id.nav_assests) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("opId", opId);
            startActivity(intent);
            UserDashboardApr.this.overridePendingTransition(R.anim.facebooktransition, 0);
        }

        // The drawer is closed for every item, including logout after finish() has been requested.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.user_dashboard_drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        // Returning true marks the tapped item as selected.
        return true;
    }


    /*
    * functionality to set the header bitmap image
    * */
    public final void setHeaderImage(Bitmap image) {
        // A non-null image with both views present expands the app bar with animation and shows
        // the image. A null image clears the view and collapses the bar without animation. A
        // non-null image with either view missing only updates headerBitmap.
        headerBitmap = image;
        if (appBarLayout != null && headerImage != null && image != null) {
            appBarLayout.setExpanded(true, true);
            headerImage.setImageBitmap(image);
        } else if (image == null) {
            headerImage.setImageBitmap(null);
            appBarLayout.setExpanded(false);
        }
    }

    /**
     * To reveal the dashboard content after the background load and animations are completed.
     */
    public final void revealContent(final Bitmap headerImage) {
        //hide loading layout
        loadingLayout.setVisibility(View.GONE);
        //show content with a fade in
        Animation fadeIn = AnimationUtils.loadAnimation(UserDashboardApr.this, R.anim.fade_in);

        // The loader is already gone, so the content fades in over an empty area before the header
        // fills.
        contentLayout.setVisibility(View.VISIBLE);
        contentLayout.startAnimation(fadeIn);
        // The header is set only when the fade ends, so the app bar expands after the content is
        // fully visible.
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                //reveal the header
                setHeaderImage(headerImage);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Show the loading layout.
     */
    public final void showLoader() {
        //hide content layout
        contentLayout.setVisibility(View.INVISIBLE);
        //show loader
        loadingLayout.setVisibility(View.VISIBLE);
        // The loader GIF is reset from R.drawable.loader on every call to showLoader.
        GifImageView gifImageView = (GifImageView) findViewById(R.id.user_dashboard_loader_gif);
        gifImageView.setGifImageResource(R.drawable.loader);

    }

    @Override
    public void onPollfishSurveyReceived(boolean playfulSurvey, int surveyPrice) {
        // A received survey is shown at once, with no user prompt first.
        PollFish.show();

    }

    @Override
    public void onPollfishSurveyCompleted(boolean playfulSurvey, int surveyPrice) {

        homeFragment.submitResponse();
    }

    @Override
    public void onPollfishClosed() {
    }

    @Override
    public void onPollfishOpened() {
    }

    /**
     * Unavailable and ineligible outcomes also submit the response, so the fragment moves on
     * whether or not a survey ran.
     */
    @Override
    public void onPollfishSurveyNotAvailable() {
        homeFragment.submitResponse();
    }

    @Override
    public void onUserNotEligible() {
        homeFragment.submitResponse();
    }

}
