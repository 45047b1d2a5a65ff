/*
 * Lists every menu of the session in a horizontal RecyclerView, inside the shared menus layout.
 * loadFragment fills the list from Session and hides the parts of that layout that only a fetching
 * list uses. setIceDescriptions sets the no-data text.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.adapters.SubMenuAdapter;
import com.tornelia.icedroidplus.core.domain.GenericMenu;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.Session;

import java.util.List;

/**
 * "View all": every menu of the guest's session in one list.
 */
public class AllMenusFragment extends BaseIceFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, R.layout.menus_fragment_layout);
    }

    @Override
    protected void loadFragment() {
        // Read from the session, not fetched, which is why the progress indicator is hidden at
        // once.
        List<GenericMenu> menus = Session.getInstance().mMenus;
        view.findViewById(R.id.menusProgressIndicator).setVisibility(View.GONE);
        // The view-all button is hidden because this screen is already the full list.
        view.findViewById(R.id.menusViewAllButton).setVisibility(View.GONE);
        // A null or empty list shows the no-data text. An empty non-null list still gets an
        // adapter below, so the list itself shows but holds nothing.
        view.findViewById(R.id.menusNoData).setVisibility(menus == null || menus.isEmpty() ? View.VISIBLE : View.GONE);
        RecyclerView list = view.findViewById(R.id.menusRecylerView);
        // A new layout manager is set on every load, replacing any earlier one.
        list.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        if (menus != null) {
            // Rows use the base fragment's changeFragmentListener, so tapping a menu opens it
            // through the host.
            list.setAdapter(new SubMenuAdapter(context, menus, null, changeFragmentListener));
            list.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void setIceDescriptions() {
        ((TextView) view.findViewById(R.id.menusNoData)).setText(IceDescriptions.get("home", "noDataText"));
    }
}
