package com.tornelia.icedroidplus.core.fragments;

import androidx.fragment.app.Fragment;

/**
 * The dashboard's radio panel (shown when the property enables the radio); the radio itself plays
 * in the iHeartRadio player app (IHeartRadioManager).
 */
public class IHeartRadioFragment extends Fragment {
}
