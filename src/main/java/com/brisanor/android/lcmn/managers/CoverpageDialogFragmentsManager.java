/*
 * Static helpers that open the info, feedback, preview, settings and subscription screens on the
 * current activity. Each show method looks up the current activity and gets its support
 * FragmentManager, which pops the top back-stack entry as a side effect. It then hands a new
 * DialogFragment to showSupportDialogFragment, which picks a floating dialog or a full-screen
 * replacement from a bool resource. When the current activity is not an AppCompatActivity, nothing
 * is shown. isSubscription separately asks the SubscriptionStore whether any subscriptions are on
 * sale.
 */
package com.brisanor.android.lcmn.managers;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.stores.SubscriptionStore;
import com.brisanor.android.lcmn.ui.FeedbackDialogFragment;
import com.brisanor.android.lcmn.ui.InfoScreenDialogFragment;
import com.brisanor.android.lcmn.ui.PreviewDialogFragment;
import com.brisanor.android.lcmn.ui.SettingsDialogFragment;
import com.brisanor.android.lcmn.ui.SubscriptionDialogFragment;

public class CoverpageDialogFragmentsManager {

    public static void showInfoScreen() {
        AppCompatActivity act = getSupportActivity();
        // Getting the manager pops the top back-stack entry first, so a screen already open as a
        // replacement fragment closes before the new one opens.
        FragmentManager fm = getSupportFragmentManager();

        showSupportDialogFragment(act, fm, new InfoScreenDialogFragment());
    }

    public static void showFeedback() {
        AppCompatActivity act = getSupportActivity();
        FragmentManager fm = getSupportFragmentManager();

        showSupportDialogFragment(act, fm, new FeedbackDialogFragment());
    }

    public static void showPreview(Publication publication) {
        AppCompatActivity act = getSupportActivity();
        FragmentManager fm = getSupportFragmentManager();

        PreviewDialogFragment dialogFragment = new PreviewDialogFragment();

        Bundle bundle = new Bundle();
        // publication must not be null; only its product identifier goes into the arguments, under
        // the key extra_publication_identifier, for the fragment to read back.
        bundle.putString("extra_publication_identifier", publication.getProductIdentifier());
        dialogFragment.setArguments(bundle);

        showSupportDialogFragment(act, fm, dialogFragment);
    }

    public static void showSettings() {
        AppCompatActivity act = getSupportActivity();
        FragmentManager fm = getSupportFragmentManager();

        showSupportDialogFragment(act, fm, new SettingsDialogFragment());
    }

    public static void showSubscriptionFragment(Bundle schemaBundle) {
        SubscriptionDialogFragment dialogFragment = new SubscriptionDialogFragment();
        // The caller's bundle is attached directly as the arguments; null leaves the fragment
        // without arguments.
        dialogFragment.setArguments(schemaBundle);

        AppCompatActivity act = getSupportActivity();
        FragmentManager fm = getSupportFragmentManager();

        showSupportDialogFragment(act, fm, dialogFragment);
    }

    public static boolean isSubscription() {
        SubscriptionStore subscriptionStore = LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class);
        // True only when at least one market subscription is cleared for sale; a count of 0 gives
        // false.
        return subscriptionStore.getCountOfMarketSubscriptionsClearedForSale() > 0;
    }

    private static FragmentManager getSupportFragmentManager() {
        AppCompatActivity act = getSupportActivity();

        FragmentManager fm = null;
        if (act != null) {
            fm = act.getSupportFragmentManager();
            // popBackStackImmediate runs synchronously, so the back stack is already shorter when
            // the caller begins its transaction; with an empty stack it pops nothing.
            fm.popBackStackImmediate();
        }
        return fm;
    }

    private static AppCompatActivity getSupportActivity() {
        AppCompatActivity act = null;
        // A current activity that is not an AppCompatActivity, including null, yields null, so
        // callers skip showing anything.
        if (!(ApplicationManager.getInstance().getCurrentActivity() instanceof AppCompatActivity)) {
            act = null;
        } else {
            act = (AppCompatActivity) ApplicationManager.getInstance().getCurrentActivity();
        }
        return act;
    }

    /**
     * @param act            Activity than contains FragmentManager
     * @param fragmentManager
     * @param dialogFragment  DialogFragment we want to show
     */
    private static void showSupportDialogFragment(Activity act, FragmentManager fragmentManager, DialogFragment dialogFragment) {

        if (act != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            // check if the layout is large, so we decide to show dialog otherwise we
            // show it as fragment added to back stack.
            int id = act.getResources().getIdentifier("is_large_layout", "bool", act.getPackageName());
            // The app must define a bool resource named is_large_layout; true shows a floating
            // dialog tagged dialog, and false replaces the whole content view.
            if (act.getResources().getBoolean(id)) {
                // in large displayed we show this as a dialog fragment
                dialogFragment.show(fragmentManager, "dialog");
            } else {
                // otherwise we show it as replace fragment transaction of the current (added to back stack)
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // addToBackStack lets Back remove the screen, and this is the entry that the next
                // getSupportFragmentManager call pops.
                transaction.replace(android.R.id.content, dialogFragment).addToBackStack(null).commit();
            }
        }

    }
}
