// Stand-in for Fabric (not served here): crash reporting is a host service; this only takes
// the kits so that the application starts.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Object... kits) {
    }
}
