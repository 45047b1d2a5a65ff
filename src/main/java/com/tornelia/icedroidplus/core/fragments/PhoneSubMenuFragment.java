/*
 * Loads a menu's sub-menu list from the property server on a background thread. It shows the list
 * under the menu's title and image, with a progress bar until the answer arrives and a no-data
 * text when nothing usable comes back. The request body always carries guest, language and device,
 * plus menu fields for the links menu and a store id when one is given. Each row tap builds a
 * MainMenuItemClickListener on this fragment's stack listener. A pending deep-link entry is
 * consumed once, and when it names a listed menu, that menu opens automatically with the stack
 * advanced one step.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.adapters.MenuAdapter;
import com.tornelia.icedroidplus.core.domain.CardMenu;
import com.tornelia.icedroidplus.core.domain.GenericMenu;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.DeepLinkStack;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceImageManager;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.listeners.MainMenuItemClickListener;

import java.util.List;

/**
 * A main menu's sub menus on phones (Links Menu, Local Attractions, Recreation, Transportation,
 * Housekeeping, Dining): the menu's image ({@link #setImage}) and title ("title") over the list the
 * property server gives for the menu ("url", with "menuId" for the links menu and "storeTypeId" as
 * the dining store); a tap opens the sub menu on the same fragment stack, following the deep link
 * where one is pending.
 */
public class PhoneSubMenuFragment extends BaseIceFragment {

    public static final String TAG = "PhoneSubMenuFragment";

    private ListView list;
    private ProgressBar progress;
    private TextView noData;
    private DeepLinkStack deepLinkStack;

    /**
     * Must be called before the fragment loads, because loadFragment reads baseImageUrl once to
     * fill the header image.
     */
    public void setImage(String imageUrl) {
        baseImageUrl = imageUrl;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, R.layout.phone_sub_menu_fragment_layout);
    }

    @Override
    protected void loadFragment() {
        Bundle args = requireArguments();
        deepLinkStack = args.getParcelable("deep-link-stack");
        ((TextView) view.findViewById(R.id.phonesubmenu_title)).setText(args.getString("title"));
        ImageView image = view.findViewById(R.id.phonesubmenu_image);
        IceImageManager.getInstance().loadImage(context, baseImageUrl, image);
        // Stored in the base class's baseImage field alongside baseImageUrl.
        baseImage = image;
        list = view.findViewById(R.id.phonesubmenu_list);
        progress = view.findViewById(R.id.phonesubmenu_progress);
        noData = view.findViewById(R.id.phonesubmenu_nodata);

        // The "url" argument is a path appended directly to the server base held in
        // GlobalSettings.
        final String url = GlobalSettings.getInstance().icsUrl + args.getString("url");
        final JSONBuilder body = new JSONBuilder();
        body.addField("guestId", user.guestUserId);
        body.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));
        body.addField("device", GlobalSettings.getInstance().deviceId);
        // Only the "Links Menu" system function adds "menuId" and "mainmenuId" to the body.
        if ("Links Menu".equals(args.getString("systemFunction"))) {
            body.addField("menuId", args.getString("menuId"));
            body.addField("mainmenuId", "00000000-0000-0000-0000-000000000000");
        }
        // TextUtils.isEmpty treats both null and "" as absent, so "storeId" is sent only for a
        // non-empty store type id.
        if (!TextUtils.isEmpty(args.getString("storeTypeId"))) {
            body.addField("storeId", args.getString("storeTypeId"));
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            ServiceResponse response = Utility.post(url, body.toString());
            // A failed post yields null rather than an empty list, and showMenus handles both the
            // same way.
            List<GenericMenu> menus = response.success() ? CardMenu.parseJsonList(response.mResponse) : null;
            // safeRunOnUiThread moves the result back to the main thread, where views may be
            // touched.
            safeRunOnUiThread(() -> showMenus(menus));
        });
    }

    private void showMenus(List<GenericMenu> menus) {
        progress.setVisibility(View.GONE);
        // Null and empty lists both end with the no-data text and no adapter set on the list.
        if (menus == null || menus.isEmpty()) {
            noData.setVisibility(View.VISIBLE);
            return;
        }
        list.setAdapter(new MenuAdapter(requireActivity(), menus));
        // Manual taps pass no deep link, so anything opened by hand starts without one.
        list.setOnItemClickListener((parent, row, position, id) -> open(menus.get(position), null));
        // Runs only while the current entry is unconsumed. consume() is called before matching, so
        // the entry is used up even when no listed menu matches, and then nothing opens. For menus
        // A, B, C and an entry naming B, B opens with incIndex()'s stack as its next link.
        if (deepLinkStack != null && !deepLinkStack.isCurrentEntryConsumed()) {
            String menuId = deepLinkStack.consume();
            for (GenericMenu menu : menus) {
                if (menuId.equals(menu.id)) {
                    open(menu, deepLinkStack.incIndex());
                    break;
                }
            }
        }
    }

    private void open(GenericMenu menu, DeepLinkStack next) {
        // A fresh listener per open carries the deep link for that one navigation only.
        MainMenuItemClickListener listener = new MainMenuItemClickListener(context, phoneFragmentStackListener);
        listener.setDeepLinkStack(next);
        listener.onItemClick(menu);
    }

    @Override
    protected void setIceDescriptions() {
        // Callable only after loadFragment has assigned noData.
        noData.setText(IceDescriptions.get("home", "noDataText"));
    }

    @Override
    public String getIdentifierTag() {
        return TAG;
    }
}
