/*
 * A ViewPager2 adapter whose page 0 is always a welcome fragment, with one advertisement fragment
 * per ad after it. Ads get stable item ids from a cache shared by all instances and keyed by
 * advertisingId. This lets ViewPager2 keep or discard fragments correctly when the list changes.
 */
package com.tornelia.icedroidplus.core.adapters

import android.view.Gravity

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.tornelia.icedroidplus.core.domain.AdvertisingInfo
import com.tornelia.icedroidplus.core.fragments.IdleAdvertismentFragment
import com.tornelia.icedroidplus.core.fragments.IdleWelcomeFragment

class IdleActivityFragmentAdapter(activity: FragmentActivity): FragmentStateAdapter(activity)
{
    companion object
    {
        // Caps both the ads shown and the cache size.
        private const val maxAdsCount = 100

        // Last id handed out; ids start at 1 because 0 is the welcome page and -1 means not found.
        private var adsIdShift = 1L

        // Keeps stable item ids per advertisingId, dropping the least recently used once more than
        // maxAdsCount entries exist; the cache is shared by all adapter instances.
        private val adsIdCache = object : LinkedHashMap<String, Long>(16, 0.75f, true)
        {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Long>?): Boolean
            {
                return this.size > maxAdsCount
            }
        }
    }

    private var ads: List<AdvertisingInfo> = emptyList()

    fun displayAds(ads: List<AdvertisingInfo>, callback: Runnable?)
    {
        this.ads = ads.take(maxAdsCount)

        for(ad in this.ads)
        {
            val id = adsIdCache[ad.advertisingId] ?: run {
                // After passing Int.MAX_VALUE the counter resets to 0 and is then incremented, so
                // 0 is never issued.
                if(adsIdShift > Int.MAX_VALUE)
                    adsIdShift = 0L

                adsIdShift++
                adsIdShift
            }

            // Re-inserting marks the entry as most recently used, so with at most 100 ads no
            // displayed ad is evicted while the others are added; ads sharing an advertisingId
            // share one id.
            adsIdCache[ad.advertisingId] = id
        }

        notifyDataSetChanged()

        callback?.run()
    }

    /**
     * One extra page for the welcome fragment.
     */
    override fun getItemCount(): Int = this.ads.size + 1

    override fun getItemId(position: Int): Long
    {
        if(position == 0)
            return 0L
        else
            return adsIdCache[this.ads[position-1].advertisingId] ?: -1L
    }

    override fun containsItem(itemId: Long): Boolean
    {
        if(itemId == -1L)
            return false

        if(itemId == 0L)
            return true

        // Linear scan over the current ads.
        return this.ads.any { adsIdCache[it.advertisingId] == itemId }
    }

    override fun createFragment(position: Int): Fragment
    {
        if(position == 0)
        {
            return IdleWelcomeFragment()
        }
        else
        {
            return IdleAdvertismentFragment().apply {
                arguments = bundleOf("advertisment" to this@IdleActivityFragmentAdapter.ads[position - 1],
                                     "image_gravity" to if(position % 2 == 0) Gravity.START else Gravity.END )
            }
        }
    }
}
