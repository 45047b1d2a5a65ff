/*
 * Handles taps on sub-menu entries. onClick and onItemClick pass the menu through the tap filter
 * into determineMenuAction, which records the selection and then either stops at the paywall or
 * PIN dialog, starts StoreIceActivity, or hands the link to CustomLinkMovementMethod. The PIN
 * dialog's dismiss callback re-enters determineMenuAction with the PIN check skipped, so that path
 * runs the whole sequence a second time.
 */
package com.tornelia.icedroidplus.core.utility.listeners;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.tornelia.icedroidplus.core.activities.StoreIceActivity;
import com.tornelia.icedroidplus.core.domain.GenericMenu;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.enums.StoreType;
import com.tornelia.icedroidplus.core.fragments.BaseIceFragment;
import com.tornelia.icedroidplus.core.fragments.PayWallDialogFragment;
import com.tornelia.icedroidplus.core.fragments.PinDialogFragment;
import com.tornelia.icedroidplus.core.global.utility.DeepLinkStack;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.ActivityAccess;
import com.tornelia.icedroidplus.core.utility.CustomLinkMovementMethod;

/**
 * A tap on an entry of a sub menu list (MenuFragment): after the premium and PIN gates, a store entry
 * opens its store and any other entry opens its link.
 */
public class MenuClickListener extends AbsClickListener implements IMenuClickListener {

    private final BaseIceFragment fragment;
    private final GenericMenu menu;
    private final DeepLinkStack deepLinkStack;

    public MenuClickListener(BaseIceFragment fragment, String systemFunction, BaseIceFragment.ChangeFragmentListener listener,
                             GenericMenu menu, DeepLinkStack deepLinkStack) {
        this.fragment = fragment;
        this.menu = menu;
        this.deepLinkStack = deepLinkStack;
    }

    @Override
    public void onClick(View v) {
        onItemClick(menu);
    }

    @Override
    public boolean onItemClick(GenericMenu menu) {
        // Short-circuits: a tap within a second of the last accepted one returns false without
        // looking at the menu.
        return isSafeToHandleClick() && determineMenuAction(menu, false);
    }

    @Override
    public boolean determineMenuAction(GenericMenu menu, boolean overridePinCheck) {
        // A detached fragment has no usable context or fragment manager, so nothing is recorded,
        // shown or started.
        if (!fragment.isAdded()) {
            return false;
        }
        // The selection is recorded before the gates. A tap that stops at the paywall or PIN
        // dialog is therefore still recorded, and the PIN re-entry records it a second time.
        ActivityAccess.getInstance().recordActivity(GlobalSettings.getInstance().icsUrl, menu.title, menu.id, GuestUserInfo.getInstance().guestUserId);
        ActivityAccess.getInstance().onMenuSelected(menu);
        if (menu.isPremium && !GuestUserInfo.getInstance().isPremiumAllowed()) {
            Bundle args = new Bundle();
            args.putParcelable("menu", menu);
            PayWallDialogFragment payWall = new PayWallDialogFragment();
            payWall.setArguments(args);
            payWall.setMenuListener(this);
            payWall.show(fragment.getParentFragmentManager(), "PayWallDialogFragment");
            return false;
        }
        if (!overridePinCheck && menu.requiresPin()) {
            Bundle args = new Bundle();
            args.putString("pin", menu.pin);
            PinDialogFragment pin = new PinDialogFragment();
            pin.setArguments(args);
            // Runs whenever the dialog closes. Only a submitted PIN continues, with
            // overridePinCheck true so the dialog is not shown again; the premium check still runs
            // on that second pass.
            pin.setOnIceDialogDismissListener(() -> {
                if (pin.isPinSubmitted()) {
                    determineMenuAction(menu, true);
                }
            });
            pin.show(fragment.getParentFragmentManager(), "PinDialogFragment");
            return false;
        }
        // systemFunction is matched ignoring case: "spa services" gives SPA and "store" gives
        // CUSTOM. Anything else, including null, leaves store null and falls through to the link.
        StoreType store = "Dining Store V2".equalsIgnoreCase(menu.systemFunction) ? StoreType.DINING
                : "Spa Services".equalsIgnoreCase(menu.systemFunction) ? StoreType.SPA
                : "Store".equalsIgnoreCase(menu.systemFunction) ? StoreType.CUSTOM : null;
        if (store != null) {
            Intent intent = new Intent(fragment.requireContext(), StoreIceActivity.class);
            intent.putExtras(deepLinkStack == null ? new Bundle() : deepLinkStack.serialize());
            intent.putExtra("title", menu.title);
            intent.putExtra("storeType", store);
            // A dining store is identified by the menu's link under storeTypeId; spa and custom
            // stores are identified by the menu's id under menuId.
            intent.putExtra(store == StoreType.DINING ? "storeTypeId" : "menuId", store == StoreType.DINING ? menu.link : menu.id);
            intent.putExtra("overrideAuthentication", menu.overrideAuthentication);
            fragment.startActivity(intent);
            return true;
        }
        // A null or empty link returns false without building a CustomLinkMovementMethod;
        // otherwise the result is handleUrl's answer.
        return !Utility.isStringNullOrEmpty(menu.link) && new CustomLinkMovementMethod(fragment.requireContext()).handleUrl(menu.link);
    }
}
