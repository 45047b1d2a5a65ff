/*
 * Keeps a premium-access callback registered with the shared GuestUserInfo from onCreate to
 * onDestroy. When that callback reports access while the dialog is attached, the dialog dismisses
 * itself and hands the stored menu to the menu listener. The refresh button only asks Session to
 * update, and any change in access comes back through the callback, not through the click.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.adapters.PremiumAdapter;
import com.tornelia.icedroidplus.core.domain.GenericMenu;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.global.utility.IceImageManager;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.Session;
import com.tornelia.icedroidplus.core.utility.listeners.AbsClickListener;

/**
 * Shown instead of a premium menu ("menu") while the guest has no premium access. Premium comes only
 * from the guest's profile on the property server (PremiumExpireTime): the dialog listens for it
 * (PremiumAdapter) and its button reloads the guest's session. Once access is there, the dialog
 * closes and the menu listener opens the menu.
 */
public class PayWallDialogFragment extends BaseIceDialogFragment {

    public static final String TAG = "PayWallDialogFragment";

    private GenericMenu menu;
    /**
     * Optional. When it is never set, granted access still closes the dialog but opens nothing.
     */
    private AbsClickListener menuListener;
    private TextView message;
    private Button refresh;

    /** Held here: GuestUserInfo keeps its adapters weakly. */
    private final PremiumAdapter premiumAdapter = premiumAllowed -> {
        // isAdded() stops a late callback, delivered after the dialog left its manager, from
        // dismissing it or opening the menu. A false value is ignored, so the dialog stays open.
        if (premiumAllowed && isAdded()) {
            dismissAllowingStateLoss();
            if (menuListener != null) {
                // Receives the same GenericMenu taken from the arguments, with false as the second
                // flag.
                menuListener.determineMenuAction(menu, false);
            }
        }
    };

    public void setMenuListener(AbsClickListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments() throws when no arguments were set. loadFragment later reads
        // menu.imageXLarge and menu.title, so a "menu" parcelable must be supplied.
        menu = requireArguments().getParcelable("menu");
        // Paired with removeAdapter in onDestroy, which ties the registration to the fragment's
        // life rather than its view's.
        GuestUserInfo.getInstance().registerAdapter(premiumAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, R.layout.paywall_dialog_fragment_layout);
    }

    @Override
    protected void loadFragment() {
        view.findViewById(R.id.paywalldialog_header).setBackground(mTheme.colorHeaderBgGradient(context));
        IceImageManager.getInstance().loadImage(context, menu.imageXLarge, (ImageView) view.findViewById(R.id.paywalldialog_image));
        ImageView crown = view.findViewById(R.id.paywalldialog_crown);
        crown.setImageDrawable(mTheme.premiumCrownSelector(context));
        crown.setActivated(true);
        ((TextView) view.findViewById(R.id.paywalldialog_title)).setText(menu.title);
        message = view.findViewById(R.id.paywalldialog_message);
        refresh = view.findViewById(R.id.paywalldialog_refresh);
        refresh.setBackground(mTheme.rectRoundCornerActiveColor(context));
        // Uses the application context, which outlives this dialog, so the update can finish after
        // the dialog closes.
        refresh.setOnClickListener(v -> Session.getInstance().update(context.getApplicationContext(), true, TAG));
        ImageButton close = view.findViewById(R.id.paywalldialog_close);
        close.setImageDrawable(mTheme.closePressedSelector(context));
        close.setOnClickListener(v -> dismissAllowingStateLoss());
    }

    @Override
    protected void setIceDescriptions() {
        message.setText(IceDescriptions.get("premium", "premiumText"));
        refresh.setText(IceDescriptions.get("premium", "refreshLabel"));
    }

    @Override
    public void onDestroy() {
        // Unregisters before the base teardown, so no later callback targets a destroyed fragment.
        GuestUserInfo.getInstance().removeAdapter(premiumAdapter);
        super.onDestroy();
    }
}
