/*
 * Turns a tap on a main-menu entry into navigation, based on the entry's system-function string. A
 * click first passes the base class's gate, then logs and records the selection. It then applies a
 * premium check, which opens a pay wall, and a PIN check, which opens a PIN dialog and re-enters
 * with the check bypassed. Only after both checks does it dispatch. Each destination (a Mobile Key
 * flow, tablet fragments through the change-fragment listener, request or other dialogs, or
 * activities) receives arguments that start from the serialized deep-link stack.
 */
package com.tornelia.icedroidplus.core.utility.listeners;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.tornelia.android.widget.IceAlertDialog;
import com.tornelia.icedroidplus.core.activities.BrowserIceActivity;
import com.tornelia.icedroidplus.core.activities.MapIceActivity;
import com.tornelia.icedroidplus.core.activities.StoreIceActivity;
import com.tornelia.icedroidplus.core.domain.GenericMenu;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.enums.RequestType;
import com.tornelia.icedroidplus.core.enums.StoreType;
import com.tornelia.icedroidplus.core.fragments.BaseIceDialogFragment;
import com.tornelia.icedroidplus.core.fragments.BaseIceFragment;
import com.tornelia.icedroidplus.core.fragments.CommentCardDialogFragment;
import com.tornelia.icedroidplus.core.fragments.DailyEventsFragment;
import com.tornelia.icedroidplus.core.fragments.InfoFragment;
import com.tornelia.icedroidplus.core.fragments.MenuFragment;
import com.tornelia.icedroidplus.core.fragments.PayWallDialogFragment;
import com.tornelia.icedroidplus.core.fragments.PinDialogFragment;
import com.tornelia.icedroidplus.core.fragments.PostCardDialogFragment;
import com.tornelia.icedroidplus.core.fragments.RequestDialogFragment;
import com.tornelia.icedroidplus.core.fragments.VideoDialogFragment;
import com.tornelia.icedroidplus.core.global.utility.DeepLinkStack;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.mobilekey.MobileKeyFlowActivity;
import com.tornelia.icedroidplus.core.utility.ActivityAccess;
import com.tornelia.icedroidplus.core.utility.CustomLinkMovementMethod;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

public class MainMenuClickListener extends AbsClickListener implements IMenuClickListener {

    public static final String TAG = "MainMenuClickListener";

    /**
     * The menu entry this listener was built for. onClick always acts on this entry, while
     * onItemClick acts on whatever entry it is given.
     */
    private final GenericMenu menu;
    /**
     * This may be null. The tablet navigation helpers then do nothing, but the branch that called
     * them still returns true.
     */
    private final BaseIceFragment.ChangeFragmentListener changeFragmentListener;
    /**
     * This must be a FragmentActivity, because showDialog and showPayWall cast it to reach the
     * support fragment manager.
     */
    private final Context context;
    /**
     * This may be null. prepareArguments then supplies an empty Bundle instead of a serialized
     * stack.
     */
    private final DeepLinkStack deepLinkStack;

    public MainMenuClickListener(Context activityContext, BaseIceFragment.ChangeFragmentListener listener, GenericMenu Menu, DeepLinkStack deepLinkStack) {
        this.context = activityContext;
        this.changeFragmentListener = listener;
        this.menu = Menu;
        this.deepLinkStack = deepLinkStack;
    }

    @Override
    public void onClick(View v) {

        // A view click is routed through onItemClick, so it gets the same gate and checks as a
        // direct item click.
        onItemClick(menu);

    }


    @Override
    public boolean onItemClick(GenericMenu menu) {
        // When the inherited gate refuses the click, nothing is logged or recorded, and false is
        // returned.
        if (!isSafeToHandleClick()) {
            return false;
        }
        return determineMenuAction(menu, false);
    }

    @Override
    public boolean determineMenuAction(GenericMenu menu, boolean overridePinCheck) {
        IceLogger.d(TAG, "clicked function: " + menu.systemFunction);
        // The selection is recorded before any gating, so blocked premium or PIN-protected taps
        // are recorded too.
        ActivityAccess.getInstance().recordActivity(GlobalSettings.getInstance().icsUrl, menu.title, menu.id, GuestUserInfo.getInstance().guestUserId);
        ActivityAccess.getInstance().onMenuSelected(menu);


        // The premium check runs before the PIN check, so a locked premium entry never asks for a
        // PIN. The pay wall gets this listener as its menu listener so that it can call back into
        // it.
        if (menu.isPremium && !GuestUserInfo.getInstance().isPremiumAllowed()) { //premium functionality
            showPayWall(menu);
            return false;
        }

        // overridePinCheck is true only on the re-entry from the PIN dialog below, which stops the
        // dialog from reopening endlessly.
        if (!overridePinCheck && menu.requiresPin()) { //check pin
            Bundle bundle = new Bundle();
            bundle.putString("pin", menu.pin);
            PinDialogFragment pin = new PinDialogFragment();
            pin.setArguments(bundle);
            // When the dialog is dismissed, the action re-runs only if a PIN was submitted. The
            // re-run passes true, so it skips this branch but repeats the logging and the premium
            // check. Dismissing without submitting leaves the original false result as the only
            // outcome.
            pin.setOnIceDialogDismissListener(() -> {
                if (pin.isPinSubmitted()) {
                    determineMenuAction(menu, true); //overriding pin
                }
            });
            showDialog(pin, "PinDialogFragment");
            return false;
        }

        // Mobile Key is matched before the device check, so it is the only function that works on
        // phones as well as tablets.
        if (menu.systemFunction.equalsIgnoreCase("Mobile Key")) {
            MobileKeyFlowActivity.startMobileKeyFlowActivity(context, prepareArguments());
            return true;
        }

        // Every function after this point is handled only on tablet-class devices. Matching is
        // case-insensitive, so "dining" and "Dining" select the same branch. A branch that falls
        // through without returning gets true at the end.
        if (Utility.isTabletDevice(context)) {
            // For Link, the result is whatever handleUrl returns for menu.link, not the fixed true
            // used by the other branches.
            if (menu.systemFunction.equalsIgnoreCase("Link")) {
                CustomLinkMovementMethod linkMovementMethod = new CustomLinkMovementMethod(context);
                return linkMovementMethod.handleUrl(menu.link);
            } else if (menu.systemFunction.equalsIgnoreCase("Links Menu")) {
                // The menu-list branches differ only in the service path under "url" and in which
                // fields they add. This one alone also passes menuId, so the menu fragment can ask
                // for the partner menus of this entry.
                Bundle bundle = prepareArguments();
                bundle.putString("url", "WSPartners.asmx/getUserPartnerMenus");
                bundle.putString("systemFunction", menu.systemFunction);
                bundle.putString("menuId", menu.id);
                MenuFragment menuFragment = new MenuFragment();
                menuFragment.setArguments(bundle);
                tabletNavigateFragmentMenu(menuFragment, menu.title, menu.imageXLarge);
            } else if (menu.systemFunction.equalsIgnoreCase("Hotel Information")) {
                Bundle bundle = prepareArguments();
                bundle.putString("url", "WSGuestService.asmx/getHotelInfo");
                bundle.putString("name", menu.title);
                bundle.putString("cardImage", menu.imageXLarge);
                bundle.putBoolean("overrideAuthentication", menu.overrideAuthentication);
                InfoFragment infoFragment = new InfoFragment();
                infoFragment.setArguments(bundle);
                tabletNavigateFragmentContent(infoFragment, menu.title, null);
            } else if (menu.systemFunction.equalsIgnoreCase("Local Attractions")) {
                Bundle bundle = prepareArguments();
                bundle.putString("url", "WSGuestService.asmx/getUserLAMenus");
                bundle.putString("systemFunction", menu.systemFunction);
                MenuFragment laFragment = new MenuFragment();
                laFragment.setArguments(bundle);
                tabletNavigateFragmentMenu(laFragment, menu.title, menu.imageXLarge);
            } else if (menu.systemFunction.equalsIgnoreCase("Recreation")) {
                Bundle bundle = prepareArguments();
                bundle.putString("url", "WSGuestService.asmx/getUserRecreationMenus");
                bundle.putString("systemFunction", menu.systemFunction);
                MenuFragment rFragment = new MenuFragment();
                rFragment.setArguments(bundle);
                tabletNavigateFragmentMenu(rFragment, menu.title, menu.imageXLarge);
            } else if (menu.systemFunction.equalsIgnoreCase("Transportation")) {
                Bundle bundle = prepareArguments();
                bundle.putString("url", "WSTransportationService.asmx/getUserTransportationMenus");
                bundle.putString("systemFunction", menu.systemFunction);
                MenuFragment transportationFragment = new MenuFragment();
                transportationFragment.setArguments(bundle);
                tabletNavigateFragmentMenu(transportationFragment, menu.title, menu.imageXLarge);
            } else if (menu.systemFunction.equalsIgnoreCase("Housekeeping")) {
                Bundle bundle = prepareArguments();
                bundle.putString("url", "WSHouseKeeping.asmx/getUserTopMenus");
                bundle.putString("systemFunction", menu.systemFunction);
                MenuFragment housekeepingFragment = new MenuFragment();
                housekeepingFragment.setArguments(bundle);
                tabletNavigateFragmentMenu(housekeepingFragment, menu.title, menu.imageXLarge);
            } else if (menu.systemFunction.equalsIgnoreCase("Dining")) {
                Bundle bundle = prepareArguments();
                bundle.putString("url", "WSDiningService.asmx/GetDiningPage");
                bundle.putString("systemFunction", menu.systemFunction);
                MenuFragment diningFragment = new MenuFragment();
                diningFragment.setArguments(bundle);
                tabletNavigateFragmentMenu(diningFragment, menu.title, menu.imageXLarge);
            }else if (menu.systemFunction.equalsIgnoreCase("Dining Store V2")) {
                Intent intent = new Intent(context, StoreIceActivity.class);
                intent.putExtras(prepareArguments());
                intent.putExtra("title", menu.title);
                intent.putExtra("storeType", StoreType.DINING);
                intent.putExtra("storeTypeId", menu.link);
                intent.putExtra("overrideAuthentication", menu.overrideAuthentication);
                context.startActivity(intent);
            } else if (menu.systemFunction.equalsIgnoreCase("Map & Directions")) {
                Intent intent = new Intent(context, MapIceActivity.class);
                context.startActivity(intent);
            } else if (menu.systemFunction.equalsIgnoreCase("Wake-up Call")) {
                // All six request branches share showRequest and differ only in the RequestType.
                // For example, "Valet Parking" sends VALET_PARKING's function string as "type".
                showRequest(RequestType.WAKE_UP_CALL, menu.systemFunction, menu.id, menu.imageXLarge, menu.overrideAuthentication);
            } else if (menu.systemFunction.equalsIgnoreCase("Valet Parking")) {
                showRequest(RequestType.VALET_PARKING, menu.systemFunction, menu.id, menu.imageXLarge, menu.overrideAuthentication);
            }else if (menu.systemFunction.equalsIgnoreCase("Custom Valet")) {
                showRequest(RequestType.CUSTOM_VALET, menu.systemFunction, menu.id, menu.imageXLarge, menu.overrideAuthentication);
            } else if (menu.systemFunction.equalsIgnoreCase("Concierge")) {
                showRequest(RequestType.CONCIERGE, menu.systemFunction, menu.id, menu.imageXLarge, menu.overrideAuthentication);
            } else if (menu.systemFunction.equalsIgnoreCase("Custom Concierge")) {
                showRequest(RequestType.CUSTOM_CONCIERGE, menu.systemFunction, menu.id, menu.imageXLarge, menu.overrideAuthentication);
            } else if (menu.systemFunction.equalsIgnoreCase("Custom Miscellaneous")) {
                showRequest(RequestType.MISCELLANEOUS, menu.systemFunction, menu.id, menu.imageXLarge, menu.overrideAuthentication);
            } else if (menu.systemFunction.equalsIgnoreCase("Video")) {
                // A null or empty video URL shows an alert instead of a player. The branch still
                // reaches the final return true.
                if (!Utility.isStringNullOrEmpty(menu.video)) {
                    Bundle bundle = prepareArguments();
                    bundle.putString("url", menu.video);
                    VideoDialogFragment video = new VideoDialogFragment();
                    video.setArguments(bundle);
                    showDialog(video, "VideoDialogFragment");
                } else {
                    // The alert's single gray button only dismisses it.
                    IceAlertDialog alertDialog = new IceAlertDialog(context);
                    alertDialog.setMessage(IceDescriptions.get("video", "noSupportText"));
                    alertDialog.setGrayButton(IceDescriptions.get("video", "confirmLabel"));
                    alertDialog.setGrayButtonClickListener(view -> alertDialog.dismiss());
                    alertDialog.show();
                }
            } else if (menu.systemFunction.equalsIgnoreCase("Spa Services")) {
                Intent intent = new Intent(context, StoreIceActivity.class);
                intent.putExtras(prepareArguments());
                intent.putExtra("title", menu.title);
                intent.putExtra("storeType", StoreType.SPA);
                intent.putExtra("overrideAuthentication", menu.overrideAuthentication);
                context.startActivity(intent);
            } else if (menu.systemFunction.equalsIgnoreCase("Store")) {
                Intent intent = new Intent(context, StoreIceActivity.class);
                intent.putExtras(prepareArguments());
                intent.putExtra("title", menu.title);
                intent.putExtra("storeType", StoreType.CUSTOM);
                intent.putExtra("menuId", menu.id);
                intent.putExtra("overrideAuthentication", menu.overrideAuthentication);
                context.startActivity(intent);
            } else if (menu.systemFunction.equalsIgnoreCase("Internet")) {
                Intent intent = new Intent(context, BrowserIceActivity.class);
                intent.putExtra("url", menu.link);
                intent.putExtra("showAddressBar", true);
                context.startActivity(intent);
            } else if (menu.systemFunction.equalsIgnoreCase("Comment Card")) {
                Bundle bundle = prepareArguments();
                bundle.putString("cardImage", menu.imageXLarge);
                CommentCardDialogFragment commentCard = new CommentCardDialogFragment();
                commentCard.setArguments(bundle);
                showDialog(commentCard, "CommentCardDialogFragment");
            } else if (menu.systemFunction.equalsIgnoreCase("Daily Events")) {
                Bundle bundle = prepareArguments();
                DailyEventsFragment dailyEvents = new DailyEventsFragment();
                dailyEvents.setArguments(bundle);
                tabletNavigateFragmentContent(dailyEvents, menu.title, menu.imageXLarge);
            } else if (menu.systemFunction.equalsIgnoreCase("Post Card")) {
                Bundle bundle = prepareArguments();
                bundle.putString("id", menu.id);
                PostCardDialogFragment postCard = new PostCardDialogFragment();
                postCard.setArguments(bundle);
                showDialog(postCard, "CommentCardDialogFragment");
            } else {
                // menu function not supported on tablets
                IceLogger.d(TAG, menu.title + " is not supported in this version.");
                return false;
            }
            return true;
        }

        // This is reached only on non-tablet devices for any function other than Mobile Key.
        return false;
    }

    /**
     * The new fragment gets a listener that forwards its own navigation requests to this
     * listener's changeFragmentListener, so screens opened deeper in the chain reach the same
     * host. Menu-type screens pass 2f as the last argument.
     */
    private void tabletNavigateFragmentMenu(BaseIceFragment fragment, String title, String image) {
        if (changeFragmentListener != null) {
            // The null check repeats inside the lambda because it runs later, when the fragment
            // navigates.
            fragment.setChangeFragmentListener((currentFragment, title1, className, currentLayoutSWD) -> {
                if (changeFragmentListener != null) {
                    changeFragmentListener.changeFragment(currentFragment, title1, className, currentLayoutSWD);
                }
            });
            changeFragmentListener.changeFragment(fragment, title, image, 2f);
        }
    }

    /**
     * This matches tabletNavigateFragmentMenu except that content screens pass 3f as the last
     * argument.
     */
    private void tabletNavigateFragmentContent(BaseIceFragment fragment, String title, String image) {
        if (changeFragmentListener != null) {
            fragment.setChangeFragmentListener((currentFragment, title1, className, currentLayoutSWD) -> {
                if (changeFragmentListener != null) {
                    changeFragmentListener.changeFragment(currentFragment, title1, className, currentLayoutSWD);
                }
            });
            changeFragmentListener.changeFragment(fragment, title, image, 3f);
        }
    }

    /**
     * The request type travels as its function string under "type", together with the menu id and
     * card image, so a single RequestDialogFragment can serve every request kind.
     */
    private void showRequest(RequestType type, String systemFunction, String id, String cardImage, boolean overrideAuthentication) {
        Bundle bundle = prepareArguments();
        bundle.putString("type", type.getFunction());
        bundle.putString("systemFunction", systemFunction);
        bundle.putString("menuId", id);
        bundle.putString("cardImage", cardImage);
        bundle.putBoolean("overrideAuthentication", overrideAuthentication);
        RequestDialogFragment request = new RequestDialogFragment();
        request.setArguments(bundle);
        showDialog(request, "RequestDialogFragment");
    }

    /**
     * The tag names the dialog in the support fragment manager, and the cast fails with a
     * ClassCastException if the context is not a FragmentActivity.
     */
    private void showDialog(BaseIceDialogFragment fragment, String tag) {

        fragment.show(((FragmentActivity) context).getSupportFragmentManager(), tag);
    }
    /**
     * The whole menu entry is passed as a Parcelable, and this listener is registered with the pay
     * wall, so the pay wall can call back into it.
     */
    private void showPayWall(GenericMenu menu) {
        Bundle args = new Bundle();
        args.putParcelable("menu",menu);
        PayWallDialogFragment payWall = new PayWallDialogFragment();
        payWall.setArguments(args);
        payWall.setMenuListener(this);
        payWall.show(((FragmentActivity)context).getSupportFragmentManager(),"PayWallDialogFragment");

    }

    /**
     * Each call gives a fresh Bundle, so every destination can add its own keys on top of the
     * deep-link state without affecting the others.
     */
    private Bundle prepareArguments() {
        if (deepLinkStack == null) {
            return new Bundle();
        } else {
            return deepLinkStack.serialize();
        }
    }

}
