/*
 * Binds sub menu cards in a RecyclerView. Each bind sets the title, loads the large image into the
 * card through IceImageManager, and sets a tap handler. At tap time, the handler builds a
 * MenuClickListener from the fragment that hosts the tapped view, the list's system function, its
 * change-fragment listener and the card's menu, then hands it the menu.
 */
package com.tornelia.icedroidplus.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.GenericMenu;
import com.tornelia.icedroidplus.core.fragments.BaseIceFragment;
import com.tornelia.icedroidplus.core.global.utility.IceImageManager;
import com.tornelia.icedroidplus.core.utility.listeners.MenuClickListener;

import java.util.List;

/**
 * The cards of a sub menu list (image and title); a tap opens the card's menu through a
 * MenuClickListener of the screen that shows the list.
 */
public class SubMenuAdapter extends RecyclerView.Adapter<SubMenuAdapter.Card> {

    private final Context context;
    private final List<GenericMenu> menus;
    private final String systemFunction;
    private final BaseIceFragment.ChangeFragmentListener changeFragmentListener;

    public SubMenuAdapter(Context context, List<GenericMenu> menus, String systemFunction, BaseIceFragment.ChangeFragmentListener listener) {
        this.context = context;
        this.menus = menus;
        this.systemFunction = systemFunction;
        this.changeFragmentListener = listener;
    }

    @NonNull
    @Override
    public Card onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Card(LayoutInflater.from(context).inflate(R.layout.submenu_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Card card, int position) {
        GenericMenu menu = menus.get(position);
        card.title.setText(menu.title);
        IceImageManager.getInstance().loadImage(context, menu.imageLarge, card.image);
        // FragmentManager.findFragment looks up the fragment from the view and throws
        // IllegalStateException when the view is not inside one, so the list must be shown within
        // a fragment. Doing the lookup at tap time finds whichever fragment holds the card at that
        // moment.
        card.itemView.setOnClickListener(v -> new MenuClickListener(FragmentManager.findFragment(v), systemFunction,
                changeFragmentListener, menu, null).onItemClick(menu));
    }

    @Override
    public int getItemCount() {
        return menus.size();
    }

    /**
     * Holds the image and title views, found once when the card is created, so binds skip
     * findViewById.
     */
    static class Card extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;

        Card(View view) {
            super(view);
            image = view.findViewById(R.id.submenuitem_image);
            title = view.findViewById(R.id.submenuitem_title);
        }
    }
}
