/*
 * Provides one static helper that runs a fragment replace transaction, optionally animated and
 * added to the back stack.
 */
package com.tornelia.icedroidplus.core.global.utility;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/** Fragment changes shared by the screens. */
public class TransitionUtils {

    /**
     * Puts the fragment into the container under the tag, fading between the old and the new one
     * when animate is set; addToBackStack lets back bring the old fragment back.
     */
    public static void replaceFragment(FragmentManager fragmentManager, Fragment fragment, int containerId, String tag,
                                       boolean addToBackStack, boolean animate) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (animate) {
            // The four animators are enter, exit, popEnter and popExit, so Back fades the same
            // way.
            transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out,
                    android.R.animator.fade_in, android.R.animator.fade_out);
        }
        transaction.replace(containerId, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        // Commits even after the activity has saved its state, so a call from a late callback does
        // not throw; such a change can be lost if the activity is later restored.
        transaction.commitAllowingStateLoss();
    }
}
