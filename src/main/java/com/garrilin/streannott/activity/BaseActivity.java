package com.garrilin.streannott.activity;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.garrilin.streannott.R;
import com.garrilin.streannott.application.AppController;
import com.garrilin.streannott.fragment.BackHandledFragment;

/**
 * Base of the app's AppCompat screens: snackbars, a full-screen busy indicator, the fragment that
 * gets Back first, and the visibility flag that AppController keeps.
 */
public class BaseActivity extends AppCompatActivity implements BackHandledFragment.BackHandlerInterface {

    protected BackHandledFragment selectedFragment;

    private View globalProgress;
    private boolean mainMenuShown;

    @Override
    public void setSelectedFragment(BackHandledFragment fragment) {
        selectedFragment = fragment;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppController.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppController.activityPaused();
    }

    public void showSnackbarMessage(String message) {
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
    }

    public void showSnackbarMessage(int messageResId) {
        showSnackbarMessage(getString(messageResId));
    }

    public void showSnackbarMessageWithAction(String message, String actionText, View.OnClickListener action) {
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_INDEFINITE)
                .setAction(actionText, action)
                .show();
    }

    // The action only dismisses the snackbar, which Snackbar does after any action click.
    public void showSnackbarMessageWithAction(String message, String actionText) {
        showSnackbarMessageWithAction(message, actionText, view -> {
        });
    }

    public void showSnackbarMessageWithAction(int messageResId, int actionTextResId, View.OnClickListener action) {
        showSnackbarMessageWithAction(getString(messageResId), getString(actionTextResId), action);
    }

    public void showSnackbarMessageWithAction(int messageResId, int actionTextResId) {
        showSnackbarMessageWithAction(getString(messageResId), getString(actionTextResId));
    }

    /**
     * A dimmed, touch-absorbing overlay with a spinner over the whole content. It is added on first
     * use, and again if setContentView has replaced the content since.
     */
    protected void showGlobalProgress() {
        if (globalProgress == null || globalProgress.getParent() == null) {
            FrameLayout overlay = new FrameLayout(this);
            overlay.setClickable(true);
            overlay.setBackgroundColor(0x80000000);
            overlay.addView(new ProgressBar(this), new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            ((ViewGroup) findViewById(android.R.id.content)).addView(overlay, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            globalProgress = overlay;
        }
        globalProgress.setVisibility(View.VISIBLE);
        globalProgress.bringToFront();
    }

    protected void hideGlobalProgress() {
        if (globalProgress != null) {
            globalProgress.setVisibility(View.GONE);
        }
    }

    /**
     * The app's main menu is the options menu; each call opens it or closes it again.
     */
    protected void showOrHideMainMenu() {
        if (mainMenuShown) {
            closeOptionsMenu();
        } else {
            openOptionsMenu();
        }
        mainMenuShown = !mainMenuShown;
    }

    /**
     * Content of the plain screens: the layout with the screen's title, also set on the action bar.
     */
    protected void setPlainContent(int titleResId) {
        setContentView(R.layout.activity_plain);
        setTitle(titleResId);
        ((TextView) findViewById(R.id.plain_title)).setText(titleResId);
    }
}
