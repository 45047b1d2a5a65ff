/*
 * Runs a store flow in which a root fragment (a StoreItemsFragment for REQUEST_ITEM, otherwise a
 * StoreMenusFragment) shows the store, and further fragments are opened through that root
 * fragment's change listener. Each opened fragment pushes a title onto the ViewModel's title
 * stack, and back navigation pops both together. The cart, title stack and store state live in
 * StoreIceViewModel, so they outlast activity recreation. A cart listener keeps the order button's
 * count and enabled state current. The order button then leads through an optional e-signature
 * dialog to the order dialog. Finishing with items in the cart first asks whether to clear it.
 */
package com.tornelia.icedroidplus.core.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.tornelia.android.widget.IceAlertDialog;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.StoreItem;
import com.tornelia.icedroidplus.core.enums.StoreType;
import com.tornelia.icedroidplus.core.fragments.BaseIceFragment;
import com.tornelia.icedroidplus.core.fragments.StoreESignatureDialogFragment;
import com.tornelia.icedroidplus.core.fragments.StoreItemsFragment;
import com.tornelia.icedroidplus.core.fragments.StoreMenusFragment;
import com.tornelia.icedroidplus.core.fragments.StoreOrderDialogFragment;
import com.tornelia.icedroidplus.core.fragments.StoreUpsellDialogFragment;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceHtmlRenderer;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.IceNumberManager;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.ActivityAccess;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.IceStoreCartManager;
import com.tornelia.icedroidplus.core.utility.SnackBarUtils;
import com.tornelia.icedroidplus.core.viewmodels.StoreIceViewModel;

/**
 * Activity that handles the store flow.
 */
public class StoreIceActivity extends BaseIceActivity {
    public static final String TAG = "StoreIceActivity";
    public StoreIceViewModel mStoreIceViewModel;

    private ImageButton close;
    private ImageButton back;
    private TextView title;
    private Button order;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStoreIceViewModel = new ViewModelProvider(this).get(StoreIceViewModel.class);
        mStoreIceViewModel.STORE_TYPE = (StoreType) getIntent().getSerializableExtra("storeType");
        // The store id from the intent is applied only when present and non-empty; otherwise the
        // model keeps the STORE_ID it already holds.
        if (getIntent().hasExtra("storeTypeId") && !getIntent().getStringExtra("storeTypeId").isEmpty()) {
            mStoreIceViewModel.mStoreIceModel.STORE_ID = getIntent().getStringExtra("storeTypeId");
        }
        mStoreIceViewModel.mStoreIceModel.overrideAuthentication = getIntent().getBooleanExtra("overrideAuthentication", false);


        // The ViewModel survives recreation, so CART is null only on the first creation, and an
        // existing cart is kept rather than replaced.
        if (mStoreIceViewModel.mStoreIceModel.CART == null) {
            // Remove any existing fragments before starting with a new cart.
            removeAllFragmentsNow();

            // get the cart manager
            mStoreIceViewModel.mStoreIceModel.CART = new IceStoreCartManager(mStoreIceViewModel.STORE_TYPE, mStoreIceViewModel.mStoreIceModel.STORE_ID, mStoreIceViewModel.mStoreIceModel);
        }
        initLayout(savedInstanceState, R.layout.store_activity_layout);
        // An empty stack means a fresh start, so the intent title becomes the root entry; after
        // recreation the stored top title is shown again without pushing a duplicate.
        if (mStoreIceViewModel.titleStack.isEmpty()) {
            pushTitle(getIntent().getStringExtra("title"));
        } else {
            title.setText(IceHtmlRenderer.fromHtml(mStoreIceViewModel.titleStack.peek()));
        }
        // After recreation the fragment manager restores the root fragment under this tag, so a
        // new one is only built when none is found.
        BaseIceFragment rootFragment = (BaseIceFragment) getSupportFragmentManager().findFragmentByTag("StoreRootFragment");
        if (rootFragment == null) {
            switch (mStoreIceViewModel.STORE_TYPE) {
                case REQUEST_ITEM:
                    rootFragment = new StoreItemsFragment();
                    break;
                // CUSTOM records the menu id and then falls through to default, so it also gets a
                // StoreMenusFragment.
                case CUSTOM:
                    mStoreIceViewModel.mStoreIceModel.CUSTOM_STORE_MENU_ID = getIntent().getStringExtra("menuId");
                default:
                    rootFragment = new StoreMenusFragment();
                    break;
            }

            rootFragment.setArguments(getIntent().getExtras());
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.storeactivity_fragment, rootFragment, "StoreRootFragment");
            transaction.commit();
        }
        // The listener is set on both a new and a restored root fragment. Every navigation adds
        // one back-stack entry and one title, so the title stack stays one longer than the back
        // stack. For example, root "Dining" plus an opened "Breakfast" gives titles [Breakfast,
        // Dining] with one back entry.
        rootFragment.setChangeFragmentListener((fragment, tag, args, flag) -> {
            // replace the fragment
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.animator.fragment_fade_in, R.animator.fragment_fade_out);
            transaction.replace(R.id.storeactivity_fragment, fragment).addToBackStack(null);
            transaction.commit();

            // show the back button instead of the close button.
            if (Utility.isTabletDevice(StoreIceActivity.this)) {
                close.setVisibility(View.GONE);
                back.setVisibility(View.VISIBLE);
            }

            pushTitle(tag);
        });
        mStoreIceViewModel.loadStoreDetails(this);
        // Assign listeners for the cart.
        mStoreIceViewModel.mStoreIceModel.CART.addOnItemsChangedListeners(onCartChangedListener);
    }


    @Override
    public void onBackPressed() {
        // Back pops one pushed fragment and its title: on tablets while the back button is showing,
        // on phones while the back stack holds one; otherwise the default behaviour runs, which
        // ends in finish() and its cart prompt.
        if (Utility.isTabletDevice(this) && back.getVisibility() == View.VISIBLE) {
            // The pop is immediate, so the entry count checked below already reflects it.
            getSupportFragmentManager().popBackStackImmediate();
            popTitle();
            // pop the back stack. if we don't have any items left
            // then hide the back button
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                back.setVisibility(View.GONE);
                close.setVisibility(View.VISIBLE);
            }
            return;
        }
        if (!Utility.isTabletDevice(this) && getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStackImmediate();
            popTitle();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void finish() {
        // These checks let finish() run even if the ViewModel or cart was never set up; an empty
        // cart finishes with no prompt.
        if (mStoreIceViewModel != null && mStoreIceViewModel.mStoreIceModel.CART != null && mStoreIceViewModel.mStoreIceModel.CART.getItemCount() > 0) {
            IceAlertDialog dialog = new IceAlertDialog(this);
            dialog.setMessage(IceDescriptions.get("stores", "clearCartConfirmationText"));
            dialog.setGrayButton(IceDescriptions.get("stores", "cancelLabel"));
            dialog.setGrayButtonClickListener(view -> dialog.dismiss());
            dialog.setRedButton(IceDescriptions.get("stores", "clearOrderLabel"));
            // Only the red button ends the activity; the gray one just dismisses the prompt and
            // stays in the store.
            dialog.setRedButtonClickListener(view -> {
                // This is an intentional cancellation of the order. Let interested parties know about this event.
                ActivityAccess.getInstance().onOrderCanceled(mStoreIceViewModel.mStoreIceModel.CART);
                mStoreIceViewModel.mStoreIceModel.CART.clearCart();

                // The button is disabled only if clearing really emptied the cart.
                if (mStoreIceViewModel.mStoreIceModel.CART.getItemCount() == 0) {
                    order.setEnabled(false);
                }

                dialog.dismiss();
                // Calling super.finish() here avoids re-entering this override and showing the
                // prompt again.
                super.finish();
            });
            dialog.show();
        } else {
            super.finish();
        }
    }

    @Override
    protected void getViews() {
        findViewById(R.id.storeactivity_header).setBackground(mTheme.colorHeaderBgGradient(context));
        findViewById(R.id.storeactivity_fragment).setBackground(mTheme.colorServicesBgGradient(context));

        // Main text view
        title = findViewById(R.id.storeactivity_title);

        // Generic views
        order = findViewById(R.id.storeactivity_order);
        order.setBackground(mTheme.rectRoundCornerActiveColor(context));
        // An empty cart starts with the order button disabled; the cart listener enables it once
        // items exist.
        if (mStoreIceViewModel.mStoreIceModel.CART.getItemCount() == 0) {
            order.setEnabled(false);
        }

        // tablet only
        if (Utility.isTabletDevice(this)) {
            // On phones close and back are never assigned, so each later use of them is guarded by
            // the tablet check.
            close = findViewById(R.id.storeactivity_close);
            close.setImageDrawable(mTheme.closePressedSelector(context));

            back = findViewById(R.id.storeactivity_back);
            back.setImageDrawable(mTheme.navBackPressedSelector(context));
        } else {
            findViewById(R.id.storeactivity_ordercontainer).setBackground(mTheme.colorHeaderBgGradient(context));
        }
    }

    @Override
    protected void setListeners() {
        order.setOnClickListener(v -> {
            doneWithOrder();
        });

        // tablet only
        if (Utility.isTabletDevice(this)) {
            // Both buttons share onBackPressed; at the root, where close shows, this reaches the
            // default back handling.
            close.setOnClickListener(view -> {
                onBackPressed();
            });
            back.setOnClickListener(view -> {
                onBackPressed();
            });
        }
    }

    @Override
    protected void setIceDescriptions() {
        // The button label combines the order label with the formatted cart count through the
        // cart_order string; with three items, the count passed is the formatted 3.
        if (mStoreIceViewModel.mStoreIceModel.CART != null) {
            order.setText(getString(R.string.cart_order, IceDescriptions.get("stores", "orderLabel"), IceNumberManager.formatNumber(mStoreIceViewModel.mStoreIceModel.CART.getItemCount())));
        }
    }


    @Override
    protected void onDestroy() {
        // The cart outlives this activity in the ViewModel, so the listener must be removed here,
        // or a destroyed activity's views would keep being updated.
        super.onDestroy();
        // remove the cart listeners.
        mStoreIceViewModel.mStoreIceModel.CART.removeOnItemsChangedListeners(onCartChangedListener);
    }

    /**
     * Refreshes the count label on every cart change but only ever enables the order button;
     * disabling happens in getViews and in the clear-cart path of finish().
     */
    private final IceStoreCartManager.OnItemsChangedListener onCartChangedListener = new IceStoreCartManager.OnItemsChangedListener() {
        @Override
        public void onItemsChanged(StoreItem item, boolean showPrompt) {
            order.setText(getString(R.string.cart_order, IceDescriptions.get("stores", "orderLabel"), IceNumberManager.formatNumber(mStoreIceViewModel.mStoreIceModel.CART.getItemCount())));
            if (mStoreIceViewModel.mStoreIceModel.CART.getItemCount() > 0) {
                order.setEnabled(true);
            }

            // The snackbar appears only when the change asks for a prompt and names an item.
            if (showPrompt && item != null) {
                SnackBarUtils.showStoreItemAddedSnackbar(findViewById(R.id.main_Content), StoreIceActivity.this);
            }
        }
    };


    // ######################
    // TITLE HANDLING
    // ######################

    private void pushTitle(String val) {
        // A null or empty title reuses the current top, so every navigation still pushes exactly
        // one entry and the stack stays in step with the back stack.
        if (Utility.isStringNullOrEmpty(val)) {
            val = mStoreIceViewModel.titleStack.peek();
            IceLogger.d(TAG, "value was null, using: " + val);
        }
        IceLogger.d(TAG, "pushing value: " + val);
        title.setText(IceHtmlRenderer.fromHtml(val));
        mStoreIceViewModel.titleStack.push(val);
    }

    private void popTitle() {
        // Removes the top title and shows the new top as plain text, without the HTML rendering
        // pushTitle applies.
        IceLogger.d(TAG, "popping value: " + mStoreIceViewModel.titleStack.pop());
        title.setText(mStoreIceViewModel.titleStack.peek());
    }

    public void popToBaseTitle() {
        // Keeps only the bottom (root) title. For example, [Eggs, Breakfast, Dining] becomes
        // [Dining]. The fragment back stack is not touched here.
        String val = mStoreIceViewModel.titleStack.peekLast();
        mStoreIceViewModel.titleStack.clear();
        mStoreIceViewModel.titleStack.push(val);
        title.setText(val);
    }

    // ######################
    // END TITLE HANDLING
    // ######################


    /**
     * Shows the order dialog for the items in the cart, preceded by a separate e-signature dialog when enabled.
     */
    public void doneWithOrder() {
        // Nothing happens until store info has been set on the model.
        if (mStoreIceViewModel.mStoreIceModel.STORE_INFO != null) {
            // The fragment manager for showing the dialog.
            final FragmentManager fm = getSupportFragmentManager();
            // Whether the e-signature is shown in its own dialog; the order dialog then skips it.
            final boolean skipESignature = getResources().getBoolean(R.bool.display_separate_e_signature_dialog) && (GlobalSettings.getInstance().storesESignatureEnabled || GlobalSettings.getInstance().storesHotelInstructionsEnabled);

            // ESignature on order listener
            StoreESignatureDialogFragment.OnOrderSignedListener onOrderSignedListener = () -> {
                // Setup the bundle and args for order dialog
                Bundle bundle = new Bundle();
                // When the separate signature dialog has run, the order dialog is told to skip its
                // own signature step.
                bundle.putBoolean("skip_e_signature", skipESignature);
                bundle.putBoolean("overrideAuthentication", mStoreIceViewModel.mStoreIceModel.overrideAuthentication);

                // Show the order dialog.
                StoreOrderDialogFragment orderDialog = new StoreOrderDialogFragment();
                orderDialog.setArguments(bundle);
                // Only a completed order clears the cart and ends the activity. Clearing first
                // leaves finish() with an empty cart, so no clear-cart prompt appears.
                orderDialog.setOnIceDialogDismissListener(() -> {
                    if (orderDialog.orderComplete) {
                        mStoreIceViewModel.mStoreIceModel.CART.clearCart();
                        StoreIceActivity.this.finish();
                    }
                });
                orderDialog.show(fm, "StoreOrderDialogFragment");

                // For DINING with items in the cart, an upsell dialog is shown on the same
                // fragment manager right after the order dialog.
                if (mStoreIceViewModel.mStoreIceModel.CART.getItemCount() > 0 && mStoreIceViewModel.STORE_TYPE.equals(StoreType.DINING)) {
                    new StoreUpsellDialogFragment().show(fm, "StoreUpsellDialogFragment");
                }
            };

            // Show the separate e-signature dialog first, otherwise go straight to the order.
            if (skipESignature) {
                StoreESignatureDialogFragment signatureFragment = new StoreESignatureDialogFragment();
                // The order dialog opens only from this callback, after signing, rather than
                // directly here.
                signatureFragment.setOnOrderSignedListener(onOrderSignedListener);
                signatureFragment.show(fm, "StoreESignatureDialogFragment");
            } else {
                onOrderSignedListener.onOrderSigned();
            }
        }
    }

    /**
     * This is true only when delivery info and its selection exist and there are at least two
     * options; a single option gives false.
     */
    private boolean areRemoteDeliveryOptionsAvailable() {
        return mStoreIceViewModel.mStoreIceModel.STORE_DELIVERY_INFO != null
                && mStoreIceViewModel.mStoreIceModel.STORE_DELIVERY_INFO.deliverySelection != null
                && mStoreIceViewModel.mStoreIceModel.STORE_DELIVERY_INFO.deliverySelection.options.size() > 1;
    }
}
