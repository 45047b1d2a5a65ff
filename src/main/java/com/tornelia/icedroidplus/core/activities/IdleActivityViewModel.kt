/*
 * Fetches advertisements for the current guest on a background thread and publishes the
 * displayable ones through advertisingInfo. recordAdImpression reports one view of an ad and
 * lowers its per-user allowance. When that allowance runs out it calls loadAds, so the published
 * list is refreshed.
 */
package com.tornelia.icedroidplus.core.activities

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.tornelia.icedroidplus.core.domain.AdvertisingInfo
import com.tornelia.icedroidplus.core.domain.GuestUserInfo
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder
import com.tornelia.icedroidplus.core.global.utility.Utility
import com.tornelia.icedroidplus.core.utility.xml.XMLRequestBuilder

import kotlin.concurrent.thread

class IdleActivityViewModel(application: Application) : AndroidViewModel(application)
{
    private val _advertisingInfo = MutableLiveData<List<AdvertisingInfo>>()
    val advertisingInfo: LiveData<List<AdvertisingInfo>> = this._advertisingInfo

    fun loadAds()
    {
        // Each call starts a new raw thread, so overlapping loads can finish in any order and the
        // last postValue wins; postValue is used because this is not the main thread.
        thread()
        {
            var advertisings: List<AdvertisingInfo>? = null

            val data = JSONBuilder()
            data.addField("guestId", GuestUserInfo.getInstance().guestUserId)
            data.addField("languageId", PropertyLanguage.getInstance().getLanguageId(this.getApplication()))
            data.addField("ifInternet", "0")
            data.addField("device", GlobalSettings.getInstance().deviceId)

            val response: ServiceResponse = Utility.post(GlobalSettings.getInstance().icsUrl + "WSAdvertisingService.asmx/getUserAdvertisings",
                                                         data.toString())

            // On a failed request it falls back to the list held in AdvertisingInfo.advertisings.
            if (response.success())
                advertisings = AdvertisingInfo.parseJson(response.mResponse)
            else
                advertisings = AdvertisingInfo.advertisings

            // Example: an ad with shouldDisplayOnDaydream true, allImpressions false and perUser 0
            // is dropped; a null list publishes an empty one.
            this._advertisingInfo.postValue(advertisings?.filter { it.shouldDisplayOnDaydream && (it.allImpressions || it.perUser > 0) } ?: emptyList())
        }
    }

    fun recordAdImpression(advertisingInfo: AdvertisingInfo)
    {
        thread()
        {
            val data = XMLRequestBuilder()

            data.writeTag("GuestId", GuestUserInfo.getInstance().guestUserId)
            data.writeTag("LanguageId", PropertyLanguage.getInstance().getLanguageId(this.getApplication()))

            data.startTag("AdvertisingInfo")
            data.startTag("Advertising")
            data.writeTag("AdvertisingId", advertisingInfo.advertisingId)
            data.writeTag("AdvertisingName", advertisingInfo.advertisingName)
            data.writeTag("AdImpression", "1")
            data.endTag("Advertising")
            data.endTag("AdvertisingInfo")

            // The result of the call is ignored, so the count below is lowered even if the report
            // failed.
            Utility.makeCallXML(GlobalSettings.getInstance().icsUrl + "WSAdvertisingService.asmx/SaveAdvertisingView",
                                data.toString())

            // Only ads limited per user are counted; the shared object is changed in place, e.g.
            // perUser 1 becomes 0 and triggers a reload.
            if (!advertisingInfo.allImpressions)
            {
                advertisingInfo.perUser--

                if(advertisingInfo.perUser == 0)
                    this.loadAds()
            }
        }
    }
}
