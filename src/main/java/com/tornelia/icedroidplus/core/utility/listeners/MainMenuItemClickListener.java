/*
 * Routes a tapped menu entry to the fragment, dialog or activity that serves it. A click arrives
 * from an AdapterView or a direct call. determineMenuAction records the selection, then stops
 * premium entries at a paywall and PIN-protected entries at a PIN dialog, whose dismiss callback
 * re-enters with pinVerified set. Otherwise it dispatches on the entry's systemFunction,
 * case-insensitively, through one branch set for tablets and another for phones. Tablet screens
 * are handed to a ChangeFragmentListener with a menu level, and phone screens are pushed through a
 * PhoneFragmentStackListener. Almost every argument bundle starts from prepareArguments, so a
 * DeepLinkStack set beforehand travels into the opened screen.
 */
package com.tornelia.icedroidplus.core.utility.listeners;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentActivity;

import com.tornelia.android.widget.IceAlertDialog;
import com.tornelia.icedroidplus.core.activities.BrowserIceActivity;
import com.tornelia.icedroidplus.core.activities.DailyEventsIceActivity;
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
import com.tornelia.icedroidplus.core.fragments.PhoneSubMenuFragment;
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

/**
 * Holds one of two navigation listeners, chosen by constructor, plus an optional deep-link stack.
 * The context it keeps is cast to Activity and FragmentActivity, so it must be an activity for
 * transitions and dialogs to work.
 */
public class MainMenuItemClickListener extends AbsClickListener implements IMenuItemClickListener {
    public final static String TAG = "MainMenuItemClickListener";
    /**
     * Used both to build intents and as the host activity; the casts later in the class throw
     * ClassCastException if this is an application or service context.
     */
    private final Context context;
    /**
     * Set only by the tablet constructor; with the phone constructor it stays null and the tablet
     * navigation helpers do nothing.
     */
    private BaseIceFragment.ChangeFragmentListener changeFragmentListener;
    /**
     * Set only by the phone constructor; null under the tablet constructor, in which case
     * phoneNavigateFragment pushes nothing.
     */
    private BaseIceFragment.PhoneFragmentStackListener phoneFragmentStackListener;
    /**
     * Optional; while null, prepareArguments hands out empty bundles instead of serialized
     * deep-link state.
     */
    private DeepLinkStack deepLinkStack;

    /**
     * Tablet-style wiring: fragments opened from tablet branches are routed through this listener
     * with a menu level of 2 or 3.
     */
    public MainMenuItemClickListener(Context context, BaseIceFragment.ChangeFragmentListener changeFragmentListener) {
        this.context = context;
        this.changeFragmentListener = changeFragmentListener;
    }

    /**
     * Phone-style wiring: fragments opened from phone branches are pushed onto the stack this
     * listener manages.
     */
    public MainMenuItemClickListener(Context context, BaseIceFragment.PhoneFragmentStackListener phoneFragmentStackListener) {
        this.context = context;
        this.phoneFragmentStackListener = phoneFragmentStackListener;
    }

    /**
     * Adapter bridge: the item at the tapped position must be a GenericMenu or the cast throws,
     * and the boolean result of the handler is dropped here.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onItemClick((GenericMenu) parent.getItemAtPosition(position));
    }

    /**
     * Returns false without doing anything when the inherited isSafeToHandleClick check fails;
     * otherwise starts the action with the PIN not yet verified.
     */
    @Override
    public boolean onItemClick(GenericMenu clickedItem) {
        // Applied only to user clicks; the PIN dialog's retry calls determineMenuAction directly
        // and does not pass through this check.
        if (!isSafeToHandleClick())
            return false;

        return determineMenuAction(clickedItem, false);
    }

    /**
     * Returns true once an action has been launched, or the missing-video alert shown. Returns
     * false when a paywall or PIN dialog was shown instead, when the function is unknown, or when
     * a link could not be handled. systemFunction must be non-null, because every branch calls
     * equalsIgnoreCase on it.
     */
    @Override
    public boolean determineMenuAction(final GenericMenu clickedItem, boolean pinVerified) {
        IceLogger.d(TAG, "clicked function: " + clickedItem.systemFunction);

        // Recording happens before the premium and PIN gates, so a paywalled or PIN-prompted entry
        // is still recorded, and a successful PIN retry records it a second time.
        ActivityAccess.getInstance().recordActivity(GlobalSettings.getInstance().icsUrl, clickedItem.title, clickedItem.id, GuestUserInfo.getInstance().guestUserId);
        ActivityAccess.getInstance().onMenuSelected(clickedItem);
        // The premium gate comes first: a premium entry for a guest without premium access reaches
        // the paywall and never the PIN prompt. The paywall gets this listener as its menu
        // listener.
        if (clickedItem.isPremium && !GuestUserInfo.getInstance().isPremiumAllowed()) {
            showPayWall(clickedItem);
            return false;
        } else if (pinVerified || !clickedItem.requiresPin()) {
            // Mobile Key is handled before the tablet/phone split, so both device types open the
            // same activity, with the deep-link extras and no custom transition.
            if (clickedItem.systemFunction.equalsIgnoreCase("Mobile Key")) {
                context.startActivity(new Intent(context, MobileKeyFlowActivity.class).putExtras(prepareArguments()));
                return true;
            }
            // Tablet branch: menus and content go through changeFragmentListener, and image
            // arguments use imageXLarge rather than imageLarge.
            if (Utility.isTabletDevice(context)) {
                // On tablets only "Link" goes through handleUrl; "Internet" has its own branch
                // further down that opens the in-app browser.
                if (clickedItem.systemFunction.equalsIgnoreCase("Link")) {
                    CustomLinkMovementMethod linkMovementMethod = new CustomLinkMovementMethod(context);
                    boolean success = linkMovementMethod.handleUrl(clickedItem.link);
                    // The fade transition is applied only when handleUrl reports success, and that
                    // same flag becomes the method's result.
                    if (success)
                        ((Activity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    return success;
                } else if (clickedItem.systemFunction.equalsIgnoreCase("Links Menu")) {
                    // Loads partner menus: the MenuFragment receives the service path under "url",
                    // plus the function name and menu id, and is shown at menu level 2 with the
                    // large image.
                    Bundle bundle = prepareArguments();
                    bundle.putString("url", "WSPartners.asmx/getUserPartnerMenus");
                    bundle.putString("systemFunction", clickedItem.systemFunction);
                    bundle.putString("menuId", clickedItem.id);
                    MenuFragment fragment = new MenuFragment();
                    fragment.setArguments(bundle);
                    tabletNavigateFragmentMenu(fragment, clickedItem.title, clickedItem.imageXLarge);
                } else if (clickedItem.systemFunction.equalsIgnoreCase("Hotel Information")) {
                    // Shown as content at level 3 with a null header image; the card image is
                    // passed in the bundle instead, along with the authentication override flag.
                    Bundle bundle = prepareArguments();
                    bundle.putString("url", "WSGuestService.asmx/getHotelInfo");
                    bundle.putString("name", clickedItem.title);
                    bundle.putString("cardImage", clickedItem.imageXLarge);
                    bundle.putBoolean("overrideAuthentication", clickedItem.overrideAuthentication);
                    InfoFragment fragment = new InfoFragment();
                    fragment.setArguments(bundle);
                    tabletNavigateFragmentContent(fragment, clickedItem.title, null);
                } else if (clickedItem.systemFunction.equalsIgnoreCase("Local Attractions")) {
                    // Same MenuFragment pattern as Links Menu but without a menu id; only the
                    // service path differs among the next four entries.
                    Bundle bundle = prepareArguments();
                    bundle.putString("url", "WSGuestService.asmx/getUserLAMenus");
                    bundle.putString("systemFunction", clickedItem.systemFunction);
                    MenuFragment fragment = new MenuFragment();
                    fragment.setArguments(bundle);
                    tabletNavigateFragmentMenu(fragment, clickedItem.title, clickedItem.imageXLarge);
                } else if (clickedItem.systemFunction.equalsIgnoreCase("Recreation")) {
                    Bundle bundle = prepareArguments();
                    bundle.putString("url", "WSGuestService.asmx/getUserRecreationMenus");
                    bundle.putString("systemFunction", clickedItem.systemFunction);
                    MenuFragment fragment = new MenuFragment();
                    fragment.setArguments(bundle);
                    tabletNavigateFragmentMenu(fragment, clickedItem.title, clickedItem.imageXLarge);
                } else if (clickedItem.systemFunction.equalsIgnoreCase("Transportation")) {
                    Bundle bundle = prepareArguments();
                    bundle.putString("url", "WSTransportationService.asmx/getUserTransportationMenus");
                    bundle.putString("systemFunction", clickedItem.systemFunction);
                    MenuFragment fragment = new MenuFragment();
                    fragment.setArguments(bundle);
                    tabletNavigateFragmentMenu(fragment, clickedItem.title, clickedItem.imageXLarge);
                } else if (clickedItem.systemFunction.equalsIgnoreCase("Housekeeping")) {
                    Bundle bundle = prepareArguments();
                    bundle.putString("url", "WSHouseKeeping.asmx/getUserTopMenus");
                    bundle.putString("systemFunction", clickedItem.systemFunction);
                    MenuFragment fragment = new MenuFragment();
                    fragment.setArguments(bundle);
                    tabletNavigateFragmentMenu(fragment, clickedItem.title, clickedItem.imageXLarge);
                } else if (clickedItem.systemFunction.equalsIgnoreCase("Dining") || clickedItem.systemFunction.equalsIgnoreCase("Dining Store V2")) {
                    Bundle bundle = prepareArguments();
                    bundle.putString("url", "WSDiningService.asmx/GetDiningPage");
                    bundle.putString("systemFunction", clickedItem.systemFunction);
                    // storeTypeId is added only when the entry carries a link, so the fragment
                    // must cope with the key being absent.
                    if (clickedItem.link != null)
                        bundle.putString("storeTypeId", clickedItem.link);
                    MenuFragment fragment = new MenuFragment();
                    fragment.setArguments(bundle);
                    tabletNavigateFragmentMenu(fragment, clickedItem.title, clickedItem.imageXLarge);
                } else if (clickedItem.systemFunction.equalsIgnoreCase("Map & Directions")) {
                    // overridePendingTransition follows startActivity because it applies to the
                    // transition just requested; called earlier it would not affect this launch.
                    Intent intent = new Intent(context, MapIceActivity.class);
                    intent.putExtras(prepareArguments());
                    context.startActivity(intent);
                    ((Activity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                } else if (clickedItem.systemFunction.equalsIgnoreCase("Wake-up Call")) {
                    // The six request types share showRequest and differ only in RequestType; the
                    // tablet passes imageXLarge as the card image.
                    showRequest(RequestType.WAKE_UP_CALL, clickedItem.systemFunction, clickedItem.id, clickedItem.imageXLarge, clickedItem.overrideAuthentication);
                } else if (clickedItem.systemFunction.equalsIgnoreCase("Valet Parking")) {
                    showRequest(RequestType.VALET_PARKING, clickedItem.systemFunction, clickedItem.id, clickedItem.imageXLarge, clickedItem.overrideAuthentication);
                } else if (clickedItem.systemFunction.equalsIgnoreCase("Custom Valet")) {
                    showRequest(RequestType.CUSTOM_VALET, clickedItem.systemFunction, clickedItem.id, clickedItem.imageXLarge, clickedItem.overrideAuthentication);
                } else if (clickedItem.systemFunction.equalsIgnoreCase("Concierge")) {
                    showRequest(RequestType.CONCIERGE, clickedItem.systemFunction, clickedItem.id, clickedItem.imageXLarge, clickedItem.overrideAuthentication);
                } else if (clickedItem.systemFunction.equalsIgnoreCase("Custom Concierge")) {
                    showRequest(RequestType.CUSTOM_CONCIERGE, clickedItem.systemFunction, clickedItem.id, clickedItem.imageXLarge, clickedItem.overrideAuthentication);
                } else if (clickedItem.systemFunction.equalsIgnoreCase("Custom Miscellaneous")) {
                    showRequest(RequestType.MISCELLANEOUS, clickedItem.systemFunction, clickedItem.id, clickedItem.imageXLarge, clickedItem.overrideAuthentication);
                } else if (clickedItem.systemFunction.equalsIgnoreCase("Video")) {
                    // A null or empty video URL does not count as a failure: the alert below is
                    // shown and the method still returns true.
                    if (!Utility.isStringNullOrEmpty(clickedItem.video)) {
                        Bundle bundle = prepareArguments();
                        bundle.putString("url", clickedItem.video);
                        VideoDialogFragment fragment = new VideoDialogFragment();
                        fragment.setArguments(bundle);
                        showDialog(fragment, "VideoDialogFragment");
                    } else {
                        // Texts come from IceDescriptions under the "video" section; the single
                        // gray button just dismisses the alert.
                        final IceAlertDialog dialog = new IceAlertDialog(context);
                        dialog.setMessage(IceDescriptions.get("video", "noSupportText"));
                        dialog.setGrayButton(IceDescriptions.get("video", "confirmLabel"));
                        dialog.setGrayButtonClickListener(v -> dialog.dismiss());
                        dialog.show();
                    }
                } else if (clickedItem.systemFunction.equalsIgnoreCase("Spa Services")) {
                    // Spa and Store both open StoreIceActivity. Store additionally passes the menu
                    // id and uses StoreType.CUSTOM instead of SPA.
                    Intent intent = new Intent(context, StoreIceActivity.class);
                    intent.putExtras(prepareArguments());
                    intent.putExtra("title", clickedItem.title);
                    intent.putExtra("storeType", StoreType.SPA);
                    intent.putExtra("overrideAuthentication", clickedItem.overrideAuthentication);
                    context.startActivity(intent);
                    ((Activity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                } else if (clickedItem.systemFunction.equalsIgnoreCase("Store")) {
                    Intent intent = new Intent(context, StoreIceActivity.class);
                    intent.putExtras(prepareArguments());
                    intent.putExtra("title", clickedItem.title);
                    intent.putExtra("storeType", StoreType.CUSTOM);
                    intent.putExtra("menuId", clickedItem.id);
                    intent.putExtra("overrideAuthentication", clickedItem.overrideAuthentication);
                    context.startActivity(intent);
                    ((Activity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                } else if (clickedItem.systemFunction.equalsIgnoreCase("Internet")) {
                    // The in-app browser gets only the link and the address-bar flag;
                    // prepareArguments is not used, so no deep-link extras are passed.
                    Intent intent = new Intent(context, BrowserIceActivity.class);
                    intent.putExtra("url", clickedItem.link);
                    intent.putExtra("showAddressBar", true);
                    context.startActivity(intent);
                    ((Activity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                } else if (clickedItem.systemFunction.equalsIgnoreCase("Comment Card")) {
                    // The comment card dialog receives the deep-link arguments plus the
                    // extra-large card image.
                    Bundle bundle = prepareArguments();
                    bundle.putString("cardImage", clickedItem.imageXLarge);
                    CommentCardDialogFragment fragment = new CommentCardDialogFragment();
                    fragment.setArguments(bundle);
                    showDialog(fragment, "CommentCardDialogFragment");
                } else if (clickedItem.systemFunction.equalsIgnoreCase("Daily Events")) {
                    // On tablets Daily Events is an embedded fragment at content level 3; on
                    // phones it opens DailyEventsIceActivity instead.
                    Bundle bundle = prepareArguments();
                    DailyEventsFragment dailyEventsFragment = new DailyEventsFragment();
                    dailyEventsFragment.setArguments(bundle);
                    tabletNavigateFragmentContent(dailyEventsFragment, clickedItem.title, clickedItem.imageXLarge);
                } else if (clickedItem.systemFunction.equalsIgnoreCase("Post Card")) {
                    // Only the menu id is added to the deep-link arguments for the post card
                    // dialog.
                    Bundle bundle = prepareArguments();
                    bundle.putString("id", clickedItem.id);
                    PostCardDialogFragment fragment = new PostCardDialogFragment();
                    fragment.setArguments(bundle);
                    showDialog(fragment, "CommentCardDialogFragment");
                } else {
                    // An unknown function is logged and reported as not handled (false); the phone
                    // branch logs the same message at warning level.
                    IceLogger.d(TAG, clickedItem.title + " is not supported in this version.");
                    return false;
                }
            } else {
                // Phone branch: both "Link" and "Internet" go through handleUrl, and fragments are
                // pushed through phoneNavigateFragment with imageLarge.
                if (clickedItem.systemFunction.equalsIgnoreCase("Link") || clickedItem.systemFunction.equalsIgnoreCase("Internet")) {
                    CustomLinkMovementMethod linkMovementMethod = new CustomLinkMovementMethod(context);
                    boolean success = linkMovementMethod.handleUrl(clickedItem.link);
                    if (success)
                        ((Activity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    return success;
                } else if (clickedItem.systemFunction.equalsIgnoreCase("Links Menu")) {
                    // Phone sub-menus also carry the title and menu id in the bundle, and the
                    // image is given through setImage rather than as an argument.
                    Bundle bundle = prepareArguments();
                    bundle.putString("url", "WSPartners.asmx/getUserPartnerMenus");
                    bundle.putString("systemFunction", clickedItem.systemFunction);
                    bundle.putString("menuId", clickedItem.id);
                    bundle.putString("title", clickedItem.title);
                    PhoneSubMenuFragment fragment = new PhoneSubMenuFragment();
                    fragment.setArguments(bundle);
                    fragment.setImage(clickedItem.imageLarge);
                    phoneNavigateFragment(fragment);
                } else if (clickedItem.systemFunction.equalsIgnoreCase("Hotel Information")) {
                    // Same arguments as the tablet version except that the card image is
                    // imageLarge; the fragment is pushed rather than shown at a level.
                    Bundle bundle = prepareArguments();
                    bundle.putString("url", "WSGuestService.asmx/getHotelInfo");
                    bundle.putString("name", clickedItem.title);
                    bundle.putString("cardImage", clickedItem.imageLarge);
                    bundle.putBoolean("overrideAuthentication", clickedItem.overrideAuthentication);
                    InfoFragment fragment = new InfoFragment();
                    fragment.setArguments(bundle);
                    phoneNavigateFragment(fragment);
                } else if (clickedItem.systemFunction.equalsIgnoreCase("Local Attractions")) {
                    Bundle bundle = prepareArguments();
                    bundle.putString("url", "WSGuestService.asmx/getUserLAMenus");
                    bundle.putString("systemFunction", clickedItem.systemFunction);
                    bundle.putString("menuId", clickedItem.id);
                    bundle.putString("title", clickedItem.title);
                    PhoneSubMenuFragment fragment = new PhoneSubMenuFragment();
                    fragment.setArguments(bundle);
                    fragment.setImage(clickedItem.imageLarge);
                    phoneNavigateFragment(fragment);
                } else if (clickedItem.systemFunction.equalsIgnoreCase("Recreation")) {
                    Bundle bundle = prepareArguments();
                    bundle.putString("url", "WSGuestService.asmx/getUserRecreationMenus");
                    bundle.putString("systemFunction", clickedItem.systemFunction);
                    bundle.putString("menuId", clickedItem.id);
                    bundle.putString("title", clickedItem.title);
                    PhoneSubMenuFragment fragment = new PhoneSubMenuFragment();
                    fragment.setArguments(bundle);
                    fragment.setImage(clickedItem.imageLarge);
                    phoneNavigateFragment(fragment);
                } else if (clickedItem.systemFunction.equalsIgnoreCase("Transportation")) {
                    Bundle bundle = prepareArguments();
                    bundle.putString("url", "WSTransportationService.asmx/getUserTransportationMenus");
                    bundle.putString("systemFunction", clickedItem.systemFunction);
                    bundle.putString("menuId", clickedItem.id);
                    bundle.putString("title", clickedItem.title);
                    PhoneSubMenuFragment fragment = new PhoneSubMenuFragment();
                    fragment.setArguments(bundle);
                    fragment.setImage(clickedItem.imageLarge);
                    phoneNavigateFragment(fragment);
                } else if (clickedItem.systemFunction.equalsIgnoreCase("Housekeeping")) {
                    Bundle bundle = prepareArguments();
                    bundle.putString("url", "WSHouseKeeping.asmx/getUserTopMenus");
                    bundle.putString("systemFunction", clickedItem.systemFunction);
                    bundle.putString("menuId", clickedItem.id);
                    bundle.putString("title", clickedItem.title);
                    PhoneSubMenuFragment fragment = new PhoneSubMenuFragment();
                    fragment.setArguments(bundle);
                    fragment.setImage(clickedItem.imageLarge);
                    phoneNavigateFragment(fragment);
                } else if (clickedItem.systemFunction.equalsIgnoreCase("Dining")) {
                    // Unlike on tablets, only plain "Dining" opens the sub-menu here; "Dining
                    // Store V2" is handled by the next branch.
                    Bundle bundle = prepareArguments();
                    bundle.putString("url", "WSDiningService.asmx/GetDiningPage");
                    bundle.putString("systemFunction", clickedItem.systemFunction);
                    bundle.putString("menuId", clickedItem.id);
                    bundle.putString("title", clickedItem.title);
                    if (clickedItem.link != null)
                        bundle.putString("storeTypeId", clickedItem.link);
                    PhoneSubMenuFragment fragment = new PhoneSubMenuFragment();
                    fragment.setArguments(bundle);
                    fragment.setImage(clickedItem.imageLarge);
                    phoneNavigateFragment(fragment);
                } else if (clickedItem.systemFunction.equalsIgnoreCase("Dining Store V2")) {
                    // Opens the dining store with StoreType.DINING. Phone activity launches set no
                    // custom transition, so the system default animation applies.
                    Intent intent = new Intent(context, StoreIceActivity.class);
                    intent.putExtras(prepareArguments());
                    intent.putExtra("title", clickedItem.title);
                    intent.putExtra("storeType", StoreType.DINING);
                    if (clickedItem.link != null)
                        intent.putExtra("storeTypeId", clickedItem.link);
                    intent.putExtra("overrideAuthentication", clickedItem.overrideAuthentication);
                    context.startActivity(intent);
                } else if (clickedItem.systemFunction.equalsIgnoreCase("Map & Directions")) {
                    // The phone map also receives the entry title, which the tablet launch does
                    // not pass.
                    Intent intent = new Intent(context, MapIceActivity.class);
                    intent.putExtras(prepareArguments());
                    intent.putExtra("title", clickedItem.title);
                    context.startActivity(intent);
                } else if (clickedItem.systemFunction.equalsIgnoreCase("Wake-up Call")) {
                    // Same request dispatch as on tablets, but the card image is imageLarge.
                    showRequest(RequestType.WAKE_UP_CALL, clickedItem.systemFunction, clickedItem.id, clickedItem.imageLarge, clickedItem.overrideAuthentication);
                } else if (clickedItem.systemFunction.equalsIgnoreCase("Valet Parking")) {
                    showRequest(RequestType.VALET_PARKING, clickedItem.systemFunction, clickedItem.id, clickedItem.imageLarge, clickedItem.overrideAuthentication);
                } else if (clickedItem.systemFunction.equalsIgnoreCase("Custom Valet")) {
                    showRequest(RequestType.CUSTOM_VALET, clickedItem.systemFunction, clickedItem.id, clickedItem.imageLarge, clickedItem.overrideAuthentication);
                } else if (clickedItem.systemFunction.equalsIgnoreCase("Concierge")) {
                    showRequest(RequestType.CONCIERGE, clickedItem.systemFunction, clickedItem.id, clickedItem.imageLarge, clickedItem.overrideAuthentication);
                } else if (clickedItem.systemFunction.equalsIgnoreCase("Custom Concierge")) {
                    showRequest(RequestType.CUSTOM_CONCIERGE, clickedItem.systemFunction, clickedItem.id, clickedItem.imageLarge, clickedItem.overrideAuthentication);
                } else if (clickedItem.systemFunction.equalsIgnoreCase("Custom Miscellaneous")) {
                    showRequest(RequestType.MISCELLANEOUS, clickedItem.systemFunction, clickedItem.id, clickedItem.imageLarge, clickedItem.overrideAuthentication);
                } else if (clickedItem.systemFunction.equalsIgnoreCase("Video")) {
                    // Identical to the tablet video handling: a dialog when a URL exists,
                    // otherwise the localized alert, with true returned in both cases.
                    if (!Utility.isStringNullOrEmpty(clickedItem.video)) {
                        Bundle bundle = prepareArguments();
                        bundle.putString("url", clickedItem.video);
                        VideoDialogFragment fragment = new VideoDialogFragment();
                        fragment.setArguments(bundle);
                        showDialog(fragment, "VideoDialogFragment");
                    } else {
                        final IceAlertDialog dialog = new IceAlertDialog(context);
                        dialog.setMessage(IceDescriptions.get("video", "noSupportText"));
                        dialog.setGrayButton(IceDescriptions.get("video", "confirmLabel"));
                        dialog.setGrayButtonClickListener(v -> dialog.dismiss());
                        dialog.show();
                    }
                } else if (clickedItem.systemFunction.equalsIgnoreCase("Spa Services")) {
                    // Store launches mirror the tablet ones, minus the fade transition.
                    Intent intent = new Intent(context, StoreIceActivity.class);
                    intent.putExtras(prepareArguments());
                    intent.putExtra("title", clickedItem.title);
                    intent.putExtra("storeType", StoreType.SPA);
                    intent.putExtra("overrideAuthentication", clickedItem.overrideAuthentication);
                    context.startActivity(intent);
                } else if (clickedItem.systemFunction.equalsIgnoreCase("Store")) {
                    Intent intent = new Intent(context, StoreIceActivity.class);
                    intent.putExtras(prepareArguments());
                    intent.putExtra("title", clickedItem.title);
                    intent.putExtra("storeType", StoreType.CUSTOM);
                    intent.putExtra("menuId", clickedItem.id);
                    intent.putExtra("overrideAuthentication", clickedItem.overrideAuthentication);
                    context.startActivity(intent);
                } else if (clickedItem.systemFunction.equalsIgnoreCase("Comment Card")) {
                    // The card image passed here is imageLarge, where the tablet passes
                    // imageXLarge.
                    Bundle bundle = prepareArguments();
                    bundle.putString("cardImage", clickedItem.imageLarge);
                    CommentCardDialogFragment fragment = new CommentCardDialogFragment();
                    fragment.setArguments(bundle);
                    showDialog(fragment, "CommentCardDialogFragment");
                } else if (clickedItem.systemFunction.equalsIgnoreCase("Daily Events")) {
                    // The activity receives only title and card image as extras, without the
                    // deep-link arguments.
                    Intent intent = new Intent(context, DailyEventsIceActivity.class);
                    intent.putExtra("title", clickedItem.title);
                    intent.putExtra("cardImage", clickedItem.imageLarge);
                    context.startActivity(intent);
                } else if (clickedItem.systemFunction.equalsIgnoreCase("Post Card")) {
                    // Same post card arguments as on tablets: deep-link state plus the menu id.
                    Bundle bundle = prepareArguments();
                    bundle.putString("id", clickedItem.id);
                    PostCardDialogFragment fragment = new PostCardDialogFragment();
                    fragment.setArguments(bundle);
                    showDialog(fragment, "CommentCardDialogFragment");
                } else {
                    // Logged at warning level here, where the tablet logs at debug level; the
                    // return value is false in both.
                    IceLogger.w(TAG, clickedItem.title + " is not supported in this version.");
                    return false;
                }
            }
            // Reached by every branch that did not return early, including the missing-video alert
            // and navigation helpers that found no listener.
            return true;
        } else {
            // PIN branch: the dialog receives the entry's pin along with the deep-link arguments,
            // and the action is deferred until it is dismissed.
            Bundle bundle = prepareArguments();
            bundle.putString("pin", clickedItem.pin);
            final PinDialogFragment fragment = new PinDialogFragment();
            fragment.setArguments(bundle);
            // run the action again, skipping the PIN check, once a PIN was submitted
            fragment.setOnIceDialogDismissListener(() -> {
                // A dismissal without a submitted PIN ends the flow with no action; a submission
                // re-runs the whole method, premium check included, with the PIN check skipped.
                if (fragment.isPinSubmitted())
                    determineMenuAction(clickedItem, true);
            });
            showDialog(fragment, "PinDialogFragment");
            // False means nothing was launched yet; the real result of the retry is discarded by
            // the dismiss callback.
            return false;
        }
    }

    /**
     * Shows a menu-type fragment at level 2 and wires that fragment's own navigation requests back
     * through the same listener, so nested screens reach the host. When no tablet listener exists,
     * nothing is shown.
     */
    private void tabletNavigateFragmentMenu(BaseIceFragment fragment, String title, String image) {
        if (changeFragmentListener != null) {
            // The forwarding lambda reads the field when it is invoked, and passes through the
            // menu level chosen by the inner fragment.
            fragment.setChangeFragmentListener((innerFragment, title1, image1, menuLevel) -> {
                if (changeFragmentListener != null)
                    changeFragmentListener.changeFragment(innerFragment, title1, image1, menuLevel);
            });

            changeFragmentListener.changeFragment(fragment, title, image, 2f);
        }
    }

    /**
     * Same wiring as tabletNavigateFragmentMenu, but the fragment is shown at level 3, used here
     * for content screens rather than menus.
     */
    private void tabletNavigateFragmentContent(BaseIceFragment fragment, String title, String image) {
        if (changeFragmentListener != null) {
            fragment.setChangeFragmentListener((innerFragment, title1, image1, menuLevel) -> {
                if (changeFragmentListener != null)
                    changeFragmentListener.changeFragment(innerFragment, title1, image1, menuLevel);
            });

            changeFragmentListener.changeFragment(fragment, title, image, 3f);
        }
    }

    /**
     * Builds the request dialog arguments: the function string from the RequestType plus function,
     * menu id, card image and the override flag. The overrideAccessCode parameter is stored under
     * the "overrideAuthentication" key.
     */
    private void showRequest(RequestType requestType, String systemFunction, String menuId, String cardImage, boolean overrideAccessCode) {
        Bundle bundle = prepareArguments();
        bundle.putString("type", requestType.getFunction());
        bundle.putString("systemFunction", systemFunction);
        bundle.putString("menuId", menuId);
        bundle.putString("cardImage", cardImage);
        bundle.putBoolean("overrideAuthentication", overrideAccessCode);
        RequestDialogFragment fragment = new RequestDialogFragment();
        fragment.setArguments(bundle);
        showDialog(fragment, "RequestDialogFragment");
    }

    /**
     * Requires the context to be a FragmentActivity; the tag names the dialog in the support
     * fragment manager.
     */
    private void showDialog(BaseIceDialogFragment fragment, String tag) {
        fragment.show(((FragmentActivity) context).getSupportFragmentManager(), tag);
    }

    /**
     * Gives the fragment a forwarder so its own pushes reach the phone stack, then pushes it with
     * its baseImageUrl. Without a phone listener the forwarder is still set but nothing is pushed.
     */
    private void phoneNavigateFragment(BaseIceFragment fragment) {
        fragment.setPhoneFragmentStackListener((innerFragment, imageUrl) -> {
            if (phoneFragmentStackListener != null)
                phoneFragmentStackListener.pushFragment(innerFragment, imageUrl);
        });

        if (phoneFragmentStackListener != null)
            phoneFragmentStackListener.pushFragment(fragment, fragment.baseImageUrl);
    }

    /**
     * The paywall receives the whole menu entry as a Parcelable in a fresh bundle, so no deep-link
     * state is passed. This listener is its menu listener.
     */
    private void showPayWall(GenericMenu menu) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("menu", menu);
        PayWallDialogFragment payWallDialogFragment = new PayWallDialogFragment();
        payWallDialogFragment.setArguments(bundle);
        payWallDialogFragment.setMenuListener(this);
        // Shown directly rather than through showDialog because PayWallDialogFragment is set up
        // with a menu listener first; the same FragmentActivity cast applies.
        payWallDialogFragment.show(((FragmentActivity) context).getSupportFragmentManager(), "PayWallDialogFragment");
    }

    /**
     * Affects only bundles built after this call; passing null goes back to empty argument
     * bundles.
     */
    public void setDeepLinkStack(DeepLinkStack deepLinkStack) {
        this.deepLinkStack = deepLinkStack;
    }

    /**
     * Every screen's arguments begin here. Keys the callers put afterwards, such as "url" or
     * "menuId", replace any same-named key coming from the serialized stack, because Bundle keeps
     * the last value put.
     */
    private Bundle prepareArguments() {
        return this.deepLinkStack == null ? new Bundle() : this.deepLinkStack.serialize();
    }

}
