/*
 * Holds one store visit's state in a ViewModel, which outlives configuration changes.
 * loadStoreDetails captures the store type, id and language on the calling thread and posts to the
 * type's store-info URL from a pool thread. It then may fetch the delivery pages and writes the
 * results into mStoreIceModel on the activity's UI thread. STORE_TYPE and the model's ids must be
 * set before the call, because they are read when it starts.
 */
package com.tornelia.icedroidplus.core.viewmodels;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.lifecycle.ViewModel;

import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.domain.StoreInfo;
import com.tornelia.icedroidplus.core.domain.StoreRemotePages;
import com.tornelia.icedroidplus.core.enums.StoreType;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.model.StoreIceModel;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The state of one store visit, shared by the store activity and its screens and dialogs: the
 * store type, the store's model (id, details, cart, delivery pages) and the stack of screen titles.
 */
public class StoreIceViewModel extends ViewModel {

    public StoreType STORE_TYPE;
    public final StoreIceModel mStoreIceModel = new StoreIceModel();
    public final Deque<String> titleStack = new ArrayDeque<>();

    /**
     * Loads the store's details (taxes, fees, lead time, policy) and, when they link to them, its
     * remote-delivery pages, off the main thread; both reach the model on the activity's thread.
     * A store is asked for by its id (custom stores: their menu id); of several answers the one
     * with that id is taken, else the first.
     */
    public void loadStoreDetails(Activity activity) {
        // Read now, so a later change to STORE_TYPE or the ids does not alter a request already
        // under way.
        final StoreType type = STORE_TYPE;
        final String storeId = type == StoreType.CUSTOM ? mStoreIceModel.CUSTOM_STORE_MENU_ID : mStoreIceModel.STORE_ID;
        final String languageId = PropertyLanguage.getInstance().getLanguageId(activity);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            JSONBuilder body = new JSONBuilder();
            // A null or empty id leaves storeId out of the body, while languageId and guestId are
            // always sent.
            if (!Utility.isStringNullOrEmpty(storeId)) {
                body.addField("storeId", storeId);
            }
            body.addField("languageId", languageId);
            body.addField("guestId", GuestUserInfo.getInstance().guestUserId);
            ServiceResponse response = Utility.post(GlobalSettings.getInstance().icsUrl + type.getStoreInfoUrl(), body.toString());
            // A failed call or a missing body returns without touching the model, so the earlier
            // STORE_INFO and delivery pages stay in place.
            if (!response.success() || response.mResponse == null) {
                return;
            }
            StoreInfo info = null;
            for (StoreInfo candidate : StoreInfo.parseJsonList(response.mResponse)) {
                // Example with storeId "7": answers with ids 3, 7 and 9 give 7. The 3 is taken
                // first as a fallback, the 7 replaces it by matching, and the 9 does not match.
                // With no match, the 3 stays. Null entries are skipped.
                if (candidate != null && (info == null || TextUtils.equals(candidate.id, storeId))) {
                    info = candidate;
                }
            }
            StoreRemotePages pages = null;
            if (info != null && !Utility.isStringNullOrEmpty(info.deliveryOptionsLink)) {
                ServiceResponse pagesResponse = Utility.getIceClient().get(info.deliveryOptionsLink);
                if (pagesResponse.success() && pagesResponse.mResponse != null) {
                    pages = StoreRemotePages.parseJson(pagesResponse.mResponse);
                }
            }
            final StoreInfo storeInfo = info;
            final StoreRemotePages deliveryPages = pages;
            // A null info or a failed pages request still reaches this point and overwrites
            // STORE_INFO or STORE_DELIVERY_INFO with null.
            activity.runOnUiThread(() -> {
                mStoreIceModel.STORE_INFO = storeInfo;
                mStoreIceModel.STORE_DELIVERY_INFO = deliveryPages;
                // The cart's lead time only grows: a cart at 30 with a store lead time of 45
                // becomes 45, while a store value of 20 leaves it at 30.
                if (storeInfo != null && mStoreIceModel.CART != null && storeInfo.leadTime > mStoreIceModel.CART.leadTime) {
                    mStoreIceModel.CART.leadTime = storeInfo.leadTime;
                }
            });
        });
    }
}
