/*
 * A fragment with no state of its own that shows the fragment_content layout.
 */
package in.opinionated.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;


public class ContentFragment extends Fragment {

    public ContentFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the fragment manager; container only supplies
        // layout parameters.
        return inflater.inflate(R.layout.fragment_content, container, false);
    }
}
