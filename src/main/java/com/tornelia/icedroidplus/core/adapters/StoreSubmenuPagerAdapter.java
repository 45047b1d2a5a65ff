/*
 * Splits a list of sub menus into pages of gridSize entries. Each page is a GridView built in
 * instantiateItem, with an anonymous adapter over its slice of the menus. The adapters of live
 * pages are kept in pages: added on instantiate and dropped on destroy, so setCurrentSelection can
 * refresh them and move the highlight. Item clicks on every page go to the one shared listener.
 */
package com.tornelia.icedroidplus.core.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.GenericMenu;
import com.tornelia.icedroidplus.core.utility.IceThemeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The sub menus of a store menu, gridSize to a page, the selected one highlighted. The pages are
 * plain views (no fragments to keep in the fragment manager).
 */
public class StoreSubmenuPagerAdapter extends PagerAdapter {

    private final List<GenericMenu> menus;
    private final int gridSize;
    private final AdapterView.OnItemClickListener listener;
    private final List<BaseAdapter> pages = new ArrayList<>();
    private final IceThemeUtils theme = new IceThemeUtils();
    /**
     * Compared with each cell's menu through equals; a null selection highlights nothing.
     */
    private GenericMenu selected;

    public StoreSubmenuPagerAdapter(FragmentManager fragmentManager, List<GenericMenu> menus, GenericMenu selected,
                                    int gridSize, AdapterView.OnItemClickListener listener) {
        this.menus = menus;
        this.selected = selected;
        this.gridSize = gridSize;
        this.listener = listener;
    }

    /** Highlights another sub menu. */
    public void setCurrentSelection(GenericMenu menu) {
        selected = menu;
        for (BaseAdapter page : pages) {
            page.notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        // Rounds up: 7 menus with a gridSize of 3 give (7 + 2) / 3 = 3 pages, the last holding one
        // menu, and no menus give 0 pages. gridSize must be above zero.
        return (menus.size() + gridSize - 1) / gridSize;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // A view over menus, not a copy: page 2 of 7 menus with a gridSize of 3 is subList(6, 7).
        // The menus list must not change size while pages exist, or this view is no longer valid.
        final List<GenericMenu> pageMenus = menus.subList(position * gridSize, Math.min(menus.size(), (position + 1) * gridSize));
        GridView grid = new GridView(container.getContext());
        grid.setNumColumns(gridSize);
        BaseAdapter page = new BaseAdapter() {
            @Override
            public int getCount() {
                return pageMenus.size();
            }

            @Override
            public GenericMenu getItem(int i) {
                return pageMenus.get(i);
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View convertView, ViewGroup parent) {
                View cell = convertView != null ? convertView
                        : LayoutInflater.from(parent.getContext()).inflate(R.layout.store_submenu_item_layout, parent, false);
                TextView name = cell.findViewById(R.id.storesubmenuitem_name);
                name.setText(getItem(i).name);
                name.setTextColor(theme.listItemActiveTextSelector(parent.getContext()));
                cell.setBackground(theme.listItemActiveBgSelector(parent.getContext()));
                cell.setActivated(getItem(i).equals(selected));
                return cell;
            }
        };
        pages.add(page);
        grid.setAdapter(page);
        // The listener gets the position within this page, not within menus, so it has to read the
        // menu from the clicked grid's adapter.
        grid.setOnItemClickListener(listener);
        container.addView(grid);
        return grid;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Removing the adapter keeps setCurrentSelection from refreshing grids the pager has let
        // go.
        pages.remove(((GridView) object).getAdapter());
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the GridView itself as the page key, so identity is the match.
        return view == object;
    }
}
