package mellevel.alpha.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * The app's screens; their fragments install their own toolbars as the action bar.
 */
public class BaseActivity extends AppCompatActivity {
}
