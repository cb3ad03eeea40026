package com.ixlerel.dev16586.app790736;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: lays out the screen, sets its toolbar up as the action bar and
 * navigates up to a parent screen that the app holds.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Finds the first of a screen's parent screens that the app declares.
     */
    public static class ParentActivityHelper {

        /**
         * The navigation style names how the app joins its screens; each style leads up to the
         * screens named as parents.
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            return findParent(activity) != null;
        }

        Intent findParent(AndromoActivity activity) {
            for (String className : activity.getParentClassNamesArray()) {
                final Intent intent = new Intent().setClassName(activity, className);
                if (!className.equals(activity.getClass().getName())
                        && activity.getPackageManager().resolveActivity(intent, 0) != null) {
                    return intent;
                }
            }
            return null;
        }
    }

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * A detail screen always leads back to the screen that opened it.
     */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    /**
     * False leaves the window colours to the theme.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            final Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
    }

    /**
     * The screen's views exist by now: the toolbar colour is handed to the screen.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.getColorAttr(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Tells the screen the colour behind its toolbar (-1 for none) and the toolbar's text colour
     * (-1 to read it from the toolbar theme).
     */
    protected void onToolbarSwatchReady(int swatch, int toolbarColor) {
    }

    /**
     * Called when ads may load after the screen has started; the ad stand-in loads at once, so
     * nothing waits for this here.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * The screen has filled the menu; this base adds no items of its own to it.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            final Intent parent = new ParentActivityHelper().findParent(this);
            if (parent != null && !isDetailActivity()) {
                startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
