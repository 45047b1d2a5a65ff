/*
 * Shows the session's menus as cards in a RecyclerView whose layout manager each subclass
 * supplies. The cards are redrawn whenever the session reports updated menus. showMenus binds an
 * adapter only for a new list object or a view without an adapter, and tells dataLoadedListener
 * once per new list. Taps, and the openMenuBySystemFunction and openMenuFromDeepLink entry points,
 * all go through a MainMenuItemClickListener. That listener targets changeFragmentListener when it
 * is set, and phoneFragmentStackListener otherwise.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.GenericMenu;
import com.tornelia.icedroidplus.core.global.utility.DeepLinkStack;
import com.tornelia.icedroidplus.core.global.utility.IceImageManager;
import com.tornelia.icedroidplus.core.utility.Session;
import com.tornelia.icedroidplus.core.utility.listeners.MainMenuItemClickListener;
import com.tornelia.icedroidplus.core.utility.listeners.OnSessionUpdatedListener;

import java.util.List;

/**
 * The hotel's main menus (the session's menus from the property server), one card each; a tap opens
 * the menu through MainMenuItemClickListener, towards the activity's fragment changes (tablet) or its
 * fragment stack (phone). Shown again whenever the session reloads the menus (e.g. after a language
 * change); the activity is told once they are shown (OnDataLoadedListener), so it can open the menu
 * its intent names.
 */
public abstract class MainMenuFragment extends BaseIceFragment {

    public static final String TAG = "MainMenuFragment";

    protected RecyclerView menuList;
    /**
     * The list last shown. It is compared by reference with the session's list to tell a new load
     * from a repeat.
     */
    protected List<GenericMenu> menus;

    private final OnSessionUpdatedListener menusUpdatedListener = new OnSessionUpdatedListener() {
        @Override
        public void onMenusUpdated(boolean success) {
            // Session updates are moved to the UI thread before the list is touched.
            safeRunOnUiThread(MainMenuFragment.this::showMenus);
        }
    };

    protected abstract RecyclerView.LayoutManager createLayoutManager();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, R.layout.main_menu_fragment_layout);
    }

    @Override
    protected void loadFragment() {
        menuList = view.findViewById(R.id.mainmenu_list);
        menuList.setLayoutManager(createLayoutManager());
        // Registered before the first showMenus so an update arriving in between is not missed; it
        // is removed in onDestroyView.
        Session.addOnSessionUpdatedListener(menusUpdatedListener);
        // the menus come with the session's next update (each screen start asks for one)
        showMenus();
    }

    @Override
    protected void setIceDescriptions() {
    }

    @Override
    public void onDestroyView() {
        Session.removeOnSessionUpdatedListener(menusUpdatedListener);
        super.onDestroyView();
    }

    private void showMenus() {
        List<GenericMenu> loaded = Session.getInstance().mMenus;
        // Nothing is done without menus or a list, or when the same list object is already bound.
        // A recreated view with the same menus still gets an adapter, because its getAdapter
        // returns null.
        if (loaded == null || menuList == null || (loaded == menus && menuList.getAdapter() != null)) {
            return;
        }
        // fresh is true only for a new list object, so the activity is told once per load and not
        // when the same menus are redrawn.
        boolean fresh = loaded != menus;
        menus = loaded;
        menuList.setAdapter(new MainMenuAdapter(menus, createMenuListener()));
        if (fresh && dataLoadedListener != null) {
            dataLoadedListener.onDataLoaded();
        }
    }

    /** Menu taps go on to the fragment-change listener where there is one (tablets), else to the fragment stack. */
    protected MainMenuItemClickListener createMenuListener() {
        return changeFragmentListener != null
                ? new MainMenuItemClickListener(context, changeFragmentListener)
                : new MainMenuItemClickListener(context, phoneFragmentStackListener);
    }

    /** Opens the first menu with this system function; false when there is none (or the menus are not loaded yet). */
    public boolean openMenuBySystemFunction(String systemFunction) {
        // Menus not loaded yet give false. The match ignores case, e.g. "ROOMSERVICE" finds a menu
        // whose systemFunction is "RoomService", and the result is determineMenuAction's.
        if (menus != null) {
            for (GenericMenu menu : menus) {
                if (systemFunction.equalsIgnoreCase(menu.systemFunction)) {
                    return createMenuListener().determineMenuAction(menu, false);
                }
            }
        }
        return false;
    }

    /** Opens the menu whose id is the link's current entry, handing the rest of the link on to it. */
    public void openMenuFromDeepLink(DeepLinkStack deepLinkStack) {
        // A consumed current entry means the link was already handled, so a repeated call does
        // nothing.
        if (deepLinkStack == null || menus == null || deepLinkStack.isCurrentEntryConsumed()) {
            return;
        }
        // consume yields this level's menu id; the opened menu's listener gets the stack after
        // incIndex for the rest of the link.
        String menuId = deepLinkStack.consume();
        for (GenericMenu menu : menus) {
            if (menuId.equals(menu.id)) {
                MainMenuItemClickListener listener = createMenuListener();
                listener.setDeepLinkStack(deepLinkStack.incIndex());
                listener.determineMenuAction(menu, false);
                return;
            }
        }
    }

    @Override
    public String getIdentifierTag() {
        return TAG;
    }

    /**
     * Binds each menu to a card; the adapter only reads the list it is given.
     */
    static class MainMenuAdapter extends RecyclerView.Adapter<MainMenuAdapter.Holder> {
        private final List<GenericMenu> menus;
        private final MainMenuItemClickListener listener;

        MainMenuAdapter(List<GenericMenu> menus, MainMenuItemClickListener listener) {
            this.menus = menus;
            this.listener = listener;
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.main_menu_item_layout, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            GenericMenu menu = menus.get(position);
            // The title falls back to the name when it is empty or null, and the extra-large image
            // falls back to the large one in the same way.
            holder.title.setText(TextUtils.isEmpty(menu.title) ? menu.name : menu.title);
            IceImageManager.getInstance().loadImage(holder.itemView.getContext(),
                    TextUtils.isEmpty(menu.imageXLarge) ? menu.imageLarge : menu.imageXLarge, holder.image);
            // Each bind sets a new click listener for the menu now at this position, so recycled
            // cards open the right menu.
            holder.itemView.setOnClickListener(v -> listener.onItemClick(menu));
        }

        @Override
        public int getItemCount() {
            return menus.size();
        }

        static class Holder extends RecyclerView.ViewHolder {
            final ImageView image;
            final TextView title;

            Holder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.mainmenuitem_image);
                title = itemView.findViewById(R.id.mainmenuitem_title);
            }
        }
    }
}
