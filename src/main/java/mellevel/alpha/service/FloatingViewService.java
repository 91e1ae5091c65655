package mellevel.alpha.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import mellevel.alpha.R;
import mellevel.alpha.app.MyApplication;

/**
 * Overlay shown over other apps with review suggestion text. Tapping the collapsed view expands
 * it, and dragging moves it.
 */
public class FloatingViewService extends Service {

    private WindowManager mWindowManager;
    private View mFloatingView;

    TextView suggestionTextView;

    String reviewSuggestion;

    public FloatingViewService() {
    }

    /**
     * A missing view counts as collapsed.
     */
    private boolean isViewCollapsed() {
        return mFloatingView == null || mFloatingView.findViewById(R.id.collapse_view).getVisibility() == View.VISIBLE;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //inflate our view
        mFloatingView = LayoutInflater.from(this).inflate(R.layout.layout_floating_widget, null);

        this.suggestionTextView = mFloatingView.findViewById(R.id.suggestionTextTV);

        //add the view to the window.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );

        //Specify the view position
        params.gravity = Gravity.TOP | Gravity.LEFT;        //Initially view will be added to top-left corner
        // With top-left gravity, x and y are pixel offsets from the top-left corner, so the view
        // starts 100 px down.
        params.x = 0;
        params.y = 100;

        //Add the view to the window
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // TYPE_PHONE needs the draw-over-other-apps permission. FLAG_NOT_FOCUSABLE keeps key input
        // with the app underneath.
        mWindowManager.addView(mFloatingView, params);


        //The root element of the collapsed view layout
        final View collapseView = mFloatingView.findViewById(R.id.collapse_view);

        //The root element of the expanded view layout
        final View expandedContainer = mFloatingView.findViewById(R.id.expanded_container);

        //Set the close button.
        ImageView closeButtonCollapsed = mFloatingView.findViewById(R.id.close_btn);
        // stopSelf leads to onDestroy, which removes the view from the window.
        closeButtonCollapsed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //close the service and remove the from from the window
                stopSelf();
            }
        });

        //Set the close button
        ImageView closeButtonExpanded = mFloatingView.findViewById(R.id.close_btn_expanded);
        // This button only collapses the view. The service keeps running.
        closeButtonExpanded.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collapseView.setVisibility(View.VISIBLE);
                expandedContainer.setVisibility(View.GONE);
            }
        });

        //Drag and move floating view using user's touch action.
        mFloatingView.findViewById(R.id.root_container).setOnTouchListener(new View.OnTouchListener() {
            // Window and finger positions captured at ACTION_DOWN. Moves are applied as offsets
            // from these.
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        //remember the initial position
                        initialX = params.x;
                        initialY = params.y;
                        //get the touch location
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        // Returning true on DOWN is needed to receive the later MOVE and UP
                        // events.
                        return true;

                    case MotionEvent.ACTION_UP:
                        // Under 10 px of movement on both axes counts as a tap. A release at (4,
                        // -7) expands the view; (12, 0) is a drag.
                        int xDiff = (int) (event.getRawX() - initialTouchX);
                        int yDiff = (int) (event.getRawY() - initialTouchY);

                        //the check for region is return if we click on int view's display the
                        //view will be expanded.
                        if (Math.abs(xDiff) < 10 && Math.abs(yDiff) < 10 && isViewCollapsed()){
                            //when user click on the image show the expanded region
                            collapseView.setVisibility(View.GONE);
                            expandedContainer.setVisibility(View.VISIBLE);
                        }
                        return true;

                    // New position is the start position plus the finger's raw screen
                    // displacement. For example, start (0, 100) moved by (30, -20) gives (30, 80).
                    case MotionEvent.ACTION_MOVE:
                        //calculate the x and y coridrnates of the view.
                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);

                        //update the layout with new x and y coordinates
                        mWindowManager.updateViewLayout(mFloatingView, params);

                        return true;
                }
                return false;
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A suggestion in the intent takes precedence. Otherwise the stored suggestions are shown.
        if (intent != null && intent.getExtras() != null && intent.getExtras().get("reviewSuggestion") != null) {
            this.reviewSuggestion = (String) intent.getExtras().get("reviewSuggestion");
            this.suggestionTextView.setText(this.reviewSuggestion);
        } else {
            this.suggestionTextView.setText(MyApplication.getInstance().getPrefManager().getReviewSuggestions());
        }
        // If killed, the service restarts with the last intent, so the same suggestion is shown
        // again.
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mFloatingView != null) mWindowManager.removeView(mFloatingView);
    }
}
