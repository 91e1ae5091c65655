/*
 * Base for screens that own a toolbar inside a navigation-drawer activity. Subclasses inflate
 * their own view and set toolbar; once the view is created, this class installs that toolbar as
 * the activity's action bar and binds a drawer toggle to it.
 */
package mellevel.alpha.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import mellevel.alpha.R;
import mellevel.alpha.activity.BaseActivity;

public class BaseFragment extends Fragment {
    protected Toolbar toolbar;
    ViewGroup container;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container is kept because the drawer is later found from its root view; the base
        // Fragment returns no view here, so subclasses must inflate their own.
        this.container = container;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((BaseActivity) getActivity()).setSupportActionBar(toolbar);

        DrawerLayout mDrawer = container.getRootView().findViewById(R.id.drawer);
        ActionBarDrawerToggle drawersToggle = new ActionBarDrawerToggle(
                getActivity(), mDrawer, toolbar, R.string.openDrawer, R.string.closeDrawer) {

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        mDrawer.setDrawerListener(drawersToggle);
        drawersToggle.syncState();
    }
}
