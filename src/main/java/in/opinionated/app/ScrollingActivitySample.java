/*
 * Sample screen with a collapsing app bar that starts collapsed. A listener shows the title string
 * only while the bar is fully collapsed and blanks it otherwise. The body comes from a
 * ContentFragment added into the content container.
 */
package in.opinionated.app;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.FrameLayout;
import android.widget.ImageView;


public class ScrollingActivitySample extends AppCompatActivity {

    Toolbar toolbar;
    CollapsingToolbarLayout collapsingToolbar;
    AppBarLayout appBar;
    FrameLayout contentFrame;
    ImageView headerImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scrolling_sample);


        toolbar = (Toolbar)findViewById(R.id.toolbar);
        // A single space keeps the toolbar visually untitled; the collapsing layout sets the real
        // title later.
        toolbar.setTitle(" ");

        setSupportActionBar(toolbar);

        collapsingToolbar = (CollapsingToolbarLayout)findViewById(R.id.collapsing_toolbar);

         appBar = (AppBarLayout)findViewById(R.id.app_bar);
        // Starting collapsed means the first offset callback already meets the fully collapsed
        // condition and shows the title.
        appBar.setExpanded(false);
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {

            // Listener state: whether the title is currently shown, so the blank title is set once
            // on leaving the collapsed position rather than on every scroll step.
            boolean collapsedTitleShown = false;
            // -1 marks the range as not yet read. It is taken on the first callback, when the bar
            // has been laid out.
            int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {


                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }

                // Show the title only while the bar is fully collapsed
                if (scrollRange + verticalOffset == 0) {
                    // Example: with a range of 300, an offset of -300 gives 0 and shows the title.
                    // An offset of -250 gives 50 and blanks it once.
                    collapsingToolbar.setTitle(getResources().getString(R.string.this_is_title));

                    collapsedTitleShown = true;
                }else if(collapsedTitleShown){
                    collapsingToolbar.setTitle(" ");
                    collapsedTitleShown = false;
                }



            }
        });

        contentFrame = (FrameLayout)findViewById(R.id.content_container);


        headerImage = (ImageView)findViewById(R.id.header_image);

        // The body content is placed in content_container by a fragment transaction rather than
        // declared in the layout.
        ContentFragment contentFragment = new ContentFragment();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_container, contentFragment);
        ft.commit();






    }




}
