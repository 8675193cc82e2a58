package com.drarivex.rnaitsong;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view through the setContentView() hook, puts the
 * Toolbar in place of the action bar and tells the subclass the toolbar colours once its onCreate
 * has run.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        if (!getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtil.getAttrColor(this, R.attr.colorPrimaryDark));
        }
    }

    /**
     * Runs after the subclass's onCreate, so views it inflated there (such as a ViewStub) exist.
     * -1 for both colours means the toolbar has no swatch of its own and the theme decides.
     */
    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
    }

    protected void setToolbarTitle(final int titleRes) {
        setTitle(titleRes);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        }
    }

    /**
     * The subclass has inflated its items; the menu is shown when it has a visible item, or always
     * when showWhenEmpty is set.
     */
    protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean showWhenEmpty) {
        return super.onCreateOptionsMenu(menu) && (showWhenEmpty || menu.hasVisibleItems());
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when ads may load again; this base shows no ads of its own.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * background and foreground are colours, -1 where the toolbar gives none.
     */
    protected void onToolbarSwatchReady(final int background, final int foreground) {
    }

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * A screen has a parent to go up to when the list of parent classes names another screen than
     * itself. The style names the navigation look and does not change the answer.
     */
    public static class ParentChecker {
        public boolean isReachable(final AndromoActivity activity, final String style) {
            final String own = activity.getClass().getSimpleName();
            for (String name : activity.getParentClassNamesArray()) {
                if (!own.equals(name)) {
                    return true;
                }
            }
            return false;
        }
    }
}
