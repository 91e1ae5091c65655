/*
 * Handles the install-referrer broadcast. It stores the raw referrer string, then decodes it as
 * URL query parameters and saves a referrer code when the parameters identify an in-app referral.
 * Finally it passes the intent on to the analytics campaign receiver.
 */
package mellevel.alpha.receiver;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

import mellevel.alpha.app.MyApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class ReferralReceiver extends CampaignTrackingReceiver {
    final String tag = ReferralReceiver.class.getSimpleName();

    private void trackReferrerAttributes(String refer, Context context) {
        String referrer;
        try {
            // IllegalArgumentException is caught because malformed percent escapes such as "%zz"
            // make decode throw; such input is dropped silently.
            referrer = URLDecoder.decode(refer, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException uee) {
            return;
        }
        if (TextUtils.isEmpty(referrer)) {
            return;
        }
        // The "?" turns the bare referrer into a query string that Uri can parse. For example,
        // "utm_source=app&utm_campaign=app_referral&utm_content=AB12" yields source "app",
        // campaign "app_referral" and code "AB12".
        Uri uri = Uri.parse("?" + referrer);
        String source = uri.getQueryParameter("utm_source");
        String campaign = uri.getQueryParameter("utm_campaign");
        String code = uri.getQueryParameter("utm_content");

        // The code is saved only when all three values are present, the campaign is exactly
        // "app_referral" and the source is exactly "app"; otherwise nothing is stored.
        if (!TextUtils.isEmpty(campaign) &&
                !TextUtils.isEmpty(source) &&
                !TextUtils.isEmpty(code) &&
                campaign.equals("app_referral") && source.equals("app")) {
            MyApplication.getInstance().getPrefManager().setReferrerCode(code);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        // The raw string is stored before parsing, so it is kept even when decoding or the
        // parameter checks fail.
        if (referrer != null) {
            MyApplication.getInstance().getPrefManager().setRawRefer(referrer);
            trackReferrerAttributes(referrer, context);
        }
        // Hands the referrer on to analytics' campaign tracking.
        super.onReceive(context, intent);
    }
}
