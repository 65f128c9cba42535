/*
 * Tracks whether premium is active and offers the three premium products through PremiumDialog.
 * The constructor registers for purchase updates and takes the first state from queryPurchases;
 * after that only onPurchasesUpdated changes the state, and it tells each registered
 * ActivationListener. A dialog button goes through purchase, which launches the store flow and
 * closes the dialog on success.
 */
package com.zenbenex.cbline;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zenbenex.cbline.fragments.premium.PremiumDialog;
import com.zenbenex.utils.SLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import billing.BillingStandIn;

/**
 * Premium activation. The app is activated while the store reports a premium product as bought;
 * listeners hear every change. The store here is the billing stand-in, which reports nothing
 * bought.
 */
public class BillingProcessor implements BillingStandIn.PurchasesListener {

    private static final String TAG = "BillingProcessor";
    private static final String DIALOG_TAG = "premium_dialog";

    /**
     * The three offers behind PremiumDialog's buttons, in button order, and their titles.
     */
    private static final String[] PRODUCTS = {"premium_month", "premium_half_year", "premium_year"};
    /**
     * Must keep the same length and order as PRODUCTS: the title at index i labels the button that
     * buys PRODUCTS[i].
     */
    private static final String[] PRODUCT_TITLES = {"1 month", "6 months", "12 months"};

    private final BillingStandIn billing;
    /**
     * Copy-on-write, so a listener may add or remove listeners while onPurchasesUpdated iterates,
     * without a ConcurrentModificationException.
     */
    private final List<ActivationListener> activationListeners = new CopyOnWriteArrayList<>();
    private boolean isActivated;

    public BillingProcessor(Context context) {
        // The application context, so the billing object holds no activity.
        billing = new BillingStandIn(context.getApplicationContext());
        billing.addPurchasesListener(this);
        // Any owned product counts as premium; an empty list leaves it off. Listeners added later
        // are not told this first value and must read isActivated.
        isActivated = !billing.queryPurchases().isEmpty();
    }

    public boolean isActivated() {
        return isActivated;
    }

    public void addActivationListener(ActivationListener listener) {
        activationListeners.add(listener);
    }

    public void removeActivationListener(ActivationListener listener) {
        activationListeners.remove(listener);
    }

    /**
     * Shows the premium offers; a button starts the purchase of its offer. Nothing is shown while
     * the activity is finishing or its state is saved.
     */
    public void showActivationDialog(FragmentActivity activity) {
        if (activity.isFinishing()) {
            return;
        }
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // Showing after the state is saved would make the fragment commit throw
        // IllegalStateException; the tag check keeps a second dialog from stacking on one already
        // shown.
        if (fragmentManager.isStateSaved() || fragmentManager.findFragmentByTag(DIALOG_TAG) != null) {
            return;
        }
        PremiumDialog dialog = new PremiumDialog(PRODUCT_TITLES, new PremiumDialog.PremiumClickListener() {
            @Override
            public void onAct1Click(PremiumDialog dialog) {
                purchase(dialog, PRODUCTS[0]);
            }

            @Override
            public void onAct2Click(PremiumDialog dialog) {
                purchase(dialog, PRODUCTS[1]);
            }

            @Override
            public void onAct3Click(PremiumDialog dialog) {
                purchase(dialog, PRODUCTS[2]);
            }
        });
        dialog.show(fragmentManager, DIALOG_TAG);
    }

    /**
     * A bought product closes the dialog; a refused purchase leaves it open and the state
     * unchanged. Activation itself arrives through onPurchasesUpdated.
     */
    private void purchase(final PremiumDialog dialog, String productId) {
        // A click can be handled after the dialog has left its activity; with no activity the
        // purchase cannot be launched, so the click is dropped.
        Activity activity = dialog.getActivity();
        if (activity == null) {
            return;
        }
        billing.launchPurchase(activity, productId, new BillingStandIn.PurchaseCallback() {
            @Override
            public void onPurchaseResult(String productId, int resultCode, String message) {
                SLog.d(TAG, "purchase " + productId + ": " + resultCode + " " + message);
                // isAdded covers a dialog that left the screen before the result came; state loss
                // is allowed because the result may arrive after the activity saved its state.
                if (resultCode == BillingStandIn.RESULT_OK && dialog.isAdded()) {
                    dialog.dismissAllowingStateLoss();
                }
            }
        });
    }

    /**
     * From the store, on the caller's thread; listeners are told only of a change.
     */
    @Override
    public void onPurchasesUpdated(List<String> ownedProducts) {
        // A null list counts as nothing owned.
        boolean activated = ownedProducts != null && !ownedProducts.isEmpty();
        // Example: off, then a list with one product, turns it on and listeners hear true once; a
        // second identical update changes nothing and tells no one.
        if (activated != isActivated) {
            isActivated = activated;
            for (ActivationListener listener : activationListeners) {
                listener.onActivationChanged(activated);
            }
        }
    }

    public interface ActivationListener {
        void onActivationChanged(boolean isActivated);
    }
}
