/*
 * Base fragment for screens hosted in a BelsatroBaseActivity. It registers with the event service
 * from onCreate to onDestroy, reads the window size once, tracks whether it is resumed, and links
 * OnBackListener subclasses to the host from attach to detach. Drawing is left to subclasses
 * through the abstract updateContent, which the final updateContent calls only when a base host
 * and a layout exist; refreshContent and onContestDataUpdated both go through it. addOnTop and
 * replaceSelf change this fragment's own container in the parent manager, while replaceFragment
 * and removeFragment use the child manager.
 */
package com.belsatro.sdk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.widget.ViewPager2;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.BelsatroEventService;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.image.BelsatroImageService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.OnBackListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.List;

import org.json.JSONObject;

/**
 * Base fragment with logging helpers and helpers for fragment transactions.
 */
public abstract class BelsatroBaseFragment extends Fragment implements Handler.Callback {

    /**
     * Tag for every QLog call below; defaults to the runtime subclass's simple name, so each
     * subclass logs under its own name unless setLogTag overrides it.
     */
    private String logTag = getClass().getSimpleName();
    protected final BelsatroWorkService ws         = BelsatroWorkService.getInstance();
    protected final BelsatroEventService eb        = BelsatroEventService.getInstance();
    protected final BelsatroImageService is        = BelsatroImageService.getInstance();

    private boolean debug   = true;
    /**
     * True only between onResume and onPause, that is, while this fragment is resumed.
     */
    protected boolean isFragmentOnTop = false;
    /**
     * Root view passed to the abstract updateContent and searched by findViewById; onDetach sets
     * it back to null.
     */
    protected View layout;

    /**
     * Fills the layout of this fragment; called from {@link #updateContent()}.
     */
    public abstract void updateContent(BelsatroBaseActivity activity, View layout, Bundle args);

    public boolean getDebug() {
        return this.debug;
    }

    public void setLogTag(String logTag) {
        this.logTag = logTag;
    }

    /**
     * Redraws through updateContent(), so it also does nothing without a base host and a layout.
     */
    public void refreshContent(boolean isParentSoftReset) {
        updateContent();
    }

    /**
     * Does nothing until the host is a BelsatroBaseActivity and layout is set. This also holds
     * after onDetach, when layout is null.
     */
    public final void updateContent() {
        BelsatroBaseActivity activity = getBaseActivity();
        if (activity != null && layout != null) {
            updateContent(activity, layout, getArguments());
        }
    }

    /**
     * Returning false reports the message as not handled; subclasses can override to consume
     * messages.
     */
    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    /**
     * Closes the whole host activity, not only this fragment, through finish().
     */
    public void onCloseClicked(View view) {
        finish();
    }

    @CallSuper
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // getBaseActivity returns null and logs a warning for other hosts, so only OnBackListener
        // subclasses inside a BelsatroBaseActivity are registered; onDetach undoes this.
        BelsatroBaseActivity activity = getBaseActivity();
        if (activity != null && this instanceof OnBackListener) {
            activity.addOnBackListener((OnBackListener) this);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with removeCallback in onDestroy.
        eb.addCallback(this);
        // Read once at creation from the settings context, not the host; this class does not
        // update width or height afterwards.
        width   = BelsatroUtil.view().getWindowWidth(BelsatroSettings.getContext());
        height  = BelsatroUtil.view().getWindowHeight(BelsatroSettings.getContext());
    }

    @Override
    public void onDestroy() {
        eb.removeCallback(this);
        super.onDestroy();
    }

    protected int width,height;

    @CallSuper
    @Override
    public void onDetach() {
        // Cleared before anything else, so any updateContent call from here on fails the layout
        // null check and is skipped.
        layout = null;
        //Removes activity callback
        BelsatroBaseActivity activity = getBaseActivity();
        if (activity != null && this instanceof OnBackListener) {
            activity.removeOnBackListener((OnBackListener) this);
        }
        super.onDetach();
    }

    @CallSuper
    @Override
    public void onPause() {
        super.onPause();
        isFragmentOnTop = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isFragmentOnTop = true;
    }

    /**
     * Shortcut that always animates.
     */
    public final void addOnTop(Fragment addFragment, boolean addToStack) {
        addOnTop(addFragment, addToStack, true);
    }

    /**
     * Hides this fragment, removes every other fragment in its container, and adds addFragment to
     * that container. Because this fragment is only hidden, popping the back stack can show it
     * again. Returns silently when detached; an IllegalStateException from
     * getParentFragmentManager is logged as a warning and the call is dropped.
     */
    public final void addOnTop(Fragment addFragment, boolean addToStack, boolean animate) {
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity == null || !isAdded()) {return;}
        FragmentManager parentFragmentManager;
        try {
            parentFragmentManager = getParentFragmentManager();
        } catch (IllegalStateException error) {
            w(error, "Unable to addOnTop parent fragment manager error");
            return;
        }
        FragmentTransaction fragmentTransaction = parentFragmentManager.beginTransaction();

        if (animate) {
            // Resources go in the order enter, exit, pop enter, pop exit.
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_bottom,
                    R.anim.go_down,
                    R.anim.come_up,
                    R.anim.slide_out_bottom);
        }

        fragmentTransaction.hide(this);

        List<Fragment> fragments = parentFragmentManager.getFragments();

        for (Fragment fragment : fragments) {
            // Skips null entries, fragments in other containers and this fragment itself; for
            // example, if the container holds this, A and B, only A and B are removed.
            if (fragment == null || fragment.getId() != getId() || fragment == this) {
                continue;
            }
            fragmentTransaction.remove(fragment);
        }

        if (addFragment != null) {
           // The container view is looked up by this fragment's id; validateViewGroup acts on it
           // only when it is a ViewPager2.
           View parent = fragmentActivity.findViewById(getId());
           fragmentTransaction.add(getId(), addFragment, addFragment.getClass().getSimpleName());
           if (parent instanceof ViewGroup) {
               validateViewGroup(addFragment, (ViewGroup) parent);
           }
       }

        // commitNow cannot be combined with addToBackStack, so a stacked transaction uses the
        // asynchronous commit and every other case runs at once with commitNow.
        if (addFragment != null && addToStack) {
            fragmentTransaction.addToBackStack(addFragment.getClass().getSimpleName());
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.commitNow();
        }
    }

    /**
     * Shortcut without animation.
     */
    public final void replaceSelf(Fragment addFragment) {
        replaceSelf(addFragment, false);
    }

    /**
     * Replaces this fragment with given fragment
     * @param addFragment Fragment to be added
     * @param animate true if animation is wanted
     */
    public final void replaceSelf(Fragment addFragment, boolean animate) {
        Activity activity = getBaseActivity();
        if (activity == null || !isAdded()) {
            return;
        }
        FragmentManager parentFragmentManager = getParentFragmentManager();

        FragmentTransaction fragmentTransaction = parentFragmentManager.beginTransaction();

        if (animate) {
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_bottom,
                    R.anim.go_down,
                    R.anim.come_up,
                    R.anim.slide_out_bottom);
        }

        // Hidden first so that, on the add branch below, this fragment stays in the manager but
        // out of sight; on the replace branch, replace removes it along with the rest of the
        // container.
        fragmentTransaction.hide(this);
        //Remove all fragments using this fragment id.
        List<Fragment> fragments = parentFragmentManager.getFragments();
        for (Fragment fragment : fragments) {
            if (fragment == null || fragment.getId() != getId() || fragment == this) {
                continue;
            }
            fragmentTransaction.remove(fragment);
        }

        if (addFragment != null) {
            // If the id does not resolve to a ViewGroup in the activity, the new fragment is added
            // rather than replacing the container's contents.
            View parent = activity.findViewById(getId());
            if(parent instanceof ViewGroup) {

                fragmentTransaction.replace(getId(), addFragment, addFragment.getClass().getSimpleName());
                validateViewGroup(addFragment, (ViewGroup) parent);
            }
            else {
                fragmentTransaction.add(getId(), addFragment, addFragment.getClass().getSimpleName());
            }
        }


        try {
            // Synchronous, with no back stack entry, so Back cannot undo replaceSelf.
            fragmentTransaction.commitNow();
        } catch (Exception e) {
            w(e, "Error performing fragment replaceSelf");
            // A failed commit is retried on the UI thread after 300 ms, gated by
            // BelsatroUtil.api().shouldTryAgain keyed on the added fragment's hashCode with 2. The
            // retry re-enters replaceSelf, so it stops once the activity is gone or this fragment
            // is no longer added. A null addFragment is never retried.
            if(addFragment != null && BelsatroUtil.api().shouldTryAgain(addFragment.hashCode(), 2)) {
                BelsatroWorkService.runOnUiThreadDelayed(() -> replaceSelf(addFragment, animate), 300L);
            }
        }
    }

    /**
     * Acts only on a ViewPager2. It waits until the fragment's own view is added as a child, then
     * sets that child's layout params back on it, which asks the view for a new layout. The
     * listener then removes itself. It replaces any hierarchy listener already set on that group.
     */
    public final void validateViewGroup(Fragment fragment, ViewGroup viewGroup) {
        if(!(viewGroup instanceof ViewPager2))
            return;
        viewGroup.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                View view = fragment.getView();
                // Other children are ignored and the listener stays until the match arrives;
                // getView() is null before the fragment's view exists, so early children never
                // match.
                if(view == child) {
                    ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
                    if(layoutParams != null) {
                        child.setLayoutParams(layoutParams);
                    }
                    viewGroup.setOnHierarchyChangeListener(null);
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {

            }
        });

    }

    /**
     * Defaults to no animation.
     */
    public final void replaceFragment(int layoutId, Fragment fragment, boolean addToStack) {
        replaceFragment(layoutId, fragment, addToStack, false);
    }
    /**
     * Uses the child manager, so layoutId must be a container inside this fragment's view. With a
     * null fragment nothing is replaced and an empty transaction is committed at once.
     */
    public final void replaceFragment(int layoutId, Fragment fragment, boolean addToStack, boolean animate) {
        if(!isAdded())
            return;
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();

        if (animate) {
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_bottom,
                    R.anim.go_down,
                    R.anim.come_up,
                    R.anim.slide_out_bottom);
        }

        if (fragment != null) {
            fragmentTransaction.replace(layoutId, fragment, fragment.getClass().getSimpleName());
        }


        if (fragment != null && addToStack) {
            fragmentTransaction.addToBackStack(fragment.getClass().getSimpleName());
        }
        if (fragment != null && addToStack) {
            fragmentTransaction.addToBackStack(fragment.getClass().getSimpleName());
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.commitNow();
        }
    }

    /**
     * Asynchronous commit through the child manager, so the fragment must be a child of this one;
     * nothing happens before attach or for null.
     */
    public final void removeFragment(Fragment fragment) {
        if(!isAdded() || fragment == null) {
            return;
        }
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.remove(fragment);
        fragmentTransaction.commit();
    }

    /**
     * Finishes the host with its exit transition; does nothing when detached.
     */
    public void finish() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.finishAfterTransition();
        }
    }

    /**
     * Returns the host only if it is a BelsatroBaseActivity; otherwise returns null and logs a
     * warning naming the host class or its absence. Methods here rely on that null to skip their
     * work.
     */
    @Nullable
    public BelsatroBaseActivity getBaseActivity() {
        Activity activity = getActivity();
        if (activity instanceof BelsatroBaseActivity) {
            return (BelsatroBaseActivity) activity;
        } else if(activity != null) {
            w("BelsatroBaseFragment attached to other than BelsatroBaseActivity! [%s]", activity.getClass().getSimpleName());
        } else {
            w("BelsatroBaseFragment attached to null activity?");
        }
        return null;
    }

    /**
     * Pops the activity's support manager, not this fragment's parent or child manager, so it acts
     * on the top-level back stack. Returns true only when an entry existed; the pop itself is
     * asynchronous.
     */
    public boolean popBackStack() {
        if (getBaseActivity() == null || !isAdded()) {
            return false;
        }

        FragmentManager fragmentManager = getBaseActivity().getSupportFragmentManager();

        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
            fragmentManager.beginTransaction().commitAllowingStateLoss();
            return true;
        }

        return false;
    }

    /**
     * False whenever the host is not a BelsatroBaseActivity.
     */
    public boolean isActivityOnTop() {
        BelsatroBaseActivity activity = getBaseActivity();

        if (activity == null) {
            return false;
        }

        return activity.isActivityOnTop();
    }

    /**
     * Searches layout, not the activity, so it works only while layout is set, between view setup
     * and onDetach.
     */
    public final <T extends View> T findViewById(int resId) { return layout.findViewById(resId); }

    //Log methods
    public void e(String message, Object... args) { QLog.log(null, logTag, message, 1, QLog.getDebug(), args); }
    /**
     * e, w, d and i pass levels 1, 2, 0 and 3 to QLog with logTag and QLog's own debug flag; the
     * Throwable forms also pass the exception.
     */
    public void e(Throwable throwable, String message, Object... args) { QLog.log(throwable, logTag, message, 1, QLog.getDebug(), args); }
    public void w(String message, Object... args) { QLog.log(null, logTag, message, 2, QLog.getDebug(), args); }
    public void w(Throwable throwable, String message, Object... args) { QLog.log(throwable, logTag, message, 2, QLog.getDebug(), args); }
    public void d(String message, Object... args) { QLog.log(null, logTag, message, 0, QLog.getDebug(), args); }
    public void d(Throwable throwable, String message, Object... args) { QLog.log(throwable, logTag, message, 0, QLog.getDebug(), args); }
    public void i(String message, Object... args) { QLog.log(null, logTag, message, 3, QLog.getDebug(), args); }
    public void i(Throwable throwable, String message, Object... args) { QLog.log(throwable, logTag, message, 3, QLog.getDebug(), args); }
    /**
     * Named aliases for d, w and e, without a throwable.
     */
    public void logDebug(String message, Object... args) { d(message, args); }
    public void logWarn(String message, Object... args) { w(message, args); }
    public void logError(String message, Object... args) { e(message, args); }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Any contest update just redraws through updateContent; the arguments are not read here, so
     * subclasses that need them override this.
     */
    public void onContestDataUpdated(BelsatroContestData contestData,
                                     BelsatroParticipantData participantData,
                                     JSONObject jsonObject) {
        updateContent();
    }

    /**
     * Dismissing a dialog finishes the whole host activity.
     */
    public void onDialogDismissed(DialogInterface dialogInterface) {
        finish();
    }

    /**
     * These setters have an effect only when the host is a BelsatroScreenActivity.
     */
    public void setBackAfterOk(boolean b) {
        FragmentActivity activity = getActivity();
        if (activity instanceof BelsatroScreenActivity) {
            ((BelsatroScreenActivity) activity).setBackAfterOk(b);
        }
    }

    public void setHasDoneButton(boolean hasDoneButton) {
        FragmentActivity activity = getActivity();
        if (activity instanceof BelsatroScreenActivity) {
            ((BelsatroScreenActivity) activity).setHasDoneButton(hasDoneButton);
        }
    }
    public void setDoneButtonText(String text) {
        FragmentActivity activity = getActivity();
        if (activity instanceof BelsatroScreenActivity) {
            ((BelsatroScreenActivity) activity).setDoneButtonText(text);
        }
    }
}
