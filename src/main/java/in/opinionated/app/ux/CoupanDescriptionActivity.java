/*
 * Shows one coupon's HTML description on its own screen, titled from the launching intent, with
 * the toolbar's up arrow closing it.
 */
package in.opinionated.app.ux;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.widget.TextView;

import in.opinionated.app.R;
import in.opinionated.app.util.MyAppUtility;

public class CoupanDescriptionActivity extends AppCompatActivity {

	private TextView descriptionView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupan_description);
		// Falls back to the generic coupon title string when the caller sends no title.
		String title = getIntent().getStringExtra("title");
		if (title == null) {
			title = getResources().getString(R.string.butto_titl_coupan);
		}
		final Toolbar toolbar = (Toolbar) findViewById(R.id.myToolbar);
		toolbar.setTitle(title);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getDelegate().getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
   		descriptionView = (TextView)findViewById(R.id.descriptionView);
		String couponDescription = getIntent().getStringExtra("couponDescription");

		/**************************
		 *            Font/Typeface support
		**************************/
		MyAppUtility.getInstance().applyTypeface(descriptionView);
   		// Html.fromHtml turns the description's markup into styled text, displayed in the typeface
   		// applied just above.
   		descriptionView.setText(Html.fromHtml(couponDescription));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result=false;
		switch(item.getItemId()){
			// Up closes the activity and plays the slide-down exit animation in place of the
			// default transition.
			case android.R.id.home:
				finish();
				overridePendingTransition(0, R.anim.slide_down);
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}

}
