package com.cyreren.mehrab;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: it sets the content view, puts the toolbar up as the action bar and,
 * once the bar is set up, hands the subclass the theme's colors through onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    public static class ThemeHelper {
        /**
         * True when the name of the context's theme contains name, ignoring case.
         */
        public boolean hasTheme(Context context, String name) {
            int theme = context.getApplicationInfo().theme;
            if (theme == 0) {
                return false;
            }
            try {
                return context.getResources().getResourceEntryName(theme).toLowerCase()
                        .contains(name.toLowerCase());
            } catch (Resources.NotFoundException e) {
                return false;
            }
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * The subclass's onCreate has finished its views by now, so the swatch can color them.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary), -1);
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Called once the toolbar is set up, with its background and body text colors; -1 means the
     * theme gives none.
     */
    protected void onToolbarSwatchReady(int background, int body) {
    }

    /**
     * Ends a subclass's onCreateOptionsMenu once it has inflated its own menu; the flag tells
     * whether common items were wanted, and this app adds none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called once the screen is up, when ads may be loaded.
     */
    public void onDelayedAdLoad() {
    }
}
