package com.mivorio.dev546104.app964280;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens: sets the screen's layout through the setContentView() hook, makes
 * the layout's toolbar (R.id.toolbar) the action bar, hands the toolbar colours and a delayed ad
 * load to the screen, and navigates up to the first parent screen this app declares.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /** How long after the screen is up onDelayedAdLoad() runs. */
    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a screen has a parent screen to go up to.
     */
    public static class ParentReachabilityChecker {
        /**
         * True when a class the screen's getParentClassNamesArray() names is an activity of this
         * app. The style the screens pass ("material") does not change the answer.
         */
        public boolean isReachable(Activity activity, String style) {
            return activity instanceof MivorioActivity
                    && ((MivorioActivity) activity).findParentClassName() != null;
        }
    }

    /** Sets the screen's layout; called from onCreate, so the screen's onCreate finds its views. */
    protected abstract void setContentView();

    /** Called once the toolbar colours are known; -1 means no swatch (or text) colour. */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    protected abstract String getActivityTitleForAnalytics();

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /** Every screen answers false: the window keeps the theme's colours. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** True: the layout's toolbar becomes the action bar. */
    protected abstract boolean isToolbarEnabled();

    /** Every screen answers false: it is a list, not a detail screen. */
    protected boolean isDetailActivity() {
        return false;
    }

    /** Whether the action bar offers up navigation to a parent screen. */
    protected abstract boolean isParentReachable();

    /** Class names of the parent screens, the preferred first. */
    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar takes its colours from the toolbar theme alone; there is no swatch colour.
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(-1, -1);
        }
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Runs some time after the screen is up; the screens load their ad here. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Completes the options menu the screen has inflated. The screens pass false for
     * extraItems: the base adds no items of its own.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean extraItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String parent = item.getItemId() == android.R.id.home && isParentReachable()
                ? findParentClassName() : null;
        if (parent != null) {
            startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first class of getParentClassNamesArray() that this app declares as an activity, or null. */
    private String findParentClassName() {
        for (String name : getParentClassNamesArray()) {
            try {
                getPackageManager().getActivityInfo(new ComponentName(this, name), 0);
                return name;
            } catch (PackageManager.NameNotFoundException e) {
                // not an activity of this app: try the next
            }
        }
        return null;
    }
}
