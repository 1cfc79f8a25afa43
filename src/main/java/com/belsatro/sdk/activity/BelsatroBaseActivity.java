package com.belsatro.sdk.activity;

import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.belsatro.sdk.service.BelsatroEventService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.util.OnBackListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every activity of the app (splash, screens, the CCT and TWA trampolines): back handling
 * through {@link OnBackListener}s, fragment changes in a container, window colours and the app's
 * event bus. The events reach {@link #handleMessage(Message)} while the activity exists.
 */
public class BelsatroBaseActivity extends AppCompatActivity implements Handler.Callback {

    private final String logTag = getClass().getSimpleName();

    private final List<OnBackListener> onBackListeners = new ArrayList<>();

    /**
     * The fragment last put in a container by changeFragment; null again once it is removed.
     */
    protected Fragment currentFragment;

    protected String title;
    protected String subTitle;

    /**
     * The colours last set through setStatusBarColor / setNavigationBarColor; null until then.
     */
    protected Integer currentStatusBarColor;
    protected Integer currentNavigationBarColor;

    /**
     * True only between onResume and onPause.
     */
    protected boolean activityOnTop = false;

    /**
     * Window width in pixels, read in onCreate and again on each configuration change.
     */
    protected int width;

    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            BelsatroBaseActivity.this.handleOnBackPressed();
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        width = BelsatroUtil.view().getWindowWidth(this);
        getOnBackPressedDispatcher().addCallback(this, backCallback);
        BelsatroEventService.getInstance().addCallback(this);
    }

    @Override
    public void onDestroy() {
        BelsatroEventService.getInstance().removeCallback(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        activityOnTop = true;
    }

    @Override
    public void onPause() {
        activityOnTop = false;
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        width = BelsatroUtil.view().getWindowWidth(this);
    }

    public boolean isActivityOnTop() {
        return activityOnTop;
    }

    /**
     * Events of the app's event bus; false means not acted on.
     */
    @Override
    public boolean handleMessage(@NonNull Message message) {
        return false;
    }

    // region back

    public void addOnBackListener(OnBackListener listener) {
        if (listener == null) return;
        synchronized (onBackListeners) {
            if (!onBackListeners.contains(listener)) onBackListeners.add(listener);
        }
    }

    public void removeOnBackListener(OnBackListener listener) {
        synchronized (onBackListeners) {
            onBackListeners.remove(listener);
        }
    }

    /**
     * Asks the back listeners, the last added first, until one handles the back press.
     *
     * @return true when a listener handled it
     */
    public boolean checkOnBackListeners() {
        List<OnBackListener> listeners;
        synchronized (onBackListeners) {
            listeners = new ArrayList<>(onBackListeners);
        }
        for (int i = listeners.size() - 1; i >= 0; i--) {
            if (listeners.get(i).onBackPressed()) return true;
        }
        return false;
    }

    /**
     * Every back press (system back and onBackPressed()) comes here: a back listener may take it,
     * otherwise the activity finishes.
     */
    public void handleOnBackPressed() {
        if (!checkOnBackListeners()) {
            finish();
        }
    }

    /**
     * The toolbar's up button: the back listeners' onUpClick first (last added first), otherwise
     * it acts as back.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            List<OnBackListener> listeners;
            synchronized (onBackListeners) {
                listeners = new ArrayList<>(onBackListeners);
            }
            for (int i = listeners.size() - 1; i >= 0; i--) {
                if (listeners.get(i).onUpClick()) return true;
            }
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * OK of the content: the activity's result becomes RESULT_OK.
     */
    public void onOkClick(View v) {
        setResult(RESULT_OK);
    }

    /**
     * Cancel of the content: the result becomes RESULT_CANCELED and the activity goes back.
     */
    public void onCancelClick(View v) {
        setResult(RESULT_CANCELED);
        getOnBackPressedDispatcher().onBackPressed();
    }

    // endregion

    // region fragments

    /**
     * Puts the fragment into the container, replacing what it held.
     */
    public void changeFragment(int containerId, Fragment fragment) {
        changeFragment(containerId, fragment, 0, 0);
    }

    /**
     * Puts the fragment into the container with the given enter and exit animations (0 for none).
     * A null fragment changes nothing.
     */
    public void changeFragment(int containerId, Fragment fragment, int enterAnimation, int exitAnimation) {
        if (fragment == null || isFinishing()) return;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(enterAnimation, exitAnimation);
        transaction.replace(containerId, fragment, fragment.getClass().getSimpleName());
        commit(transaction);
        currentFragment = fragment;
    }

    /**
     * The fragment shown in the container, or null.
     */
    @Nullable
    public Fragment findFragment(int containerId) {
        return getSupportFragmentManager().findFragmentById(containerId);
    }

    public void removeFragment(Fragment fragment) {
        removeFragment(fragment, 0, 0);
    }

    public void removeFragment(Fragment fragment, int enterAnimation, int exitAnimation) {
        if (fragment == null || isFinishing()) return;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(enterAnimation, exitAnimation);
        transaction.remove(fragment);
        commit(transaction);
        if (currentFragment == fragment) currentFragment = null;
    }

    /**
     * Runs the change at once, so findFragment sees it; while the fragment manager is busy with
     * another change it is queued instead.
     */
    private void commit(FragmentTransaction transaction) {
        try {
            transaction.commitNowAllowingStateLoss();
        } catch (IllegalStateException e) {
            w(e, "Fragment change queued");
            transaction.commitAllowingStateLoss();
        }
    }

    // endregion

    // region window

    public void setBackgroundColor(int color) {
        getWindow().setBackgroundDrawable(new ColorDrawable(color));
    }

    public void setStatusBarColor(int color) {
        currentStatusBarColor = color;
        getWindow().setStatusBarColor(color);
    }

    public void setNavigationBarColor(int color) {
        currentNavigationBarColor = color;
        getWindow().setNavigationBarColor(color);
    }

    /**
     * Full screen hides the status bar.
     */
    public void setFullScreen(boolean fullScreen) {
        if (fullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    // endregion

    // Log methods, under the activity's class name
    public void e(String message, Object... args) { QLog.log(null, logTag, message, 1, QLog.getDebug(), args); }
    public void e(Throwable throwable, String message, Object... args) { QLog.log(throwable, logTag, message, 1, QLog.getDebug(), args); }
    public void w(String message, Object... args) { QLog.log(null, logTag, message, 2, QLog.getDebug(), args); }
    public void w(Throwable throwable, String message, Object... args) { QLog.log(throwable, logTag, message, 2, QLog.getDebug(), args); }
    public void d(String message, Object... args) { QLog.log(null, logTag, message, 0, QLog.getDebug(), args); }
    public void i(String message, Object... args) { QLog.log(null, logTag, message, 3, QLog.getDebug(), args); }
}
