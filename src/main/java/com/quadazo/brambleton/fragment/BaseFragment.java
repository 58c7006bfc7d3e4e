/*
 * Shared helpers for screens that reach the host activity: its support action bar for titles and,
 * when the activity implements StackController, its push and pop methods. Each helper does nothing
 * when the fragment is not attached to a suitable activity, so such calls have no effect.
 */
package com.quadazo.brambleton.fragment;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.quadazo.brambleton.navigation.StackController;

/**
 * Base of the screens hosted by MainActivity: the action bar title and the fragment stack, both
 * through the host activity.
 */
public class BaseFragment extends Fragment {

    /**
     * One main-looper handler shared by every fragment. Nothing in this class removes work already
     * posted to it.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public void setTitle(String title) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.setTitle(title);
    }

    public void setTitle(int titleId) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.setTitle(titleId);
    }

    public void pushFragment(Fragment fragment) {
        StackController controller = getStackController();
        if (controller != null)
            controller.pushFragment(fragment);
    }

    /**
     * isRoot is passed unchanged to StackController.pushFragment.
     */
    public void pushFragment(Fragment fragment, boolean isRoot) {
        StackController controller = getStackController();
        if (controller != null)
            controller.pushFragment(fragment, isRoot);
    }

    public void popFragment() {
        StackController controller = getStackController();
        if (controller != null)
            controller.popFragment();
    }

    public void popToRootFragment() {
        StackController controller = getStackController();
        if (controller != null)
            controller.popToRootFragment();
    }

    /**
     * Runs the action on the main thread after the current work, e.g. a push from a network
     * callback.
     */
    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * getActivity() returns null when the fragment is detached, and instanceof is false for null,
     * so this returns null in that case.
     */
    private ActionBar getActionBar() {
        if (getActivity() instanceof AppCompatActivity)
            return ((AppCompatActivity) getActivity()).getSupportActionBar();
        return null;
    }

    /**
     * Returns null when detached or when the host activity does not implement StackController; the
     * navigation helpers then do nothing.
     */
    private StackController getStackController() {
        if (getActivity() instanceof StackController)
            return (StackController) getActivity();
        return null;
    }
}
