// Stand-in for the fan layout manager (not served here): a plain horizontal row of the cards.
package com.cleveroad.fanlayoutmanager;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

public class FanLayoutManager extends LinearLayoutManager {
    public FanLayoutManager(Context context, FanLayoutManagerSettings settings) {
        super(context, HORIZONTAL, false);
    }
}
