package com.TalriVan.LaguKatholikMadahBakti;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;

import android.support.v4.app.FragmentActivity;

/**
 * Base of every screen: content view hook, action bar with Up navigation, the delayed ad load
 * and the toolbar colours.
 */
public abstract class AndromoActivity extends FragmentActivity {

    /**
     * Bound to the main looper, so the delayed ad load runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * This flag belongs to one instance. A recreated activity posts again, but later resumes of
     * the same instance do not.
     */
    private boolean delayedAdLoadPosted;

    /** Decides Up navigation from the activity's getParentClassNamesArray(). */
    public static class ParentChecker {

        public ParentChecker() {
        }

        /** True when the activity names a parent class that can be loaded. The theme is unused. */
        public boolean isReachable(Activity activity, String themeName) {
            return (activity instanceof AndromoActivity)
                    && (findParentClass(((AndromoActivity) activity).getParentClassNamesArray()) != null);
        }

        /**
         * Returns the first name that loads, in array order. A null or empty array, or one where
         * no name loads, gives null.
         */
        static Class<?> findParentClass(String[] classNames) {
            if (classNames == null) {
                return null;
            }
            for (String className : classNames) {
                try {
                    return Class.forName(className);
                } catch (ClassNotFoundException e) {
                    // Not in this build: try the next candidate.
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Given the application context, not the activity.
        NetworkState.setContext(getApplicationContext());
        // Runs before the action bar is fetched, so the subclass layout is in place first.
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.show();
                // Up is shown for a loadable parent or for a detail screen. With no parent, Up
                // finishes the activity.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable() || isDetailActivity());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1 stands for "unresolved" here and in onToolbarSwatchReady.
        int toolbarColor = -1;
        TypedValue value = new TypedValue();
        if (getTheme().resolveAttribute(R.attr.colorPrimary, value, true)
                && (value.type >= TypedValue.TYPE_FIRST_COLOR_INT)
                && (value.type <= TypedValue.TYPE_LAST_COLOR_INT)) {
            toolbarColor = value.data;
        }
        // The status bar is coloured only when the subclass opts in and colorPrimary resolved. The
        // flag is what lets the window paint a status bar colour.
        if (getHandleCustomWindowColor() && (toolbarColor != -1)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(toolbarColor);
        }
        onToolbarSwatchReady(toolbarColor, -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!delayedAdLoadPosted) {
            // Set before posting, so pausing and resuming again never queues a second load.
            delayedAdLoadPosted = true;
            // Nothing in this class removes the callback, so it fires 1 s later even if the
            // activity has paused since.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onDelayedAdLoad();
                }
            }, 1000L);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = ParentChecker.findParentClass(getParentClassNamesArray());
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // An existing parent instance in the task is brought forward and the activities
                // above it are finished, instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                // With no loadable parent, Up acts like Back.
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The screen's menu items are its own: the base adds none. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return true;
    }

    /** Sets the content view; called first from onCreate. */
    protected void setContentView() {
    }

    public void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** When true, the status bar takes the theme's colorPrimary. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Candidate Up targets, fully qualified class names. */
    public String[] getParentClassNamesArray() {
        // Empty by default, so Up is offered only on detail screens.
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return new ParentChecker().isReachable(this, null);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Called once from onPostCreate with the theme's colorPrimary (-1 if unresolved) and -1. */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    /** Posted once, 1 s after the first onResume. */
    public void onDelayedAdLoad() {
    }
}
