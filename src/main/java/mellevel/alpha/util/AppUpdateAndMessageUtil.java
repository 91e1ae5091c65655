/*
 * Builds and shows a popup from the message_popup layout that asks the user to update the app. The
 * popup has an "Update Now" button that opens the app's store page and, unless the update is
 * forced, a button that closes it. The constructor's context is used to inflate the layout, build
 * the dialog and start the store activity, so it needs to be a context that can show a dialog.
 */
package mellevel.alpha.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import mellevel.alpha.R;

public class AppUpdateAndMessageUtil {

    /**
     * Held for the object's lifetime and used for inflation, the dialog and startActivity alike.
     */
    Context context;

    public AppUpdateAndMessageUtil(Context context){
        this.context = context;
    }

    /**
     * Shows the message in a custom popup with an "Update Now" button that opens the store. The
     * negative button, which closes the popup, is hidden when the update is forced.
     */
    public void showAlertDialog(String message, final boolean forceUpdate){
        // Inflated with a null parent because setView attaches it later, so layout params on the
        // XML root are not applied.
        View view = LayoutInflater.from(context).inflate(R.layout.message_popup, null);


        final AlertDialog dialog = new AlertDialog.Builder(context).create();

        TextView tv_msg = view.findViewById(R.id.id_message);

        Button negativebtn = view.findViewById(R.id.negative_button);
        Button positivebtn = view.findViewById(R.id.positive_button);

        // In forced mode the close button is INVISIBLE rather than GONE, so it keeps its space.
        // setCancelable(false) stops back presses and outside taps from closing the dialog, so
        // nothing in the popup dismisses it.
        if(forceUpdate){
            negativebtn.setVisibility(View.INVISIBLE);
            positivebtn.setText("Update Now");
            dialog.setCancelable(false);
        }else {
            negativebtn.setVisibility(View.VISIBLE);
            positivebtn.setText("Update Now");
        }

        tv_msg.setText(message);

        negativebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                        dialog.dismiss();
            }
        });

        positivebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                  // Both modes open the store; the dialog stays.
                  final String appPackageName = context.getApplicationContext().getPackageName();
                  try {
                      context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                  } catch (ActivityNotFoundException anfe) {
                      context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                  }
            }
        });
        // The custom layout is set before show, so it replaces the default dialog content.
        dialog.setView(view);
        dialog.show();
    }

}
