/*
 * Wraps three calls to the property server for the store checkout dialog. loadData,
 * verifyAuthentication and submitFinalOrder each read what they need on the caller's thread and
 * run the network work on AsyncTask.THREAD_POOL_EXECUTOR. Each reports one Boolean through
 * postValue, so observers receive it on the main thread. The view fills mStoreOrderDialogModel
 * before calling. Provider lists and verification answers stay in public fields for the view to
 * read once the matching LiveData fires.
 */
package com.tornelia.icedroidplus.core.viewmodels;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.domain.SMSProvider;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.model.StoreOrderDialogModel;
import com.tornelia.icedroidplus.core.utility.IceStoreCartManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The checkout dialog's work with the property server: the SMS providers, the check of the guest's
 * name, room and access code, and the sending of the order. Each runs off the main thread and
 * answers through its LiveData.
 */
public class StoreOrderDialogViewModel extends ViewModel {

    public static final String TAG = "StoreOrderDialogViewModel";

    /**
     * The worker threads read this model's fields when they run, not when the call is made. A
     * change made in between is therefore what gets sent.
     */
    public final StoreOrderDialogModel mStoreOrderDialogModel = new StoreOrderDialogModel();
    /**
     * Parallel to providerNames: entry i of each comes from the same array element. Both lists are
     * replaced together, and only after a whole response parses. They stay null until the first
     * successful loadData.
     */
    public List<SMSProvider> providers;
    public List<String> providerNames;
    /**
     * Posted false for a failed request or an unparseable body. Otherwise it is posted true, even
     * when the provider array is empty.
     */
    public final MutableLiveData<Boolean> loadDataSuccess = new MutableLiveData<>();
    public final MutableLiveData<Boolean> verifyAuthenticationSuccess = new MutableLiveData<>();
    public final MutableLiveData<Boolean> submitFinalSuccess = new MutableLiveData<>();
    /**
     * Only ever posted true. A failed order leaves it unchanged, so it never goes back to false.
     */
    private final MutableLiveData<Boolean> orderComplete = new MutableLiveData<>();
    /**
     * These hold the raw AccessCodeValid and NameValid answers of the last parsed verification
     * reply. A missing key reads as false, and a failed request keeps the previous values.
     */
    public boolean accessCodeResult;
    public boolean accessNameResult;
    /** Whether the last order was sent without the guest check (true) or after it (false). */
    public boolean finalReq;

    /** True once an order went through. */
    public LiveData<Boolean> getOrderComplete() {
        return orderComplete;
    }

    /** Loads the SMS providers the guest picks from (ICS keys ProviderId, Name). */
    public void loadData(Activity activity) {
        // Read on the calling thread because it needs the Activity; only the resulting string goes
        // to the worker.
        final String languageId = PropertyLanguage.getInstance().getLanguageId(activity);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            JSONBuilder body = new JSONBuilder();
            body.addField("languageId", languageId);
            ServiceResponse response = Utility.post(GlobalSettings.getInstance().icsUrl + "WSGuestUser.asmx/getSMSProviders", body.toString());
            boolean success = false;
            try {
                if (response.success()) {
                    // A body that isn't a JSON array throws here and lands in the catch. That
                    // posts false and keeps the earlier lists.
                    JSONArray array = new JSONArray(response.mResponse);
                    List<SMSProvider> loaded = new ArrayList<>();
                    List<String> names = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        SMSProvider provider = new SMSProvider();
                        // optString gives an empty string for a missing key, so an element without
                        // ProviderId still becomes a provider.
                        provider.id = array.getJSONObject(i).optString("ProviderId");
                        provider.name = array.getJSONObject(i).optString("Name");
                        loaded.add(provider);
                        names.add(provider.name);
                    }
                    providers = loaded;
                    providerNames = names;
                    success = true;
                }
            } catch (Exception e) {
                IceLogger.e(TAG, "SMS providers", e);
            }
            loadDataSuccess.postValue(success);
        });
    }

    /**
     * Checks the last name and room (model name, roomNo) and the access code (accessCode) with the
     * property server; each check counts only where the settings ask for it.
     */
    public void verifyAuthentication() {
        final StoreOrderDialogModel model = mStoreOrderDialogModel;
        // Read once per call on the caller's thread, whereas model.useAccessCodeAuthentication is
        // read later on the worker.
        final boolean checkName = GlobalSettings.getInstance().useNameAuthentication;
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            JSONBuilder body = new JSONBuilder();
            body.addField("lastName", model.name);
            body.addField("roomNumber", model.roomNo);
            body.addField("accessCode", model.accessCode);
            ServiceResponse response = Utility.post(GlobalSettings.getInstance().icsUrl + "WSGuestUser.asmx/verifyGuestAuthentication", body.toString());
            boolean success = false;
            try {
                if (response.success()) {
                    JSONObject answer = new JSONObject(response.mResponse);
                    accessNameResult = answer.optBoolean("NameValid");
                    accessCodeResult = answer.optBoolean("AccessCodeValid");
                    // A check counts only when it is turned on. Example: name check off, access
                    // code check on, NameValid false and AccessCodeValid true gives true && true,
                    // so success.
                    success = (!checkName || accessNameResult) && (!model.useAccessCodeAuthentication || accessCodeResult);
                }
            } catch (Exception e) {
                IceLogger.e(TAG, "guest check", e);
            }
            verifyAuthenticationSuccess.postValue(success);
        });
    }

    /**
     * Sends the cart's order (IceStoreCartManager.submitOrder) with the name and room the guest
     * gave (else the guest's own), the contact fields, the delivery method and, for pick-up orders,
     * the payment choice.
     */
    public void submitFinalOrder(Activity activity, boolean finalReq, StoreIceViewModel storeIceViewModel) {
        // Set before the request starts, so it describes the call in flight even if that call
        // later fails.
        this.finalReq = finalReq;
        final Context context = activity.getApplicationContext();
        final IceStoreCartManager cart = storeIceViewModel.mStoreIceModel.CART;
        final StoreOrderDialogModel model = mStoreOrderDialogModel;
        // The typed name is used only when authentication is on and the field is non-empty. The
        // typed room number, in contrast, is used whenever it is non-empty, whether or not
        // authentication is on.
        final String guestName = model.useAuthentication && !TextUtils.isEmpty(model.name) ? model.name : GuestUserInfo.getInstance().guestName;
        final String roomNo = !TextUtils.isEmpty(model.roomNo) ? model.roomNo : GuestUserInfo.getInstance().roomNo;
        // Payment is sent only for pick-up orders with a chosen type. Every other case sends an
        // empty string, as does a missing delivery method.
        final String paymentMethod = model.isPickUpOrder && model.paymentType != null ? model.paymentType.getIceDescription() : "";
        final String deliveryMethod = model.selectedDeliveryMethod != null ? model.selectedDeliveryMethod : "";
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            boolean success = false;
            try {
                // Only a RuntimeException is caught here. A false return and a caught exception
                // both end in posting false.
                success = cart.submitOrder(context, "", guestName, roomNo, model.smsParam, model.providerParam, model.guestPhoneParam, deliveryMethod, paymentMethod);
            } catch (RuntimeException e) {
                IceLogger.e(TAG, "order not sent", e);
            }
            if (success) {
                // Posted before submitFinalSuccess, and only on success.
                orderComplete.postValue(true);
            }
            submitFinalSuccess.postValue(success);
        });
    }
}
