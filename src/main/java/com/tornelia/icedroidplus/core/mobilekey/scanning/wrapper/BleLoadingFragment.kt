package com.tornelia.icedroidplus.core.mobilekey.scanning.wrapper

import androidx.fragment.app.Fragment
import com.tornelia.icedroidplus.core.R

/** Shown while the phone's BLE state is not known yet. */
class BleLoadingFragment : Fragment(R.layout.fragment_key_loading)
