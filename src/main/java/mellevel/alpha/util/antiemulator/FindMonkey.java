package mellevel.alpha.util.antiemulator;

import android.app.ActivityManager;

public class FindMonkey {
    /**
     * returns true if user is monkey
     */
    public static boolean isUserAMonkey() {
        return ActivityManager.isUserAMonkey();
    }

}
