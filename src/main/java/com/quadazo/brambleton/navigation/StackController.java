package com.quadazo.brambleton.navigation;

import android.support.v4.app.Fragment;

/**
 * An interface for pushing and popping fragments on a navigation stack.
 */
public interface StackController {

    void pushFragment(Fragment fragment);

    /**
     * Overload of pushFragment that also passes an isRoot flag through.
     */
    void pushFragment(Fragment fragment, boolean isRoot);

    void popFragment();

    void popToRootFragment();
}
