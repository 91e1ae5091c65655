/*
 * Turns on automatic sync and requests an immediate sync for the app's account and the content
 * authority named by R.string.authority. Both calls take the account from MyApplication's
 * AccountUtil.
 */
package mellevel.alpha.util;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import mellevel.alpha.R;
import mellevel.alpha.app.MyApplication;

public class SyncUtil {
    private String TAG = SyncUtil.class.getSimpleName();

    private Context context;
    public SyncUtil(Context context){
        this.context = context;
    }
    public void setSyncSettings(){
        // This only marks the account and authority for automatic syncing and starts no sync
        // itself.
        ContentResolver.setSyncAutomatically(MyApplication.getInstance().getAccountUtil().getAccount(), context.getString(R.string.authority), true);
    }

    public void syncNow() {
        // Pass the settings flags by inserting them in a bundle
        Bundle settingsBundle = new Bundle();
        // MANUAL makes the request ignore the automatic-sync and backoff settings, and EXPEDITED
        // places it at the front of the sync queue.
        settingsBundle.putBoolean(
                ContentResolver.SYNC_EXTRAS_MANUAL, true);
        settingsBundle.putBoolean(
                ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

       /*
       * Request the sync for the app's account, authority, and
       * manual sync settings
       */
        ContentResolver.requestSync(MyApplication.getInstance().getAccountUtil().getAccount(),
                MyApplication.getInstance().getResources().getString(R.string.authority), settingsBundle);
    }



}
