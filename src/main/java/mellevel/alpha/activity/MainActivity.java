/*
 * Before any layout is set, the activity checks for an account and, if there is none, starts
 * LoginActivity and finishes. Otherwise it wires the drawer so that each menu choice replaces the
 * one fragment in the container.
 */
package mellevel.alpha.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;

import mellevel.alpha.R;
import mellevel.alpha.app.MyApplication;
import mellevel.alpha.fragment.HistoryFragment;
import mellevel.alpha.fragment.HomeFragment;
import mellevel.alpha.fragment.RedeemFragment;
import mellevel.alpha.fragment.ReferFragment;

/**
 * The launcher: the drawer and the screen it opens, Home first. Without an account the user
 * signs in first.
 */
public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

    private DrawerLayout drawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The return keeps onCreate from inflating the layout after finish(). LoginActivity opens
        // this screen again once an account exists.
        if (!MyApplication.getInstance().getAccountUtil().hasAccount()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        drawer = findViewById(R.id.drawer);
        ((NavigationView) findViewById(R.id.navigation)).setNavigationItemSelectedListener(this);
        // On recreation the fragment manager restores whichever screen was showing, so Home is
        // added only on a fresh start.
        if (savedInstanceState == null) showFragment(new HomeFragment());
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_history:
                showFragment(new HistoryFragment());
                break;
            case R.id.nav_redeem:
                showFragment(new RedeemFragment());
                break;
            case R.id.nav_refer:
                showFragment(new ReferFragment());
                break;
            // Home's own item and any unknown id both land here.
            default:
                showFragment(new HomeFragment());
        }
        drawer.closeDrawers();
        return true;
    }

    private void showFragment(Fragment fragment) {
        // commitNow applies the replace before returning, so the drawer closes over the new
        // screen.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitNow();
    }
}
