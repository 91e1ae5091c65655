/*
 * Static helpers built on the application singleton: clipboard access, reading this app's version
 * and install source, support email text, resolving redirect chains and opening links or the Play
 * Store, choosing task and offer button states, and drawing text into a bitmap.
 * getFinalRedirectedUri does the network work and goToRedirectedURL runs it off the main thread
 * before handing the result to goToURL. The task helpers combine Task fields with
 * isInstalledFromPlaystore and isPackageInstalled. None of the methods keep state of their own.
 */
package mellevel.alpha.util;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import mellevel.alpha.app.AppConfig;
import mellevel.alpha.app.MyApplication;
import mellevel.alpha.data.TaskDbHandler;
import mellevel.alpha.data.model.Offer;
import mellevel.alpha.data.model.Task;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;

public class Utils {

    public static void clearClipboard() {
        // This stores a clip holding an empty string rather than removing the clip, so
        // getTextFromClipBoard still finds one item and returns "" instead of the stored review
        // suggestions.
        copyToClipboard("");
    }

    public static void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) MyApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("simple text", text);
        clipboard.setPrimaryClip(clip);
    }

    public static String getAppVersion() {
        // Stays "" if the package lookup fails, after the exception is reported through
        // trackException.
        String versionName = "";
        try {
            PackageInfo pInfo = MyApplication.getInstance().getPackageManager().getPackageInfo(MyApplication.getInstance().getApplicationContext().getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            MyApplication.getInstance().trackException(e);
        }
        return versionName;
    }

    public static int getAppVersionCode() {
        Context context = MyApplication.getInstance();
        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            MyApplication.getInstance().trackException(e);
            // 0 is the fallback when this app's own package info can't be read.
            return 0;
        }
        return info.versionCode;
    }

    public static String getEmailBody() {
        // Builds the support email body from the stored mobile number, getAppVersion() (which may
        // be "") and the OS release.
        return "---------- DETAILS ---------\n" +
                "Mobile: " + MyApplication.getInstance().getPrefManager().getMobileNumber() + "\n" +
                "App Version: " + Utils.getAppVersion() + "\n" +
                "OS Version: " + Build.VERSION.RELEASE + "\n" +
                "---------------------------------\n\n";
    }

    public static String getEmailSubject() {
        return AppConfig.APP_NAME + " Query #" + MyApplication.getInstance().getPrefManager().getMobileNumber();
    }

    /**
     * Uri is returned unchanged if its string is not a valid URL, or if the final URL can't be
     * turned into a URI.
     */
    public static Uri getFinalRedirectedUri(Uri uri) {
        URL url = null;
        try {
            url = new URL(uri.toString());
            // Follows redirects manually until no Location header is left, at most 20 hops as
            // HttpURLConnection itself allows, so a cycle ends. A relative Location is resolved
            // against the current URL.
            for (int hops = 0; hops < 20; hops++) {
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setInstanceFollowRedirects(false);
                // When a response has no Location header, building a URL from a null spec throws,
                // and the empty catch ends the loop. url then still holds the last address
                // reached. Network errors end the loop the same way.
                url = new URL(url, connection.getHeaderField("Location"));
            }
        } catch (Exception e) {
        }
        if (url != null) {
            try {
                // Converts through java.net.URI to get an android Uri; on a syntax error the
                // caller's original uri is kept.
                uri = Uri.parse(url.toURI().toString());
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        return uri;
    }

    public static Uri getFinalRedirectedUri(String urlString) {
        return getFinalRedirectedUri(Uri.parse(urlString));
    }

    public static String getGoogleAdvertiserId() {
        AdvertisingIdClient.Info adInfo = null;
        try {
            // Any failure here leaves adInfo null, and the NullPointerException caught below turns
            // that into a null return.
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(MyApplication.getInstance());
        } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        String advertisingId = null;
        try {
            advertisingId = adInfo.getId();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return advertisingId;
    }

    public static int getResourceFromHex(String color) {
        // Black is the fallback for any length other than 6 or 7; text of the right length that is
        // not hex throws NumberFormatException from Integer.valueOf.
        int colorRes = Color.rgb(0x00, 0x00, 0x00);
        // Seven characters means a leading '#', which is skipped: "#FF8000" splits into FF, 80 and
        // 00, giving rgb(255, 128, 0).
        if (color.length() == 7) {
            String hex_red = color.substring(1, 3);
            String hex_green = color.substring(3, 5);
            String hex_blue = color.substring(5, 7);
            colorRes = Color.rgb(Integer.valueOf(hex_red, 16), Integer.valueOf(hex_green, 16), Integer.valueOf(hex_blue, 16));
        } else if (color.length() == 6) {
            String hex_red = color.substring(0, 2);
            String hex_green = color.substring(2, 4);
            String hex_blue = color.substring(4, 6);
            colorRes = Color.rgb(Integer.valueOf(hex_red, 16), Integer.valueOf(hex_green, 16), Integer.valueOf(hex_blue, 16));
        }
        return colorRes;
    }

    public static CharSequence getTextFromClipBoard() {
        ClipboardManager clipboard = (ClipboardManager) MyApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        CharSequence clipboardText;
        if (clip != null && clip.getItemCount() > 0) {
            clipboardText = clip.getItemAt(0).coerceToText(MyApplication.getInstance());
        } else {
            // With no clip, the review suggestions saved in preferences are returned instead.
            clipboardText = MyApplication.getInstance().getPrefManager().getReviewSuggestions();
        }
        return clipboardText;
    }

    public static String getUseButtonText(Task task) {
        String btnText;
        if (task.isTypeInstallOrUse() && task.getUseTime() != 0) {
            // Remaining seconds: useTime 30 with usedTime 12 gives "USE FOR 18 seconds"; once
            // usedTime reaches useTime the plain label is used.
            int useSeconds = task.getUseTime() - task.getUsedTime();
            if (useSeconds > 0) {
                btnText = "USE FOR " + useSeconds + " seconds";
            } else {
                btnText = "USE APP";
            }
        } else {
            btnText = "USE APP";
        }
        return btnText;
    }

    public static void goToPlaystore(Context context, String packageName) {
        try {
            // The market scheme opens the Play Store app; if no activity handles it, the web page
            // is opened instead, and that second call is not guarded.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static void goToRedirectedURL(final Context context, final ProgressDialog progressDialog, final Uri uri) {
        // The dialog is shown on the main thread, getFinalRedirectedUri runs on a background
        // thread, then the dialog is dismissed and the resolved Uri is opened. Redirects are
        // therefore never resolved on the UI thread.
        new AsyncTask<Void, Void, Uri>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (progressDialog != null) {
                    progressDialog.show();
                }
            }

            @Override
            protected Uri doInBackground(Void... params) {
                return Utils.getFinalRedirectedUri(uri);
            }

            @Override
            protected void onPostExecute(Uri uri) {
                super.onPostExecute(uri);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                Utils.goToURL(context, uri);
            }
        }.execute();
    }

    public static void goToRedirectedURL(Context context, ProgressDialog progressDialog, String urlString) {
        goToRedirectedURL(context, progressDialog, Uri.parse(urlString));
    }

    public static void goToURL(Context context, String urlString) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(urlString));
        // Checking for a handler first means a missing browser gives a toast instead of an
        // ActivityNotFoundException.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            Toast.makeText(context, "Browser not found.", Toast.LENGTH_SHORT).show();
        }
    }

    public static void goToURL(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            Toast.makeText(context, "Browser not found.", Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean isInstalledFromPlaystore(String packageName) {
        try {
            final String installer = MyApplication.getInstance().getPackageManager()
                    .getInstallerPackageName(packageName);
            // True only when the recorded installer is the Play Store package; a null installer
            // (for example a sideloaded app) gives false.
            return !TextUtils.isEmpty(installer) && installer.equals("com.android.vending"); // Google play.
        } catch (Throwable e) {
            MyApplication.getInstance().trackException((Exception) e);
            return false;
        }
    }

    /// Check if package is installed or not
    public static boolean isPackageInstalled(String packagename) {
        PackageManager pm = MyApplication.getInstance().getPackageManager();
        try {
            // The returned info is not used; only whether NameNotFoundException is thrown matters.
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isShowUseApp(Offer offer, Task task) {
        // && binds tighter than ||, so a task of type 7 shows the use option whatever its status
        // or install source.
        return task.isTypeInstall() && task.getStatus() == 0 && isInstalledFromPlaystore(offer.getPackageName()) ||
                task.getType() == 7;
    }

    public static boolean isTypeInstallAndAlreadyInstalled(Context context, Task task, String packageName) {
        // True only if no local record exists for the task id, status is not 2, the task is an
        // install type and the package is present on the device.
        return TaskDbHandler.getInstance(context).get(task.getId()) == null && task.getStatus() != 2 && task.isTypeInstall() &&
                Utils.isPackageInstalled(packageName);
    }

    public static boolean showFab(Offer offer, Task task) {
        // The exact negation of the first clause of isShowUseApp, so for a type 7 task both this
        // and isShowUseApp can be true.
        return !task.isTypeInstall() ||
                task.getStatus() != 0 ||
                !isInstalledFromPlaystore(offer.getPackageName());
    }

    public static Bitmap textAsBitmap(String text, float textSize, int textColor) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.LEFT);
        // The baseline sits at the ascent's magnitude, so glyph tops start at y = 0.
        float baseline = -paint.ascent(); // ascent() is negative
        int width = (int) paint.measureText(text);
        // Height is ascent plus descent: an ascent of -28 and a descent of 7 give baseline 28 and
        // height 35. Empty text measures 0 wide, which createBitmap rejects.
        int height = (int) (baseline + paint.descent());
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawText(text, 0, baseline, paint);
        return image;
    }
}
