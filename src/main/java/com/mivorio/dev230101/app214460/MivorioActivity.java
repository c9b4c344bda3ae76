/*
 * In onCreate it lets the subclass set its layout, then shows or hides the support action bar
 * according to isToolbarEnabled, and schedules onDelayedAdLoad one second later on a handler of
 * the creating thread; onDestroy cancels that post. The abstract methods declare what each screen
 * must report about itself. ThemeHelper matches a name against the entry name of the application's
 * theme.
 */
package com.mivorio.dev230101.app214460;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.Locale;

/**
 * Base of the app's screens: sets the content view through the setContentView() hook, shows or
 * hides the action bar, and asks the screen to load its ads a moment after creation.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    private static final long AD_LOAD_DELAY_MILLISECS = 1000L;

    /**
     * Created on the main thread together with the activity, so the delayed ad load runs there.
     */
    private final Handler adHandler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public final void run() {
            onDelayedAdLoad();
        }
    };

    public static class ThemeHelper {

        public ThemeHelper() {
        }

        /**
         * True when the application's theme name contains the given name, ignoring case.
         */
        boolean hasTheme(Context context, String name) {
            int theme = context.getApplicationInfo().theme;
            // A theme id of 0 means no theme and returns false before getResourceEntryName, which
            // cannot resolve it; otherwise the check is a lowercase substring match, so
            // hasTheme(ctx, "Dark") is true for an entry named "AppThemeDark".
            return theme != 0 && context.getResources().getResourceEntryName(theme).toLowerCase(Locale.US)
                    .contains(name.toLowerCase(Locale.US));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled())
                actionBar.show();
            else
                actionBar.hide();
        }
        adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLISECS);
    }

    @Override
    protected void onDestroy() {
        // Removing the pending post keeps onDelayedAdLoad from running on a destroyed screen when
        // it closes within the first second.
        adHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Toolbar colours picked for the screen; -1 means no colour.
     */
    protected void onToolbarSwatchReady(int color, int titleColor) {
    }

    /**
     * Runs once, a moment after onCreate.
     */
    protected void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        // Without an action bar the title goes to the activity window instead.
        if (actionBar != null)
            actionBar.setTitle(resId);
        else
            setTitle(resId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSearch) {
        return super.onCreateOptionsMenu(menu);
    }
}
