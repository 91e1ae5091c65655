// Stand-in for the fan layout manager's settings (not served here): the plain row that stands in
// for the fan draws no arcs, so the builder takes the values and keeps none.
package com.cleveroad.fanlayoutmanager;

import android.content.Context;

public class FanLayoutManagerSettings {

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        public Builder withFanRadius(boolean fanRadius) {
            return this;
        }

        public Builder withAngleItemBounce(float angle) {
            return this;
        }

        public Builder withViewHeightDp(float heightDp) {
            return this;
        }

        public Builder withViewWidthDp(float widthDp) {
            return this;
        }

        public FanLayoutManagerSettings build() {
            return new FanLayoutManagerSettings();
        }
    }
}
