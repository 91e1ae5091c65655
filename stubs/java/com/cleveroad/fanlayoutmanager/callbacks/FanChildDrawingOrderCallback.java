// Stand-in for the fan layout manager's drawing order (not served here): cards of the plain row
// are drawn in their order.
package com.cleveroad.fanlayoutmanager.callbacks;

import android.support.v7.widget.RecyclerView;

import com.cleveroad.fanlayoutmanager.FanLayoutManager;

public class FanChildDrawingOrderCallback implements RecyclerView.ChildDrawingOrderCallback {
    public FanChildDrawingOrderCallback(FanLayoutManager layoutManager) {
    }

    @Override
    public int onGetChildDrawingOrder(int childCount, int i) {
        return i;
    }
}
