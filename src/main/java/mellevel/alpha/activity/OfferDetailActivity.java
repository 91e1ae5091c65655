/*
 * The screen reads the Offer passed under the extra "offer", sets the toolbar's title and colour
 * from it, and inflates one row per stored task of that offer. The button in each row depends on
 * the task. Use-app tasks start usage tracking and launch the app. All other tasks open the task's
 * URL, and review tasks first copy the review suggestion and pass it to FloatingViewService.
 */
package mellevel.alpha.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import mellevel.alpha.R;
import mellevel.alpha.app.MyApplication;
import mellevel.alpha.data.OfferDbHandler;
import mellevel.alpha.data.model.Offer;
import mellevel.alpha.data.model.Task;
import mellevel.alpha.service.FloatingViewService;
import mellevel.alpha.util.Utils;

/**
 * One offer and its tasks, each with the button that does it: use the installed app for its
 * time, or open the task's link; a review task also offers the review suggestion.
 */
public class OfferDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offer_detail);
        // The caller must put a Serializable Offer under "offer"; without it, the lines below have
        // no offer to read.
        final Offer offer = (Offer) getIntent().getSerializableExtra("offer");

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(offer.getName());
        toolbar.setBackgroundColor(Utils.getResourceFromHex(offer.getBrandColor()));
        setSupportActionBar(toolbar);
        ((TextView) findViewById(R.id.offer_instruction)).setText(offer.getInstruction());

        ViewGroup taskList = findViewById(R.id.task_list);
        for (final Task task : OfferDbHandler.getInstance(this).getTasks(offer)) {
            // The row is inflated without attaching so it takes taskList's layout params, and it
            // is added at the end of the loop. Its name line reads, for example, "Open app ₹5" for
            // a task named Open app worth 5.
            View row = LayoutInflater.from(this).inflate(R.layout.item_task, taskList, false);
            ((TextView) row.findViewById(R.id.task_name)).setText(task.getName() + " \u20b9" + task.getAmount());
            ((TextView) row.findViewById(R.id.task_instruction)).setText(task.getInstruction());
            Button button = row.findViewById(R.id.task_button);
            if (Utils.isShowUseApp(offer, task)) {
                button.setText(Utils.getUseButtonText(task));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MyApplication.getInstance().getAppUsageUtil().startTrackingAndLaunchApp(OfferDetailActivity.this, offer);
                    }
                });
            } else {
                // A task that is neither install nor use, and is not type 7, counts as a review.
                // Type 7 tasks, and install or use tasks for which isShowUseApp is false, get
                // INSTALL and only open the link.
                final boolean review = !task.isTypeInstallOrUse() && task.getType() != 7;
                button.setText(review ? "REVIEW" : "INSTALL");
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (review) {
                            String suggestion = MyApplication.getInstance().getPrefManager().getReviewSuggestions();
                            // The suggestion is copied and handed to the floating view before the
                            // redirect starts, so it is already in place when the review page
                            // opens.
                            Utils.copyToClipboard(suggestion);
                            startService(new Intent(OfferDetailActivity.this, FloatingViewService.class)
                                    .putExtra("reviewSuggestion", suggestion));
                        }
                        // Each tap creates its own ProgressDialog for Utils.goToRedirectedURL.
                        Utils.goToRedirectedURL(OfferDetailActivity.this, new ProgressDialog(OfferDetailActivity.this), task.getUrl());
                    }
                });
            }
            taskList.addView(row);
        }
    }
}
