/*
 * Fragment for a three-page pager that shows a static layout for the page index given in its
 * arguments.
 */
package mellevel.alpha.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import mellevel.alpha.R;

public class PlaceholderFragment extends Fragment {

    int pageCount = 3;

    /**
     * Inflates the pager layout matching the "POSITION" argument.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Bundle extras = this.getArguments();
        View view;
        int pageIndex = extras.getInt("POSITION");

        // Indexes 0 and 1 get their own layouts, and any other value, larger or negative, gets the
        // third; a missing POSITION reads as 0 through getInt's default.
        if (pageIndex == 0) {
            view = inflater.inflate(R.layout.pager_item_one,container,false);
        } else if (pageIndex == 1) {
            view = inflater.inflate(R.layout.pager_item_two,container,false);
        } else {
            view = inflater.inflate(R.layout.pager_item_three,container,false);
        }

        return view;
    }
}
