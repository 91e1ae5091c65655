/*
 * Reacts to a package being installed. If the package passes Utils.isInstalledFromPlaystore and
 * matches a stored offer, it looks for that offer's first pending task of type 1 or 2. For that
 * task it shows a toast with the required use time and reward, and brings OfferDetailActivity to
 * the front with the offer.
 */
package mellevel.alpha.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import mellevel.alpha.activity.OfferDetailActivity;
import mellevel.alpha.data.OfferDbHandler;
import mellevel.alpha.data.model.Offer;
import mellevel.alpha.data.model.Task;
import mellevel.alpha.util.Utils;

public class InstallBroadcastReceiver extends BroadcastReceiver {

    private final String TAG = InstallBroadcastReceiver.class.getSimpleName();


    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
            // Package added, this intent is for all packages.

            // get package name from intent
            Uri data = intent.getData();
            // For a package URI the scheme-specific part is the bare package name, e.g.
            // "package:com.example.app" gives "com.example.app".
            String pkgName = data.getSchemeSpecificPart();


            if (Utils.isInstalledFromPlaystore(pkgName)) {
                OfferDbHandler offerDbHandler = OfferDbHandler.getInstance(context);
                Offer offer = offerDbHandler.fromPackageName(pkgName);
                if (offer != null) {
                    for (Task task : offerDbHandler.getTasks(offer)) {
                        // Only tasks whose type is 1 or 2 and whose status is 0 qualify.
                        if ((task.getType() == 1 || task.getType() == 2) && task.getStatus() == 0) {
                            Toast.makeText(context, "Use " + offer.getName() + " for " + task.getUseTime() + " seconds to get \u20b9" + task.getAmount() + " credits.", Toast.LENGTH_SHORT).show();
                            // load offer in foreground
                            Intent offerIntent = new Intent(context, OfferDetailActivity.class);
                            offerIntent.putExtra("offer", offer);
                            // NEW_TASK is required to start an activity from a receiver's
                            // non-activity context. The CLEAR flags replace whatever task stack
                            // the app had.
                            offerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            context.startActivity(offerIntent);
                            // Stops at the first qualifying task, so at most one toast and one
                            // launch happen per install.
                            return;
                        }
                    }
                }
            }
        }
    }
}
