/*
 * Runs checkout for the shopping cart in a dialog. It collects the guest's identity, delivery
 * option, date and time, contact numbers, serves count and e-signature, shows the items with a
 * price breakdown, then validates and submits through StoreOrderDialogViewModel. onCreateView
 * resolves an activity-wide store view model and a dialog view model, builds the delivery option
 * lists and derives mode flags in initialAttr. loadFragment binds and configures views, and
 * setIceDescriptions sets their text; reloadFragment repeats these three steps whenever the
 * delivery option changes. Submission results arrive through LiveData observers registered in
 * viewModelObserver, and a cart listener keeps the item list and totals in step while the view
 * exists.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.tornelia.android.widget.ActiveLinearLayout;
import com.tornelia.android.widget.ButtonPlus;
import com.tornelia.android.widget.DatePicker;
import com.tornelia.android.widget.EditTextPlus;
import com.tornelia.android.widget.IceAlertDialog;
import com.tornelia.android.widget.OptionsPicker;
import com.tornelia.android.widget.PopupWindowPlus;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.android.widget.TimePicker;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.adapters.OptionsListAdapter;
import com.tornelia.icedroidplus.core.adapters.StoreOrderItemListAdapter;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.domain.SMSProvider;
import com.tornelia.icedroidplus.core.domain.StoreItem;
import com.tornelia.icedroidplus.core.domain.StoreMenuTime;
import com.tornelia.icedroidplus.core.enums.DayOfWeek;
import com.tornelia.icedroidplus.core.enums.StoreType;
import com.tornelia.icedroidplus.core.global.domain.Money;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.IceNumberManager;
import com.tornelia.icedroidplus.core.global.utility.IceValidator;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.ActivityAccess;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.IceStoreCartManager;
import com.tornelia.icedroidplus.core.viewmodels.StoreIceViewModel;
import com.tornelia.icedroidplus.core.viewmodels.StoreOrderDialogViewModel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;

/**
 * Implements DeliveryLocationScreenDismissHandler so the remote delivery location dialogs it opens
 * can call back into locationScreenDismissed or locationScreenForcedDismissed when they close.
 */
public class StoreOrderDialogFragment extends BaseIceDialogFragment implements DeliveryLocationScreenDismissHandler {
    /**
     * Argument read in initialAttr; even when set to true it is ignored for pickup orders, which
     * are never treated as override mode.
     */
    public static final String ARG_OVERRIDE_AUTHENTICATION = "overrideAuthentication";
    /**
     * When true, the e-signature box is forced checked and hidden, the hotel instructions are
     * hidden, and the soft-input pan mode is not applied.
     */
    public static final String ARG_SKIP_E_SIGNATURE = "skip_e_signature";
    /**
     * Passed as true in the arguments of every delivery location dialog this fragment opens.
     */
    public static final String ARG_IS_DELIVERY_OPT_LOCATION = "DeliveryOptLocation";
    public static final String TAG = "StoreOrderDialogFragment";
    /**
     * Starting value of the serves counter; valid rejects a dining order whose counter still reads
     * this value.
     */
    private static final int NO_SERVES = 0;

    // ui
    private TextView empty;
    private ProgressBar progress;
    private ListView itemsList;
    private LinearLayout breakdown;
    private LinearLayout dropShadowLayout;
    private LinearLayout content;
    private LinearLayout innerContent;
    private LinearLayout fieldLayout;
    private LinearLayout dummyLayout;
    private LinearLayout locationWrapper;
    private ActiveLinearLayout minusQuantity;
    private PopupWindow timePickerPw;
    private PopupWindow datePickerPw;
    private ImageView locationIcon;
    private TextView location;
    private TextView locationHeader;
    private TextView confirmation;
    private TextView dateError;
    private TextView timeError;
    /**
     * Rebuilt by setOrderItemAdapter over the cart's items; the cart listener only notifies it
     * while the order is not yet complete.
     */
    StoreOrderItemListAdapter adapter;
    private TextView serves;
    private TextView nameHeader;
    private TextView nameError;
    private TextView roomHeader;
    private TextView roomError;
    private TextView servesHeader;
    private TextView servesError;
    /**
     * Filled during valid with the vertical scroll offset of each field that failed;
     * scrollToRequired sorts it and scrolls to the smallest, i.e. the highest failing field. A
     * missing e-signature adds 0, so it always wins and scrolls to the top.
     */
    private final ArrayList<Integer> scrollablePositions = new ArrayList<>();
    private ScrollView storeOrderScrollView;
    private TextView orderTitle;
    private TextView date;
    private TextView dateHeader;
    private TextView totalLabel;
    private TextView total;
    private LinearLayout gratuityLayout;
    private TextView gratuityLabel;
    private TextView gratuity;
    private LinearLayout taxLayout;
    private TextView taxLabel;
    private TextView tax;
    private LinearLayout serviceFeeLayout;
    private TextView serviceFeeLabel;
    private TextView serviceFee;
    private LinearLayout extraChargesLayout;
    private TextView timeHeader;
    private TextView time;
    private EditTextPlus roomField;
    private EditTextPlus nameField;
    private ButtonPlus submit;
    /**
     * Package-visible wrappers toggled by loadFragment and itemSelected; timeWrapper and
     * dateWrapper are hidden for remote locations, automatic scheduling and pickup orders.
     */
    LinearLayout timeWrapper;
    LinearLayout dateWrapper;
    LinearLayout pickUpOrderWrapper;
    LinearLayout credentials;
    LinearLayout arrivalDateWrapper;
    private LinearLayout arrivalDateBg;
    private EditTextPlus guestPhoneField;
    private TextView guestPhoneError;
    private LinearLayout guestPhoneWrapper;
    private TextView arrivalDateError;
    private TextView arrivalDate;
    private TextView arrivalDateHeader;
    private TextView cancellationHeader;
    private ButtonPlus viewTermsButton;
    LinearLayout roomWrapper;
    private EditTextPlus accessCodeField;
    LinearLayout accessCodeWrapper;
    private TextView accessCodeError;
    private TextView accessCodeHeader;
    LinearLayout paymentOptionWrapper;
    private TextView paymentOptionField;
    private TextView paymentOptionError;
    private TextView paymentOptionHeader;
    private TextView deliveryMethodField;
    private TextView deliveryMethodError;
    private TextView deliveryMethodHeader;
    LinearLayout deliveryOptionContentWrapper;
    private TextViewPlus deliveryOptionField;
    private TextViewPlus deliveryOptionError;
    private TextView hotelInstructionsField;

    /**
     * Obtained from the activity's ViewModelProvider, so the cart and store info are shared with
     * the other fragments of the same activity.
     */
    private StoreIceViewModel mStoreIceViewModel;

    /**
     * Text written into the delivery option error by valid when no real option has been picked.
     */
    public String deliveryOptionFieldError = "Delivery option not selected";
    /**
     * Placeholder label that sits at index 0 of both delivery selection lists; choosing it in the
     * picker resets the form to show all fields.
     */
    public String defaultSelectedDeliveryOptionLabel = "Select a Delivery option";
    /**
     * Current text for the delivery option field; loadFragment writes it into the field, and
     * itemSelected replaces it with the chosen label.
     */
    public String defaultDeliveryOptionLabel = "";

    /**
     * Zero means no real delivery option chosen and makes valid fail; itemSelected sets 1 for
     * "inroom", 2 for "poolside" and 3 for "pickup", whatever their position in the picker.
     */
    public int defaultDeliveryOptionIndex = 0;
    /**
     * Parallel lists built in onCreateView: position i+1 holds the label and the id of configured
     * option i, position 0 the placeholder in both, so indexOf on a label finds its id.
     */
    public List<String> deliverySelectionLabelOptions;
    public List<String> deliverySelectionOptionsID;

    /**
     * Mirrors the view model's order-complete LiveData; once true, the close button and the
     * completed branch of submit clear the cart and finish the activity.
     */
    public boolean orderComplete;
    /**
     * Set first in initialAttr and recomputed in updatePhoneNumberLayout whenever the payment type
     * changes.
     */
    private boolean isGuestPhoneRequired;

    private CheckBox eSignatureField;
    private TextView eSignatureError;
    private LinearLayout smsWrapper;
    private EditTextPlus smsField;
    private TextView smsError;
    private TextView smsProviderError;
    private EditTextPlus smsProviderField;
    private LinearLayout smsProviderWrapper;
    /**
     * Both flags are recomputed by updatePhoneNumberLayout after loadFragment has already used
     * their initialAttr values to decide which wrappers to inflate.
     */
    private boolean showGuestPhoneField;
    private boolean showSMSNotificationField;
    private boolean skipEsignature;

    /**
     * Display name chosen in the SMS provider picker; findProviderByName turns it into a provider
     * id at submission time.
     */
    private String selectedProvider;
    private StoreOrderDialogViewModel mStoreOrderDialogViewModel;
    /**
     * Arrival date used only in override-authentication mode; written back to GuestUserInfo after
     * a successful final submit that is not a final request.
     */
    private DateTime selectedArrivalDate;
    /**
     * Order date and time being edited; seeded from the cart, changed by the pickers and by
     * evaluateTime, and checked by validateOrderDateAndTime.
     */
    private DateTime selectedDateTime;
    /**
     * Starts as the global setting in initialAttr and is narrowed in loadFragment to non-pickup
     * dining, custom and request-item stores; valid reads the narrowed value.
     */
    private boolean storesDeliveryMethodsEnabled;

    @Override
    protected void setIceDescriptions() {
        // Header and hint text follow the authentication mode. Override mode asks for a full name
        // and arrival date. Otherwise only non-pickup orders get last-name, room and optional
        // access-code text here, because pickup name labels are set by updatePayAtPickUpLayout.
        if (mStoreOrderDialogViewModel.mStoreOrderDialogModel.useAuthentication) {
            if (mStoreOrderDialogViewModel.mStoreOrderDialogModel.overrideAuthentication) {
                nameHeader.setText(IceDescriptions.get("request", "guestFullNameHeaderLabel"));
                nameField.setHint(IceDescriptions.get("request", "guestFullNameHintLabel"));
                nameError.setText(IceDescriptions.get("stores", "requiredLabel"));
                arrivalDateHeader.setText(IceDescriptions.get("request", "guestArrivalDateHeaderLabel"));
            } else if (!mStoreOrderDialogViewModel.mStoreOrderDialogModel.isPickUpOrder) {
                nameHeader.setText(IceDescriptions.get("request", "guestLastNameHeaderLabel"));
                nameField.setHint(IceDescriptions.get("request", "guestLastNameHintLabel"));
                roomHeader.setText(IceDescriptions.get("request", "guestRoomNumberHeaderLabel"));
                roomField.setHint(IceDescriptions.get("request", "guestRoomNumberHintLabel"));
                if (mStoreOrderDialogViewModel.mStoreOrderDialogModel.useAccessCodeAuthentication) {
                    accessCodeHeader.setText(IceDescriptions.get("request", "accessCodeHeaderLabel"));
                    accessCodeField.setHint(IceDescriptions.get("request", "accessCodeHintLabel"));
                }
            }
        }

        // paymentOptionField is bound only in the pickup branch of loadFragment, so this null
        // check limits the payment text to pickup orders.
        if (paymentOptionField != null) {
            paymentOptionHeader.setText(IceDescriptions.get("stores", "paymentOptions"));
            paymentOptionError.setText(IceDescriptions.get("stores", "requiredLabel"));
            paymentOptionField.setText(mStoreOrderDialogViewModel.mStoreOrderDialogModel.paymentType.getIceDescription());
        }

        // locationHeader is inflated only when the cart has a delivery location, so the same
        // condition guards it here.
        if (!Utility.isStringNullOrEmpty(mStoreIceViewModel.mStoreIceModel.CART.deliverLocation)) {
            locationHeader.setText(IceDescriptions.get("stores", "alternateLocation"));
        }

        orderTitle.setText(IceDescriptions.get("stores", "cartTitleLabel"));
        submit.setText(IceDescriptions.get("stores", "submitOrderLabel"));
        dateHeader.setText(IceDescriptions.get("stores", "dateHeaderLabel"));
        timeHeader.setText(IceDescriptions.get("stores", "timeHeaderLabel"));
        // servesHeader and cancellationHeader are looked up only for dining and spa stores
        // respectively, so each is labelled under the same store-type test.
        if (mStoreIceViewModel.STORE_TYPE.equals(StoreType.DINING)) {
            servesHeader.setText(IceDescriptions.get("stores", "servesLabel"));
        }
        if (mStoreIceViewModel.STORE_TYPE.equals(StoreType.SPA)) {
            cancellationHeader.setText(IceDescriptions.get("stores", "cancellationPolicyLabel"));
        }
        viewTermsButton.setText(IceDescriptions.get("stores", "viewTermsLabel"));
        totalLabel.setText(IceDescriptions.get("stores", "totalLabel"));
        gratuityLabel.setText(IceDescriptions.get("stores", "gratuityLabel"));
        taxLabel.setText(IceDescriptions.get("stores", "taxLabel"));
        serviceFeeLabel.setText(IceDescriptions.get("stores", "serviceFeeLabel"));
        empty.setText(IceDescriptions.get("stores", "emptyOrderText"));
        hotelInstructionsField.setText(IceDescriptions.get("stores", "hotelInstructionsText"));
        eSignatureField.setText(IceDescriptions.get("stores", "eSignatureLabel"));
        eSignatureError.setText(IceDescriptions.get("stores", "requiredLabel"));
        deliveryMethodHeader.setText(IceDescriptions.get("stores", "deliveryMethod"));
        deliveryMethodError.setText(IceDescriptions.get("stores", "requiredLabel"));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registers the cart listener once the view exists; onDestroyView removes the same
        // instance, so the listener never outlives the view it updates.
        if (mStoreIceViewModel.mStoreIceModel.CART != null) {
            mStoreIceViewModel.mStoreIceModel.CART.addOnItemsChangedListeners(onCartChangedListener);
        }

        viewModelObserver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The dialog view model is scoped to this fragment and the store view model to the
        // activity, so form state lives per dialog while the cart is shared.
        mStoreOrderDialogViewModel = new ViewModelProvider(this).get(StoreOrderDialogViewModel.class);
        mStoreIceViewModel = new ViewModelProvider(requireActivity()).get(StoreIceViewModel.class);
        if (isDeliveryOptionAvailable()) {
            // Preselects the first configured option's id in the cart; defaultDeliveryOptionIndex
            // is still 0 here, and initialAttr reads this id right after, so a first option of
            // "pickup" starts the form as a pickup order.
            if (!mStoreIceViewModel.mStoreIceModel.STORE_DELIVERY_INFO.deliverySelection.options.isEmpty()) mStoreIceViewModel.mStoreIceModel.CART.deliveryOption = mStoreIceViewModel.mStoreIceModel.STORE_DELIVERY_INFO.deliverySelection.options.get(defaultDeliveryOptionIndex).id;
            defaultDeliveryOptionLabel = defaultSelectedDeliveryOptionLabel;
            defaultDeliveryOptionIndex = 0;
            // Builds the parallel lists with the placeholder first. For options inroom and
            // poolside the labels become placeholder, in-room label, poolside label and the ids
            // become placeholder, "inroom", "poolside".
            if (mStoreIceViewModel.mStoreIceModel.STORE_DELIVERY_INFO.deliverySelection.options.size() > 0) {
                deliverySelectionLabelOptions = new ArrayList<>();
                deliverySelectionOptionsID = new ArrayList<>();
                deliverySelectionLabelOptions.add(defaultSelectedDeliveryOptionLabel);
                deliverySelectionOptionsID.add(defaultSelectedDeliveryOptionLabel);
                for (int i = 0; i < mStoreIceViewModel.mStoreIceModel.STORE_DELIVERY_INFO.deliverySelection.options.size(); i++) {
                    deliverySelectionLabelOptions.add(mStoreIceViewModel.mStoreIceModel.STORE_DELIVERY_INFO.deliverySelection.options.get(i).label);
                    deliverySelectionOptionsID.add(mStoreIceViewModel.mStoreIceModel.STORE_DELIVERY_INFO.deliverySelection.options.get(i).id);
                }
            }
        }

        // Flags must be derived before the layout is built, because loadFragment and
        // setIceDescriptions branch on them.
        initialAttr();
        // Reports order start only on first creation, not when the fragment is recreated from
        // saved state.
        if (savedInstanceState == null) {
            ActivityAccess.getInstance().onOrderInitiated(mStoreIceViewModel.mStoreIceModel.CART);
        }

        // The sizing below reads the wrapped view, so it has to run after this base call.
        super.onCreateView(inflater, R.layout.store_order_dialog_fragment_layout);

        ViewGroup.LayoutParams layoutParams = view.getWrappedView().getLayoutParams();
        // Tablets get a fixed dialog size from dp integer resources, e.g. 600 dp at density 2
        // becomes 1200 px. Phones fill the screen: applyDimension with COMPLEX_UNIT_PX returns the
        // pixel value unchanged, so width equals widthPixels.
        if (Utility.isTabletDevice(getActivity())) {
            int w = getResources().getInteger(R.integer.form_dialog_width);
            int h = getResources().getInteger(R.integer.form_dialog_height);
            layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, w, getResources().getDisplayMetrics());
            layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, h, getResources().getDisplayMetrics());
        } else {
            int w = getResources().getDisplayMetrics().widthPixels;
            int h = getResources().getDisplayMetrics().heightPixels;
            layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, w, getResources().getDisplayMetrics());
            layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, h, getResources().getDisplayMetrics());
        }

        view.getWrappedView().setLayoutParams(layoutParams);
        // Touches outside the dialog do not cancel it, so a stray tap cannot discard a half-filled
        // order.
        requireDialog().setCanceledOnTouchOutside(false);
        // Pan mode moves the window instead of resizing it when the keyboard opens, applied only
        // when the e-signature or hotel instructions area will be shown.
        if (!skipEsignature && (GlobalSettings.getInstance().storesESignatureEnabled || GlobalSettings.getInstance().storesHotelInstructionsEnabled)) {
            requireDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
        return view;
    }

    public void initialAttr() {
        // A pickup order is detected by comparing the cart's deliveryOption with "pickup",
        // ignoring case. Pickup forces the guest phone to be shown and required, turns off
        // access-code authentication and turns off override mode.
        mStoreOrderDialogViewModel.mStoreOrderDialogModel.isPickUpOrder = "pickup".equalsIgnoreCase(mStoreIceViewModel.mStoreIceModel.CART.deliveryOption);
        // Resets the payment type on every call, so reloadFragment always returns to
        // charge-to-room.
        mStoreOrderDialogViewModel.mStoreOrderDialogModel.paymentType = PaymentType.CHARGE_TO_ROOM;
        showGuestPhoneField = mStoreIceViewModel.mStoreIceModel.STORE_INFO.isGuestPhoneActive || mStoreOrderDialogViewModel.mStoreOrderDialogModel.isPickUpOrder;
        isGuestPhoneRequired = mStoreIceViewModel.mStoreIceModel.STORE_INFO.isGuestPhoneRequired || mStoreOrderDialogViewModel.mStoreOrderDialogModel.isPickUpOrder;
        showSMSNotificationField = GlobalSettings.getInstance().useSMSNotification;
        mStoreOrderDialogViewModel.mStoreOrderDialogModel.useAuthentication = GlobalSettings.getInstance().isGlobalUser;
        mStoreOrderDialogViewModel.mStoreOrderDialogModel.useAccessCodeAuthentication = GlobalSettings.getInstance().useAccessCodeAuthentication && !mStoreOrderDialogViewModel.mStoreOrderDialogModel.isPickUpOrder;
        storesDeliveryMethodsEnabled =  GlobalSettings.getInstance().storesDeliveryMethodsEnabled;
        // Without arguments, overrideAuthentication and skipEsignature keep their current values.
        if (getArguments() != null) {
            mStoreOrderDialogViewModel.mStoreOrderDialogModel.overrideAuthentication = getArguments().getBoolean(ARG_OVERRIDE_AUTHENTICATION) && !mStoreOrderDialogViewModel.mStoreOrderDialogModel.isPickUpOrder;
            skipEsignature = getArguments().getBoolean(ARG_SKIP_E_SIGNATURE, false);
        }
    }

    @Override
    protected void loadFragment() {
        // Binds and configures every view from the inflated layout. It runs again from
        // reloadFragment, so contact wrappers are re-inflated and listeners set anew on each pass.
        paymentOptionWrapper = view.findViewById(R.id.storeorderdialog_paymentoptionwrapper);
        deliveryOptionContentWrapper = view.findViewById(R.id.storeorderdialog_deliveryOptionWrapper);
        deliveryOptionContentWrapper.requestFocus();
        deliveryOptionContentWrapper.setBackground(mTheme.colorServicesBgGradient(context));
        View deliveryOptionHeader = view.findViewById(R.id.storeorderdialog_deliveryoptionheader);
        deliveryOptionHeader.setBackground(mTheme.colorHeaderBgGradient(context));
        deliveryOptionField = view.findViewById(R.id.storeorderdialog_deliveryoption);
        deliveryOptionError = view.findViewById(R.id.storeorderdialog_deliveryoptionerror);
        deliveryOptionField.setBackground(mTheme.fieldBgSelector(context));
        // Shows the current label; itemSelected overwrites the field after its reload, because
        // this line still carries the previous label at that point.
        deliveryOptionField.setText(defaultDeliveryOptionLabel);
        if (isDeliveryOptionAvailable()) {
            deliveryOptionContentWrapper.setVisibility(View.VISIBLE);
        } else {
            deliveryOptionContentWrapper.setVisibility(View.GONE);
        }

        // Opens an options picker popup sized from dp resources; a pick goes through itemSelected,
        // which changes the cart and reloads the form.
        deliveryOptionField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View popupView = inflater.inflate(R.layout.options_picker_popup_layout, null, false);
                int w = getResources().getInteger(R.integer.option_picker_popup_width);
                int h = getResources().getInteger(R.integer.option_picker_popup_height);
                w = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, w, getResources().getDisplayMetrics());
                h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, h, getResources().getDisplayMetrics());
                final PopupWindow window = new PopupWindowPlus(popupView, w, h, true);
                OptionsPicker picker = popupView.findViewById(R.id.optionspicker_picker);
                // The adapter receives the current field text so the picker opens with that label
                // selected.
                OptionsListAdapter adapter = new OptionsListAdapter(getActivity(), deliverySelectionLabelOptions, deliveryOptionField.getText().toString());
                picker.setListAdapter(adapter, adapter.getSelectedPosition());
                picker.setOnOptionSelectedListenerListener(label -> {
                    itemSelected(label);
                    window.dismiss();
                });
                window.setClippingEnabled(false);
                window.showAtLocation(deliveryOptionField, Gravity.CENTER, 0, 0);
                // After the popup closes, the error shows only if the field is still empty.
                window.setOnDismissListener(() -> deliveryOptionError.setVisibility(deliveryOptionField.getText().toString().isEmpty() ? View.VISIBLE : View.GONE));

                deliveryOptionError.setVisibility(deliveryOptionField.getText().toString().isEmpty() ? View.VISIBLE : View.GONE);
            }
        });

        ((LinearLayout) view.findViewById(R.id.storeorderdialog)).requestFocus();
        view.findViewById(R.id.storeorderdialog_main).setBackground(mTheme.colorServicesBgGradient(context));
        View header = view.findViewById(R.id.storeorderdialog_header);
        header.setBackground(mTheme.colorHeaderBgGradient(context));
        // Refreshes the cart's order date and time before the date and time fields read it further
        // down.
        mStoreIceViewModel.mStoreIceModel.CART.updateOrderDateTime();
        pickUpOrderWrapper = view.findViewById(R.id.storeorderdialog_remotepickuporder);
        credentials = view.findViewById(R.id.storeorderdialog_globalusercredentials);
        accessCodeWrapper = view.findViewById(R.id.storeorderdialog_accesscodewrapper);
        roomWrapper = view.findViewById(R.id.storeorderdialog_roomwrapper);
        arrivalDateWrapper = view.findViewById(R.id.storeorderdialog_arrivaldatewrapper);
        storeOrderScrollView = view.findViewById(R.id.storeorderdialog_scrollview);
        LinearLayout timeBg = view.findViewById(R.id.storeorderdialog_timebg);
        timeWrapper = view.findViewById(R.id.storeorderdialog_timewrapper);
        dateWrapper = view.findViewById(R.id.storeorderdialog_datewrapper);
        fieldLayout = view.findViewById(R.id.storeorderdialog_fieldlayout);
        // Invisible filler used by buildAndDisplayVariableContactFields to pad a tablet row
        // holding a single field; INVISIBLE keeps its space so the lone field stays half width.
        dummyLayout = (LinearLayout) inflater.inflate(R.layout.request_field_layout, null);
        EditText dummyText = dummyLayout.findViewById(R.id.requestfield_text);
        dummyText.setBackground(mTheme.fieldBgSelector(context));
        dummyText.setHintTextColor(mTheme.textHintSelector(context));
        dummyLayout.setVisibility(View.INVISIBLE);

        // With a remote delivery location, date and time are hidden and a location field is shown.
        // Tapping it reopens the location chooser only when more than one delivery option is
        // configured.
        if (!Utility.isStringNullOrEmpty(mStoreIceViewModel.mStoreIceModel.CART.deliverLocation)) {
            timeWrapper.setVisibility(View.GONE);
            dateWrapper.setVisibility(View.GONE);
            locationWrapper = (LinearLayout) inflater.inflate(R.layout.store_delivery_location_field_layout, null);
            locationWrapper.findViewById(R.id.store_delivery_location_field_bg).setBackground(mTheme.fieldBgSelector(context));
            locationHeader = locationWrapper.findViewById(R.id.store_delivery_location_field_header);
            location = locationWrapper.findViewById(R.id.store_delivery_location_field_location);
            locationIcon = locationWrapper.findViewById(R.id.store_delivery_location_field_Icon);
            locationWrapper.setOnClickListener(v -> {
                if (mStoreIceViewModel.mStoreIceModel.STORE_DELIVERY_INFO.deliverySelection.options.size() > 1) {
                    StoreRemoteDeliveryLocationDialogFragment remoteDeliveryLocationDialogFragment = new StoreRemoteDeliveryLocationDialogFragment(StoreOrderDialogFragment.this);
                    Bundle args = new Bundle();
                    args.putBoolean(ARG_IS_DELIVERY_OPT_LOCATION, true);
                    remoteDeliveryLocationDialogFragment.setArguments(args);
                    remoteDeliveryLocationDialogFragment.show(((FragmentActivity) context).getSupportFragmentManager(), remoteDeliveryLocationDialogFragment.getTag());
                }
            });
            populateDeliveryLocation();
        } else {
            // Without a remote location, date and time are still hidden whenever orders are
            // scheduled automatically, which includes pickup orders.
            if (isScheduleOrdersAutomatically()) {
                timeWrapper.setVisibility(View.GONE);
                dateWrapper.setVisibility(View.GONE);
            }
        }

        // The SMS field is inflated only when SMS notifications are on. The provider field starts
        // disabled and not focusable; the loadDataSuccess observer enables it once providers have
        // loaded, which loadData requests.
        if (showSMSNotificationField) {
            smsWrapper = (LinearLayout) inflater.inflate(R.layout.store_order_field_layout, null);
            smsError = smsWrapper.findViewById(R.id.storeorderfield_error);
            smsField = smsWrapper.findViewById(R.id.storeorderfield_text);
            smsField.setBackground(mTheme.fieldBgSelector(context));
            smsField.setHintTextColor(mTheme.textHintSelector(context));
            smsField.setInputType(InputType.TYPE_CLASS_PHONE);
            smsField.setOnFocusChangeListener((view, hasFocus) -> {
                if (hasFocus) {
                    smsError.setVisibility(View.GONE);
                }
            });

            if (GlobalSettings.getInstance().useSMSProvider) {
                smsProviderWrapper = (LinearLayout) inflater.inflate(R.layout.store_order_field_layout, null);
                smsProviderError = smsProviderWrapper.findViewById(R.id.storeorderfield_error);
                smsProviderError.setText(IceDescriptions.get("stores", "requiredLabel"));
                smsProviderField = smsProviderWrapper.findViewById(R.id.storeorderfield_text);
                smsProviderField.setFocusable(false);
                smsProviderField.setBackground(mTheme.fieldBgSelector(context));
                smsProviderField.setHintTextColor(mTheme.textHintSelector(context));
                smsProviderField.setEnabled(false);
                smsProviderField.setOnClickListener(smsProviderClickListener);
                smsProviderField.setOnFocusChangeListener((view, hasFocus) -> {
                    if (hasFocus) {
                        smsProviderError.setVisibility(View.GONE);
                    }
                });
                mStoreOrderDialogViewModel.loadData(getActivity());
            }
        }

        // The guest phone error starts visible; the focus listener hides it while the field has
        // focus or holds text and shows it again when focus leaves an empty field.
        if (showGuestPhoneField) {
            guestPhoneWrapper = (LinearLayout) inflater.inflate(R.layout.store_order_field_layout, null);
            guestPhoneError = guestPhoneWrapper.findViewById(R.id.storeorderfield_error);
            guestPhoneError.setText(IceDescriptions.get("stores", "requiredLabel"));
            guestPhoneError.setVisibility(View.VISIBLE);
            guestPhoneField = guestPhoneWrapper.findViewById(R.id.storeorderfield_text);
            guestPhoneField.setBackground(mTheme.fieldBgSelector(context));
            guestPhoneField.setHintTextColor(mTheme.textHintSelector(context));
            guestPhoneField.setInputType(InputType.TYPE_CLASS_PHONE);
            guestPhoneField.setHint(IceDescriptions.get("stores", "phoneNumberHintLabel"));
            guestPhoneField.setOnFocusChangeListener((view, hasFocus) -> {
                if (hasFocus) {
                    guestPhoneError.setVisibility(View.GONE);
                } else if (!guestPhoneField.getText().toString().isEmpty()) {
                    guestPhoneError.setVisibility(View.GONE);
                } else {
                    guestPhoneError.setVisibility(View.VISIBLE);
                }
            });
        }

        // Pickup orders use the username views inside the pickup wrapper; other orders use the
        // credential name views. Override mode shows a full-name and arrival-date pair and hides
        // room and access code. Otherwise room and optional access code are shown, with last name
        // and room prefilled from GuestUserInfo.
        if (mStoreOrderDialogViewModel.mStoreOrderDialogModel.useAuthentication) {
            if (mStoreOrderDialogViewModel.mStoreOrderDialogModel.isPickUpOrder) {
                view.findViewById(R.id.storeorderdialog_usernamebg).setBackground(mTheme.fieldBgSelector(context));
                nameHeader = view.findViewById(R.id.storeorderdialog_usernameheader);
                nameField = view.findViewById(R.id.storeorderdialog_username);
                nameError = view.findViewById(R.id.storeorderdialog_usernameerror);
            } else {
                view.findViewById(R.id.storeorderdialog_namebg).setBackground(mTheme.fieldBgSelector(context));
                nameHeader = view.findViewById(R.id.storeorderdialog_nameheader);
                nameError = view.findViewById(R.id.storeorderdialog_nameerror);
                nameField = view.findViewById(R.id.storeorderdialog_name);
            }

            nameField.setHintTextColor(mTheme.textHintSelector(context));
            nameError.setText(IceDescriptions.get("stores", "requiredLabel"));
            nameError.setVisibility(nameField.getText().toString().isEmpty() ? View.VISIBLE : View.GONE);
            nameField.addTextChangedListener(textWatcher);
            if (mStoreOrderDialogViewModel.mStoreOrderDialogModel.overrideAuthentication) {
                arrivalDateHeader = view.findViewById(R.id.storeorderdialog_arrivaldateheader);
                arrivalDateError = view.findViewById(R.id.storeorderdialog_arrivaldateerror);
                arrivalDateBg = view.findViewById(R.id.storeorderdialog_arrivaldatebg);
                arrivalDateBg.setBackground(mTheme.fieldBgSelector(context));
                arrivalDate = view.findViewById(R.id.storeorderdialog_arrivaldate);
                arrivalDate.setHintTextColor(mTheme.textHintSelector(context));
                arrivalDate.setOnClickListener(arrivalDateClickListener);
                ImageView imgArrivalDate = view.findViewById(R.id.arrivaldate_imgDatePicker);
                imgArrivalDate.setOnClickListener(arrivalDateClickListener);

                roomWrapper.setVisibility(View.GONE);
                accessCodeWrapper.setVisibility(View.GONE);
                nameField.setText(GuestUserInfo.getInstance().mAuthFullName);
            } else {
                view.findViewById(R.id.storeorderdialog_roombg).setBackground(mTheme.fieldBgSelector(context));
                roomHeader = view.findViewById(R.id.storeorderdialog_roomheader);
                roomError = view.findViewById(R.id.storeorderdialog_roomerror);
                roomError.setText(IceDescriptions.get("stores", "requiredLabel"));
                roomField = view.findViewById(R.id.storeorderdialog_room);
                roomField.setHintTextColor(mTheme.textHintSelector(context));
                roomField.addTextChangedListener(textWatcher);
                if (mStoreOrderDialogViewModel.mStoreOrderDialogModel.useAccessCodeAuthentication) {
                    view.findViewById(R.id.storeorderdialog_accesscodebg).setBackground(mTheme.fieldBgSelector(context));
                    accessCodeHeader = view.findViewById(R.id.storeorderdialog_accesscodeheader);
                    accessCodeError = view.findViewById(R.id.storeorderdialog_accesscodeerror);
                    accessCodeField = view.findViewById(R.id.storeorderdialog_accesscode);
                    accessCodeField.setHintTextColor(mTheme.textHintSelector(context));
                } else {
                    accessCodeWrapper.setVisibility(View.GONE);
                }

                arrivalDateWrapper.setVisibility(View.GONE);
                nameField.setText(GuestUserInfo.getInstance().mAuthLastName);
                nameError.setVisibility(nameField.getText().toString().isEmpty() ? View.VISIBLE : View.GONE);
                roomField.setText(GuestUserInfo.getInstance().mAuthRoomNumber);
                roomError.setVisibility(roomField.getText().toString().isEmpty() ? View.VISIBLE : View.GONE);
            }
        } else {
            // Without authentication the credentials block is hidden, and the name, room and
            // access-code fields stay unbound unless the pickup layout binds the name field later.
            credentials.setVisibility(View.GONE);
        }

        submit = view.findViewById(R.id.storeorderdialog_submit);
        submit.setBackground(mTheme.rectRoundCornerActiveColor(context));
        // Valid input goes to submitOrder, which handles the completed case itself. Invalid input
        // after completion clears the cart and finishes the activity. Otherwise the form scrolls
        // to the highest failing field.
        submit.setOnClickListener(v -> {
            if (valid()) {
                submitOrder();
            } else if (orderComplete) {
                mStoreIceViewModel.mStoreIceModel.CART.clearCart();
                getActivity().finish();
            } else {
                scrollToRequired();
                submit.setEnabled(true);
            }
        });
        dateHeader = view.findViewById(R.id.storeorderdialog_dateheader);
        date = view.findViewById(R.id.storeorderdialog_date);
        dateError = view.findViewById(R.id.storeorderdialog_dateerror);
        date.setHintTextColor(mTheme.textHintSelector(context));
        final ImageView imgDate = view.findViewById(R.id.storeorderdialog_imgDatePicker);
        view.findViewById(R.id.storeorderdialog_datebg).setBackground(mTheme.fieldBgSelector(context));
        timeHeader = view.findViewById(R.id.storeorderdialog_timeheader);
        time = view.findViewById(R.id.storeorderdialog_time);
        timeError = view.findViewById(R.id.storeorderdialog_timeerror);
        time.setHintTextColor(mTheme.textHintSelector(context));
        final ImageView imgTime = view.findViewById(R.id.storeorderdialog_imgTimePicker);
        timeBg.setBackground(mTheme.fieldBgSelector(context));
        // Prefills date and time from the cart, keeping selectedDateTime as the value the pickers
        // and validation start from.
        if (mStoreIceViewModel.mStoreIceModel.CART.orderDateTime != null) {
            selectedDateTime = mStoreIceViewModel.mStoreIceModel.CART.orderDateTime;
            String dateText = IceCalendarManager.printDateWithLocale(selectedDateTime);
            date.setText(dateText);
            String timeText = IceCalendarManager.printTimeWithLocale(context, selectedDateTime);
            time.setText(timeText);
        }
        // Spa stores get no date or time pickers, and their date and time rows are hidden below.
        if (!mStoreIceViewModel.STORE_TYPE.equals(StoreType.SPA)) {
            time.setOnClickListener(timeFieldClickListener);
            imgTime.setOnClickListener(timeFieldClickListener);
            date.setOnClickListener(dateFieldClickListener);
            imgDate.setOnClickListener(dateFieldClickListener);
        }

        LinearLayout servesContent = view.findViewById(R.id.storeorderdialog_servescontent);
        LinearLayout cancellationContent = view.findViewById(R.id.storeorderdialog_cancellationcontent);
        // Dining stores get a serves stepper. It starts at 0 with the error shown and minus
        // disabled. Plus from 0 enables minus and hides the error; minus from 1 disables itself
        // and shows invalid. Example: 0, plus gives 1, minus gives 0 with minus disabled again.
        if (mStoreIceViewModel.STORE_TYPE.equals(StoreType.DINING)) {
            servesHeader = view.findViewById(R.id.storeorderdialog_servesheader);
            serves = view.findViewById(R.id.storeorderdialog_servesquantity);
            serves.setBackground(mTheme.rectGradientForm(context));
            serves.setText(IceNumberManager.formatNumber(NO_SERVES));
            servesError = view.findViewById(R.id.storeorderdialog_servesquantityerror);
            servesError.setText(IceDescriptions.get("stores", "requiredLabel"));
            servesError.setVisibility(View.VISIBLE);
            ActiveLinearLayout plusQuantity = view.findViewById(R.id.storeorderdialog_plusquantity);
            plusQuantity.setBackground(mTheme.buttonBgRightPressedFormSelector(context));
            plusQuantity.setOnClickListener(v -> {
                // Integer.parseInt reads back the displayed count, so the text written by
                // formatNumber must stay plain digits.
                int n = Integer.parseInt(serves.getText().toString());
                if (n == 0) {
                    minusQuantity.setAlpha(1);
                    minusQuantity.setEnabled(true);
                    servesError.setVisibility(View.INVISIBLE);
                }
                serves.setText(IceNumberManager.formatNumber(n + 1));
            });
            minusQuantity = view.findViewById(R.id.storeorderdialog_minusquantity);
            minusQuantity.setBackground(mTheme.buttonBgLeftPressedFormSelector(context));
            minusQuantity.setAlpha(.5f);
            minusQuantity.setEnabled(false);
            minusQuantity.setOnClickListener(v -> {
                int n = Integer.parseInt(serves.getText().toString());
                if (n == 1) {
                    minusQuantity.setAlpha(.5f);
                    minusQuantity.setEnabled(false);
                    servesError.setText(IceDescriptions.get("stores", "invalidLabel"));
                    servesError.setVisibility(View.VISIBLE);
                }
                serves.setText(IceNumberManager.formatNumber(n - 1));
            });
            servesContent.setVisibility(View.VISIBLE);
        } else {
            servesContent.setVisibility(View.GONE);
            // Spa stores show the cancellation policy and hide both the date and time rows.
            if (mStoreIceViewModel.STORE_TYPE.equals(StoreType.SPA)) {
                cancellationHeader = view.findViewById(R.id.storeorderdialog_cancellationheader);
                cancellationContent.setVisibility(View.VISIBLE);
                timeHeader.setVisibility(View.GONE);
                timeBg.setVisibility(View.GONE);
                dateHeader.setVisibility(View.GONE);
                dateWrapper.setVisibility(View.GONE);
            } else {
                cancellationContent.setVisibility(View.GONE);
            }
        }

        viewTermsButton = view.findViewById(R.id.storeorderdialog_viewtermsbutton);
        viewTermsButton.setBackground(mTheme.buttonBgPressedFormSelector(context));
        viewTermsButton.setTextColor(mTheme.buttonTextPressedSelector(context));
        viewTermsButton.setOnClickListener(view -> {
            TermsAndConditionsDialogFragment termsAndConditionsDialogFragment = new TermsAndConditionsDialogFragment();
            termsAndConditionsDialogFragment.show(getChildFragmentManager(), "TermsAndConditionsDialogFragment");
        });

        itemsList = view.findViewById(R.id.storeorderdialog_items);
        totalLabel = view.findViewById(R.id.storeorderdialog_totallabel);
        total = view.findViewById(R.id.storeorderdialog_total);
        breakdown = view.findViewById(R.id.storeorderdialog_breakdown);
        dropShadowLayout = view.findViewById(R.id.storeorderdialog_drop_shadow);
        extraChargesLayout = view.findViewById(R.id.storeorderdialog_ExtraCharges);
        gratuityLayout = view.findViewById(R.id.storeorderdialog_gratuitylayout);
        gratuityLabel = view.findViewById(R.id.storeorderdialog_gratuitylabel);
        gratuity = view.findViewById(R.id.storeorderdialog_gratuity);
        taxLayout = view.findViewById(R.id.storeorderdialog_taxlayout);
        taxLabel = view.findViewById(R.id.storeorderdialog_taxlabel);
        tax = view.findViewById(R.id.storeorderdialog_tax);
        serviceFeeLayout = view.findViewById(R.id.storeorderdialog_servicefeelayout);
        serviceFeeLabel = view.findViewById(R.id.storeorderdialog_servicefeelabel);
        serviceFee = view.findViewById(R.id.storeorderdialog_servicefee);
        content = view.findViewById(R.id.storeorderdialog_content);
        innerContent = view.findViewById(R.id.storeorderdialog_innercontent);
        confirmation = view.findViewById(R.id.storeorderdialog_confirmation);
        confirmation.setText(mStoreIceViewModel.STORE_TYPE.getConfirmation());
        empty = view.findViewById(R.id.storeorderdialog_empty);
        progress = view.findViewById(R.id.storeorderdialog_progress);
        orderTitle = view.findViewById(R.id.storeorderdialog_title);
        // Only tablets have a close button. It finishes the activity with an emptied cart after
        // completion, otherwise it just dismisses. Phones instead give the submit container the
        // header background.
        if (Utility.isTabletDevice(getActivity())) {
            ImageButton close = view.findViewById(R.id.storeorderdialog_close);
            close.setImageDrawable(mTheme.closePressedSelector(context));
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (orderComplete) {
                        mStoreIceViewModel.mStoreIceModel.CART.clearCart();
                        getActivity().finish();
                    } else {
                        dismissAllowingStateLoss();
                    }
                }
            });
        } else {
            View submitContainer = view.findViewById(R.id.storeorderdialog_submitcontainer);
            submitContainer.setBackground(mTheme.colorHeaderBgGradient(context));
        }
        ViewGroup eSignatureWrapper = view.findViewById(R.id.storeorderdialog_esignature_wrapper);
        eSignatureField = view.findViewById(R.id.storeorderdialog_esignature);
        eSignatureError = view.findViewById(R.id.storeorderdialog_esignature_error);
        // When e-signature is in force, the box starts unchecked with its error shown. Otherwise
        // it is forced checked and disabled, so the isChecked test in valid always passes.
        if (!skipEsignature && GlobalSettings.getInstance().storesESignatureEnabled) {
            eSignatureError.setVisibility(View.VISIBLE);
            eSignatureField.setChecked(false);
            eSignatureField.setEnabled(true);
            eSignatureField.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                if (isChecked) {
                    eSignatureError.setVisibility(View.INVISIBLE);
                } else {
                    eSignatureError.setVisibility(View.VISIBLE);
                }
            });
            eSignatureWrapper.setVisibility(View.VISIBLE);
        } else {
            eSignatureField.setChecked(true);
            eSignatureField.setEnabled(false);
            eSignatureWrapper.setVisibility(View.GONE);
        }

        ViewGroup hotelInstructionsWrapper = view.findViewById(R.id.storeorderdialog_hotel_instructions_wrapper);
        hotelInstructionsField = view.findViewById(R.id.storeorderdialog_hotel_instructions);
        // Hotel instructions follow the same skip argument and global setting as the e-signature.
        if (!skipEsignature && GlobalSettings.getInstance().storesHotelInstructionsEnabled) {
            hotelInstructionsWrapper.setVisibility(View.VISIBLE);
        } else {
            hotelInstructionsWrapper.setVisibility(View.GONE);
        }

        deliveryMethodError = view.findViewById(R.id.storeorderdialog_deliverymethoderror);
        deliveryMethodError.setVisibility(View.VISIBLE);
        deliveryMethodField = view.findViewById(R.id.storeorderdialog_deliverymethod);
        deliveryMethodHeader = view.findViewById(R.id.storeorderdialog_deliverymethodheader);
        View deliveryMethodContent = view.findViewById(R.id.storeorderdialog_deliverymethodcontent);
        // Narrows delivery methods to non-pickup dining, custom and request-item stores and stores
        // the result back in the field. initialAttr reloads the global value, so each reload
        // narrows afresh.
        if (storesDeliveryMethodsEnabled) {
            storesDeliveryMethodsEnabled = !mStoreOrderDialogViewModel.mStoreOrderDialogModel.isPickUpOrder &&
                                (mStoreIceViewModel.STORE_TYPE.equals(StoreType.DINING) || mStoreIceViewModel.STORE_TYPE.equals(StoreType.CUSTOM) ||
                                    mStoreIceViewModel.STORE_TYPE.equals(StoreType.REQUEST_ITEM));
        }
        if (storesDeliveryMethodsEnabled) {
            View deliveryMethodBg = view.findViewById(R.id.storeorderdialog_deliverymethodbg);
            deliveryMethodBg.setBackground(mTheme.fieldBgSelector(context));
            deliveryMethodBg.setOnClickListener(deliveryMethodClickListener);

			// Without the serves row beside it, the delivery method field is let shrink to its
			// content height.
			if (servesContent.getVisibility() != View.VISIBLE) {
                ViewGroup.LayoutParams lp = deliveryMethodField.getLayoutParams();
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                deliveryMethodField.setLayoutParams(lp);
            }
            deliveryMethodContent.setVisibility(View.VISIBLE);
        } else {
            deliveryMethodContent.setVisibility(View.GONE);
        }

        // Contact fields are built before updatePhoneNumberLayout runs, because that call may hide
        // wrappers created here once the payment type is known.
        buildAndDisplayVariableContactFields();
        setOrderItemAdapter();
        prePopulateDateAndTime();

        updatePhoneNumberLayout();

        // An empty cart shows the empty message in place of the form.
        if (mStoreIceViewModel.mStoreIceModel.CART.getItemCount() == 0) {
            content.setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
        } else {
            empty.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
        }

        // Pickup orders show the payment option picker and move date and time into the pickup
        // wrapper. date, time, their headers and their errors are rebound to the pickup views, so
        // later pickers and validation write there. The name layout then follows the current
        // payment type.
        if (mStoreOrderDialogViewModel.mStoreOrderDialogModel.isPickUpOrder) {
            paymentOptionWrapper.setVisibility(View.VISIBLE);
            paymentOptionError = view.findViewById(R.id.storeorderdialog_payment_option_error);
            paymentOptionField = view.findViewById(R.id.storeorderdialog_payment_option);
            paymentOptionHeader = view.findViewById(R.id.storeorderdialog_payment_optionheader);
            paymentOptionHeader.setText(IceDescriptions.get("stores", "paymentOptions"));
            paymentOptionError.setText(IceDescriptions.get("stores", "requiredLabel"));
            paymentOptionError.setVisibility(View.GONE);
            paymentOptionField.setText(mStoreOrderDialogViewModel.mStoreOrderDialogModel.paymentType.getIceDescription());
            View paymentOptionFieldBg = view.findViewById(R.id.storeorderdialog_payment_optionbg);
            paymentOptionFieldBg.setBackground(mTheme.fieldBgSelector(context));
            paymentOptionFieldBg.setOnClickListener(paymentOptionClickListener);

            pickUpOrderWrapper.setVisibility(View.VISIBLE);
            dateWrapper.setVisibility(View.GONE);
            timeWrapper.setVisibility(View.GONE);
            dateError = view.findViewById(R.id.storeorderdialog_remotearrivaldaterror);
            dateHeader = view.findViewById(R.id.storeorderdialog_remotearrivaldatelabel);
            dateHeader.setText(IceDescriptions.get("request", "dateHeaderLabel"));
            date = view.findViewById(R.id.storeorderdialog_remotearrivaldate);
            date.setEnabled(true);
            date.setOnClickListener(dateFieldClickListener);
            ImageView imgDatePickup = view.findViewById(R.id.remotearrivaldate_imgDatePicker);
            imgDatePickup.setOnClickListener(dateFieldClickListener);

            timeError = view.findViewById(R.id.storeorderdialog_remotearrivaltimeerror);
            timeHeader = view.findViewById(R.id.storeorderdialog_remotearrivaltimelabel);
            timeHeader.setText(IceDescriptions.get("request", "timeHeaderLabel"));
            time = view.findViewById(R.id.storeorderdialog_remotearrivaltime);
            time.setEnabled(true);
            time.setOnClickListener(timeFieldClickListener);
            ImageView imgTimePickup = view.findViewById(R.id.remotearrivaldate_imgTimePicker);
            imgTimePickup.setOnClickListener(timeFieldClickListener);
            if (mStoreIceViewModel.mStoreIceModel.CART.orderDateTime != null) {
                selectedDateTime = mStoreIceViewModel.mStoreIceModel.CART.orderDateTime;
                String formattedDateString = IceCalendarManager.printDateWithLocale(selectedDateTime);
                date.setText(formattedDateString);
                String formattedTimeString = IceCalendarManager.printTimeWithLocale(context, selectedDateTime);
                time.setText(formattedTimeString);
            }

            View dateBg = view.findViewById(R.id.storeorderdialog_remotearrivaldatebg);
            dateBg.setBackground(mTheme.fieldBgSelector(context));
            View timeBg1 = view.findViewById(R.id.storeorderdialog_remotearrivaltimebg);
            timeBg1.setBackground(mTheme.fieldBgSelector(context));

            if (mStoreOrderDialogViewModel.mStoreOrderDialogModel.paymentType == PaymentType.PAY_AT_PICK_UP) {
                updatePayAtPickUpLayout();
            } else {
                updateChargeToRoomLayout();
            }
        } else {
            pickUpOrderWrapper.setVisibility(View.GONE);
        }
    }

    /**
     * Lists providerNames in a picker. A pick stores the display name in selectedProvider and
     * shows it in the field. The error is shown while the popup is open and hidden again when it
     * closes.
     */
    private final View.OnClickListener smsProviderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            View popupView = inflater.inflate(R.layout.options_picker_popup_layout, null, false);
            int w = getActivity().getResources().getInteger(R.integer.option_picker_popup_width);
            int h = getActivity().getResources().getInteger(R.integer.option_picker_popup_height);
            w = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, w, getActivity().getResources().getDisplayMetrics());
            h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, h, getActivity().getResources().getDisplayMetrics());
            final PopupWindow window = new PopupWindowPlus(popupView, w, h, true);
            OptionsPicker picker = popupView.findViewById(R.id.optionspicker_picker);
            OptionsListAdapter adapter = new OptionsListAdapter(getActivity(), mStoreOrderDialogViewModel.providerNames, smsProviderField.getText().toString());
            picker.setListAdapter(adapter, adapter.getSelectedPosition());
            picker.setOnOptionSelectedListenerListener(selectedItem -> {
                selectedProvider = selectedItem;
                smsProviderField.setText(selectedItem);
                smsProviderError.setVisibility(View.GONE);
                smsProviderField.setActivated(false);
                window.dismiss();
            });
            window.setClippingEnabled(false);
            window.showAtLocation(smsProviderField, Gravity.CENTER, 0, 0);
            window.setOnDismissListener(() -> {
                smsProviderError.setVisibility(View.GONE);
                smsProviderField.setActivated(false);
            });
            smsProviderError.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Opens a date picker popup, seeded with selectedDateTime only when the date field already has
     * text. A picked date is stored, reported, printed and checked with errors shown.
     */
    private final View.OnClickListener dateFieldClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            View popupView = inflater.inflate(R.layout.date_picker_popup_layout, null, false);
            int w = getActivity().getResources().getInteger(R.integer.date_picker_popup_width);
            int h = getActivity().getResources().getInteger(R.integer.date_picker_popup_height);
            w = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, w, getActivity().getResources().getDisplayMetrics());
            h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, h, getActivity().getResources().getDisplayMetrics());

            // Clamps the popup to the dialog's decor size, e.g. 400 dp at density 2 (800 px)
            // shrinks to a 720 px wide dialog.
            w = Math.min(w, getDialog().getWindow().getDecorView().getWidth());
            h = Math.min(h, getDialog().getWindow().getDecorView().getHeight());

            datePickerPw = new PopupWindowPlus(popupView, w, h, true);
            final DatePicker picker = popupView.findViewById(R.id.datePickerPopupLayout_datePicker);
            picker.build();
            if (date.getText().toString().length() != 0) {
                picker.setDate(selectedDateTime);
            }
            datePickerPw.setClippingEnabled(false);
            datePickerPw.showAtLocation(view, Gravity.CENTER, 0, 0);
            // Re-enables the time field, since a failed day check in validateOrderDateAndTime
            // disables it.
            time.setEnabled(true);
            dateError.setVisibility(View.GONE);
            picker.setOnDateChangedListener(() -> {
                selectedDateTime = picker.selectedDate;
                ActivityAccess.getInstance().onDeliveryTimeSelected(selectedDateTime);
                String dateText = IceCalendarManager.printDateWithLocale(selectedDateTime);
                date.setText(dateText);
                datePickerPw.dismiss();

                validateOrderDateAndTime(selectedDateTime, true);
            });
        }
    };

    /**
     * Opens a time picker seeded with the current selection and cart lead time and limited by
     * setTimePickerTimeRestrictions. Done is accepted only when the picked time validates;
     * otherwise the popup stays open.
     */
    private final View.OnClickListener timeFieldClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            View popupView = inflater.inflate(R.layout.time_picker_popup_layout, null, false);
            int w = getActivity().getResources().getInteger(R.integer.time_picker_popup_width);
            int h = getActivity().getResources().getInteger(R.integer.time_picker_popup_height);
            w = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, w, getActivity().getResources().getDisplayMetrics());
            h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, h, getActivity().getResources().getDisplayMetrics());

            w = Math.min(w, getDialog().getWindow().getDecorView().getWidth());
            h = Math.min(h, getDialog().getWindow().getDecorView().getHeight());

            timePickerPw = new PopupWindowPlus(popupView, w, h, true);
            TimePicker picker = popupView.findViewById(R.id.timePickerPopupLayout_timePicker);
            picker.build();
            picker.setTime(selectedDateTime);
            picker.leadTime = mStoreIceViewModel.mStoreIceModel.CART.leadTime;
            setTimePickerTimeRestrictions(picker);
            picker.doneButton.setOnClickListener(view -> {
                // Validation runs with showError false, so menu-availability errors stay hidden
                // while the popup is open, though a lead-time failure without automatic scheduling
                // still shows the time error.
                if (validateOrderDateAndTime(picker.dateTime, false)) {
                    selectedDateTime = picker.dateTime;
                    ActivityAccess.getInstance().onDeliveryTimeSelected(selectedDateTime);
                    String formattedTimeString = IceCalendarManager.printTimeWithLocale(context, selectedDateTime);
                    time.setText(formattedTimeString);
                    timeError.setVisibility(View.GONE);
                    timePickerPw.dismiss();
                }
            });

            // Tapping outside the picker area dismisses it without changing the selected time.
            picker.outsideArea.setOnClickListener(view -> timePickerPw.dismiss());
            timePickerPw.setClippingEnabled(false);
            timePickerPw.showAtLocation(view, Gravity.CENTER, 0, 0);
            timePickerPw.setOnDismissListener(() -> timeError.setVisibility(View.GONE));
            timeError.setVisibility(View.GONE);
        }
    };

    /**
     * Used only in override mode. The background stays activated while the popup is open, and a
     * picked date is stored in selectedArrivalDate and printed, with no further checks.
     */
    private final View.OnClickListener arrivalDateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            arrivalDateBg.setActivated(true);
            View popupView = inflater.inflate(R.layout.date_picker_popup_layout, null, false);
            int w = getActivity().getResources().getInteger(R.integer.date_picker_popup_width);
            int h = getActivity().getResources().getInteger(R.integer.date_picker_popup_height);
            w = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, w, getActivity().getResources().getDisplayMetrics());
            h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, h, getActivity().getResources().getDisplayMetrics());

            w = Math.min(w, getDialog().getWindow().getDecorView().getWidth());
            h = Math.min(h, getDialog().getWindow().getDecorView().getHeight());

            final PopupWindow window = new PopupWindowPlus(popupView, w, h, true);
            final DatePicker picker = popupView.findViewById(R.id.datePickerPopupLayout_datePicker);
            picker.build();
            if (selectedArrivalDate != null) picker.setDate(selectedArrivalDate);
            window.setClippingEnabled(false);
            window.showAtLocation(view, Gravity.CENTER, 0, 0);
            window.setOnDismissListener(() -> arrivalDateBg.setActivated(false));
            arrivalDateError.setVisibility(View.GONE);
            picker.setOnDateChangedListener(() -> {
                selectedArrivalDate = picker.selectedDate;
                String formattedDateString = IceCalendarManager.printDateWithLocale(selectedArrivalDate);
                arrivalDate.setText(formattedDateString);
                arrivalDateBg.setActivated(false);
                window.dismiss();
            });
        }
    };

    /**
     * Offers personal and contactless delivery as localized labels. The chosen text goes into the
     * model's selectedDeliveryMethod, which valid requires to be non-empty when delivery methods
     * are enabled.
     */
    private final View.OnClickListener deliveryMethodClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            View popupView = inflater.inflate(R.layout.options_picker_popup_layout, null, false);
            int w = getResources().getInteger(R.integer.option_picker_popup_width);
            int h = getResources().getInteger(R.integer.option_picker_popup_height);
            w = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, w, getResources().getDisplayMetrics());
            h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, h, getResources().getDisplayMetrics());

            final PopupWindow window = new PopupWindowPlus(popupView, w, h, true);
            OptionsPicker picker = popupView.findViewById(R.id.optionspicker_picker);
            List<String> list = new ArrayList<>(2);
            list.add(IceDescriptions.get(v.getContext(), "stores", "deliveryMethodOptionPersonal"));
            list.add(IceDescriptions.get(v.getContext(), "stores", "deliveryMethodOptionContactless"));

            OptionsListAdapter adapter = new OptionsListAdapter(getActivity(), list, deliveryMethodField.getText().toString());
            picker.setListAdapter(adapter, adapter.getSelectedPosition());
            picker.setOnOptionSelectedListenerListener(selectedItem -> {
                mStoreOrderDialogViewModel.mStoreOrderDialogModel.selectedDeliveryMethod = selectedItem;
                deliveryMethodField.setText(selectedItem);
                deliveryMethodError.setVisibility(View.GONE);
                window.dismiss();
            });

            window.setClippingEnabled(false);
            window.showAtLocation(deliveryMethodField, Gravity.CENTER, 0, 0);
            window.setOnDismissListener(() -> deliveryMethodError.setVisibility(deliveryMethodField.getText().toString().isEmpty() ? View.VISIBLE : View.GONE));
            deliveryMethodError.setVisibility(deliveryMethodField.getText().toString().isEmpty() ? View.VISIBLE : View.GONE);
        }
    };

    /**
     * Payment is chosen by text: a pick equal to the first, charge-to-room label sets
     * CHARGE_TO_ROOM, any other sets PAY_AT_PICK_UP. The name and phone layout is then switched to
     * match.
     */
    private final View.OnClickListener paymentOptionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            View popupView = inflater.inflate(R.layout.options_picker_popup_layout, null, false);
            int w = getResources().getInteger(R.integer.option_picker_popup_width);
            int h = getResources().getInteger(R.integer.option_picker_popup_height);
            w = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, w, getResources().getDisplayMetrics());
            h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, h, getResources().getDisplayMetrics());

            final PopupWindow window = new PopupWindowPlus(popupView, w, h, true);
            OptionsPicker picker = popupView.findViewById(R.id.optionspicker_picker);
            List<String> options = new ArrayList<>(2);
            options.add(IceDescriptions.get(v.getContext(), "stores", "ChargeToRoom"));
            options.add(IceDescriptions.get(v.getContext(), "stores", "payOnPickUp"));
            OptionsListAdapter adapter = new OptionsListAdapter(getActivity(), options, paymentOptionField.getText().toString());
            picker.setListAdapter(adapter, adapter.getSelectedPosition());
            picker.setOnOptionSelectedListenerListener(selectedItem -> {
                if (options.get(0).equals(selectedItem)) {
                    mStoreOrderDialogViewModel.mStoreOrderDialogModel.paymentType = PaymentType.CHARGE_TO_ROOM;
                } else {
                    mStoreOrderDialogViewModel.mStoreOrderDialogModel.paymentType = PaymentType.PAY_AT_PICK_UP;
                }
                paymentOptionField.setText(selectedItem);
                paymentOptionError.setVisibility(View.GONE);
                window.dismiss();

                if (mStoreOrderDialogViewModel.mStoreOrderDialogModel.paymentType == PaymentType.PAY_AT_PICK_UP) {
                    updatePayAtPickUpLayout();
                } else {
                    updateChargeToRoomLayout();
                }
            });
            window.setClippingEnabled(false);
            window.showAtLocation(paymentOptionField, Gravity.CENTER, 0, 0);
            window.setOnDismissListener(() -> paymentOptionError.setVisibility(paymentOptionField.getText().toString().isEmpty() ? View.VISIBLE : View.GONE));
            paymentOptionError.setVisibility(paymentOptionField.getText().toString().isEmpty() ? View.VISIBLE : View.GONE);
        }
    };

    /**
     * After completion, a change re-creates the adapter and shows the breakdown. Before completion
     * it only refreshes the adapter and totals. In both cases an emptied cart hides the form and
     * shows the empty message.
     */
    private final IceStoreCartManager.OnItemsChangedListener onCartChangedListener = new IceStoreCartManager.OnItemsChangedListener() {
        @Override
        public void onItemsChanged(StoreItem item, boolean isAdded) {
            if (orderComplete) {
                if (mStoreIceViewModel.mStoreIceModel.CART.getItemCount() == 0) {
                    content.setVisibility(View.GONE);
                    empty.setVisibility(View.VISIBLE);
                } else {
                    setOrderItemAdapter();
                    breakdown.setVisibility(View.VISIBLE);
                }
            } else {
                if (mStoreIceViewModel.mStoreIceModel.CART.getItemCount() == 0) {
                    content.setVisibility(View.GONE);
                    empty.setVisibility(View.VISIBLE);
                } else {
                    adapter.notifyDataSetChanged();
                    populateBreakdown();
                }

            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Mirrors the registration in onViewCreated, removing the same listener instance.
        if (mStoreIceViewModel.mStoreIceModel.CART != null) {
            mStoreIceViewModel.mStoreIceModel.CART.removeOnItemsChangedListeners(onCartChangedListener);
        }
    }

    /**
     * Automatic scheduling applies with the global setting, a remote delivery location or a pickup
     * order. It hides date and time in loadFragment and lets validation move a too-early time
     * forward.
     */
    private boolean isScheduleOrdersAutomatically() {
        return (GlobalSettings.getInstance().scheduleOrdersAutomatically
                || !Utility.isStringNullOrEmpty(mStoreIceViewModel.mStoreIceModel.CART.deliverLocation)
                || mStoreOrderDialogViewModel.mStoreOrderDialogModel.isPickUpOrder);
    }

    /**
     * Collects location, guest phone, SMS and provider wrappers in that order. All of them share
     * one LayoutParams object, with weight 1 on tablets, so the margins set after the list is
     * built still reach every field.
     */
    private void buildAndDisplayVariableContactFields() {
        List<LinearLayout> contactFieldComponents = new ArrayList<>();
        final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());
        LinearLayout.LayoutParams margins;
        if (Utility.isTabletDevice(getActivity())) {
            margins = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        } else {
            margins = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        if (!Utility.isStringNullOrEmpty(mStoreIceViewModel.mStoreIceModel.CART.deliverLocation)) {
            locationWrapper.setLayoutParams(margins);
            contactFieldComponents.add(locationWrapper);
        }

        if (showGuestPhoneField) {
            TextView contactFieldHeader = guestPhoneWrapper.findViewById(R.id.storeorderfield_header);
            contactFieldHeader.setText(IceDescriptions.get("stores", "phoneNumberHeaderLabel"));
            guestPhoneField.setHint(IceDescriptions.get("stores", "phoneNumberHintLabel"));
            guestPhoneError.setText(IceDescriptions.get("stores", "requiredLabel"));
            guestPhoneWrapper.setLayoutParams(margins);
            contactFieldComponents.add(guestPhoneWrapper);
        }

        if (showSMSNotificationField) {
            TextView contactFieldHeader = smsWrapper.findViewById(R.id.storeorderfield_header);
            contactFieldHeader.setText(IceDescriptions.get("stores", "smsHeaderLabel"));
            smsField.setHint(IceDescriptions.get("stores", "smsHintLabel"));
            smsWrapper.setLayoutParams(margins);
            contactFieldComponents.add(smsWrapper);

            if (GlobalSettings.getInstance().useSMSProvider) {
                contactFieldHeader = smsProviderWrapper.findViewById(R.id.storeorderfield_header);
                contactFieldHeader.setText(IceDescriptions.get("stores", "smsProviderHeaderLabel"));
                smsProviderField.setHint(IceDescriptions.get("stores", "smsProviderHintLabel"));
                smsProviderWrapper.setLayoutParams(margins);
                contactFieldComponents.add(smsProviderWrapper);
            }
        }

        margins.setMargins(padding, padding, padding, padding);
        // Tablets pair fields into horizontal rows, e.g. location, phone and SMS give one row of
        // location and phone and one of SMS and the filler. Phones stack each field. Both clear
        // fieldLayout first so a reload does not duplicate fields.
        if (Utility.isTabletDevice(getActivity())) {
            // two fields per row on tablets
            this.fieldLayout.removeAllViews();
            for (int i = 0; i < contactFieldComponents.size(); i = i + 2) {
                LinearLayout fieldLayout = new LinearLayout(getActivity());
                fieldLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                fieldLayout.setOrientation(LinearLayout.HORIZONTAL);
                fieldLayout.addView(contactFieldComponents.get(i));
                if (i + 1 != contactFieldComponents.size()) {
                    fieldLayout.addView(contactFieldComponents.get(i + 1));
                } else {
                    dummyLayout.setLayoutParams(margins);
                    fieldLayout.addView(dummyLayout);
                }
                this.fieldLayout.addView(fieldLayout);
            }
        } else {
            this.fieldLayout.removeAllViews();
            for (int i = 0; i < contactFieldComponents.size(); i++) {
                this.fieldLayout.addView(contactFieldComponents.get(i));
            }
        }
    }

    /**
     * Shows the cart's delivery location text with a fixed location icon; locationIcon and
     * location exist only when the same condition held in loadFragment.
     */
    private void populateDeliveryLocation() {
        if (!Utility.isStringNullOrEmpty(mStoreIceViewModel.mStoreIceModel.CART.deliverLocation)) {
            locationIcon.setImageResource(R.drawable.store_remote_location_poolside);
            location.setText(mStoreIceViewModel.mStoreIceModel.CART.deliverLocation);
        }
    }

    /**
     * In override mode the arrival date starts from GuestUserInfo, or from the trimmed current
     * instant when none is stored.
     */
    private void prePopulateDateAndTime() {
        if (mStoreOrderDialogViewModel.mStoreOrderDialogModel.useAuthentication && mStoreOrderDialogViewModel.mStoreOrderDialogModel.overrideAuthentication) {
            if (GuestUserInfo.getInstance().mAuthArrivalDate == null) {
                selectedArrivalDate = IceCalendarManager.getTrimmedInstance();
            } else {
                selectedArrivalDate = GuestUserInfo.getInstance().mAuthArrivalDate;
            }

            String formattedDateString = IceCalendarManager.printDateWithLocale(selectedArrivalDate);
            arrivalDate.setText(formattedDateString);
        }
    }

    /**
     * Re-creating the adapter picks up the cart's current item list, and the breakdown is
     * recomputed with it.
     */
    private void setOrderItemAdapter() {
        adapter = new StoreOrderItemListAdapter(getActivity(), mStoreIceViewModel.mStoreIceModel.CART.getItems(), true, true, mStoreIceViewModel.mStoreIceModel);
        itemsList.setAdapter(adapter);
        populateBreakdown();
    }

    /**
     * Money values are turned into doubles only to test for zero; display uses toCurrencyString.
     * With hideIfZero a zero row is hidden, otherwise it shows the free label. Example: gratuity
     * 0, tax 1.50 and fee 0 with hideIfZero hide two rows but keep the breakdown.
     */
    private void populateBreakdown() {
        double gratuityDouble = Double.parseDouble(mStoreIceViewModel.mStoreIceModel.CART.getCartGratuity().toExactString());
        double taxDouble = Double.parseDouble(mStoreIceViewModel.mStoreIceModel.CART.getCartTax().toExactString());
        double serviceFeeDouble = Double.parseDouble(mStoreIceViewModel.mStoreIceModel.CART.getCartServiceFee().toExactString());
        boolean gratuityHidden = false;
        boolean taxHidden = false;
        boolean serviceFeeHidden = false;
        boolean isHiddenField = mStoreIceViewModel.mStoreIceModel.STORE_INFO.hideIfZero;

        if (isHiddenField && gratuityDouble == 0) {
            gratuityHidden = true;
            gratuityLayout.setVisibility(View.GONE);
        } else {
            if (!isHiddenField && gratuityDouble == 0) {
                gratuity.setText(IceDescriptions.get("currency", "freeLabel"));
            } else {
                gratuity.setText(mStoreIceViewModel.mStoreIceModel.CART.getCartGratuity().toCurrencyString());
            }
        }

        if (isHiddenField && taxDouble == 0) {
            taxHidden = true;
            taxLayout.setVisibility(View.GONE);
        } else {
            if (!isHiddenField && taxDouble == 0) {
                tax.setText(IceDescriptions.get("currency", "freeLabel"));
            } else {
                tax.setText(mStoreIceViewModel.mStoreIceModel.CART.getCartTax().toCurrencyString());
            }
        }

        if (isHiddenField && serviceFeeDouble == 0) {
            serviceFeeHidden = true;
            serviceFeeLayout.setVisibility(View.GONE);
        } else {
            if (!isHiddenField && serviceFeeDouble == 0) {
                serviceFee.setText(IceDescriptions.get("currency", "freeLabel"));
            } else {
                serviceFee.setText(mStoreIceViewModel.mStoreIceModel.CART.getCartServiceFee().toCurrencyString());
            }
        }

        // The breakdown, extra charges and drop shadow disappear only when all three rows are
        // hidden.
        if (gratuityHidden && taxHidden && serviceFeeHidden) {
            breakdown.setVisibility(View.GONE);
            extraChargesLayout.setVisibility(View.GONE);
            dropShadowLayout.setVisibility(View.GONE);
        }
        Money totalAmount = mStoreIceViewModel.mStoreIceModel.CART.getCartTotal();

        // A positive total is shown as currency; zero or less shows the complimentary label.
        if (totalAmount.value.compareTo(new BigDecimal(0)) > 0) {
            total.setText(totalAmount.toCurrencyString());
        } else {
            total.setText(IceDescriptions.get("currency", "complimentaryItemLabel"));
        }
    }

    /**
     * Adds up getTop along the parent chain until it reaches the scroll view's direct child,
     * subtracting 56 pixels there so the field lands below the top edge. A field at 20 in a row at
     * 300 gives 20 + 300 + (0 - 56) = 264. The view must sit inside storeOrderScrollView.
     */
    private int getRelativeTop(View myView) {
        if (myView.getParent() == storeOrderScrollView)
            return myView.getTop() - 56;
        else
            return myView.getTop() + getRelativeTop((View) myView.getParent());
    }

    private void scrollToRequired() {
        if (scrollablePositions.size() > 0) {
            Collections.sort(scrollablePositions);
            // Posting waits for the current layout pass, then scrolls to the smallest offset,
            // which belongs to the highest failing field.
            storeOrderScrollView.post(() -> storeOrderScrollView.smoothScrollTo(0, scrollablePositions.get(0)));
        }
    }

    /**
     * Checks every rule without stopping at the first failure, so all errors appear at once. Each
     * failure marks its error view and usually records a scroll target. positions is cleared
     * first, so only this run's failures count.
     */
    private boolean valid() {
        boolean valid = true;
        scrollablePositions.clear();

        // Delivery Option
        if (isDeliveryOptionAvailable()) {
            // Index 0 means only the placeholder has been chosen; this failure records no scroll
            // position.
            if (defaultDeliveryOptionIndex == 0) {
                deliveryOptionError.setText(deliveryOptionFieldError);
                deliveryOptionError.setVisibility(View.VISIBLE);
                valid = false;
            } else {
                deliveryOptionError.setVisibility(View.GONE);
            }
        }

        if (!eSignatureField.isChecked()) {
            scrollablePositions.add(0);
            valid = false;
        }

        if (storesDeliveryMethodsEnabled && TextUtils.isEmpty(mStoreOrderDialogViewModel.mStoreOrderDialogModel.selectedDeliveryMethod)) {
            deliveryMethodError.setVisibility(View.VISIBLE);
            scrollablePositions.add(getRelativeTop(deliveryMethodField));
            valid = false;
		}

        if (mStoreOrderDialogViewModel.mStoreOrderDialogModel.useAuthentication) {
            if (nameField.getText() != null && !nameField.getText().toString().isEmpty()) {
                nameError.setVisibility(View.GONE);
            } else {
                scrollablePositions.add(getRelativeTop(nameField));
                nameError.setText(IceDescriptions.get("stores", "requiredLabel"));
                nameError.setVisibility(View.VISIBLE);
                valid = false;
            }
            if (!mStoreOrderDialogViewModel.mStoreOrderDialogModel.overrideAuthentication) {
                // A room number is required only when charging to the room, so pay-at-pickup
                // orders pass without one.
                if (mStoreOrderDialogViewModel.mStoreOrderDialogModel.paymentType == PaymentType.CHARGE_TO_ROOM && (roomField.getText() == null || roomField.getText().toString().isEmpty())) {
                    scrollablePositions.add(getRelativeTop(roomField));
                    roomError.setText(IceDescriptions.get("stores", "requiredLabel"));
                    roomError.setVisibility(View.VISIBLE);
                    valid = false;
                } else {
                    roomError.setVisibility(View.GONE);
                }

                if (mStoreOrderDialogViewModel.mStoreOrderDialogModel.useAccessCodeAuthentication && (accessCodeField.getText() == null || accessCodeField.getText().toString().isEmpty())) {
                    scrollablePositions.add(getRelativeTop(accessCodeField));
                    roomError.setText(IceDescriptions.get("stores", "requiredLabel"));
                    accessCodeError.setVisibility(View.VISIBLE);
                    accessCodeError.setText(IceDescriptions.get("stores", "requiredLabel"));
                    valid = false;
                }
            }
        }

        if (showSMSNotificationField && smsField.getText() != null && !smsField.getText().toString().isEmpty()) {
            // A non-empty SMS number must match one of two forms: a ten-digit number with optional
            // +1, brackets and separators, e.g. (555) 123-4567; or a plus sign, a listed
            // country-code prefix, and 1 to 14 more digits with any separators between them.
            if (!Pattern.matches("^(?:\\+?1[-. ]?)?\\(?([0-9]{3})\\)?[-. ]?([0-9]{3})[-. ]?([0-9]{4})$", smsField.getText()) &&
                    !Pattern.matches("^\\+((?:9[679]|8[035789]|6[789]|5[90]|42|3[578]|2[1-689])|9[0-58]|8[1246]|6[0-6]|5[1-8]|4[013-9]|3[0-469]|2[70]|7|1)(?:\\W*\\d){0,13}\\d$", smsField.getText())) {
                scrollablePositions.add(getRelativeTop(smsField));
                smsError.setText(IceDescriptions.get("stores", "invalidLabel"));
                smsError.setVisibility(View.VISIBLE);
                valid = false;
            } else if (GlobalSettings.getInstance().useSMSProvider && Utility.isStringNullOrEmpty(selectedProvider)) {
                scrollablePositions.add(getRelativeTop(smsField));
                smsProviderError.setText(IceDescriptions.get("stores", "requiredLabel"));
                smsProviderError.setVisibility(View.VISIBLE);
                valid = false;
            }
        }

        if (showGuestPhoneField) {
            // A required but empty phone shows the required label; a non-empty phone failing
            // IceValidator shows the invalid label.
            if (isGuestPhoneRequired && IceValidator.isFieldEmpty(guestPhoneField)) {
                scrollablePositions.add(getRelativeTop(guestPhoneField));
                guestPhoneError.setText(IceDescriptions.get("stores", "requiredLabel"));
                guestPhoneError.setVisibility(View.VISIBLE);
                valid = false;
            } else if (!Utility.isStringNullOrEmpty(guestPhoneField.getText().toString()) && !IceValidator.isPhoneNumberValid(guestPhoneField)) {
                scrollablePositions.add(getRelativeTop(guestPhoneField));
                guestPhoneError.setText(IceDescriptions.get("stores", "invalidLabel"));
                guestPhoneError.setVisibility(View.VISIBLE);
                valid = false;
            }
        }

        // Date and time are re-checked only when one is set and the store is not a spa. With
        // automatic scheduling, a failure dismisses this dialog and shows an alert offering to
        // clear the cart; otherwise the date field becomes the scroll target.
        if (selectedDateTime != null) {
            if (mStoreIceViewModel.STORE_TYPE.equals(StoreType.SPA)) {
                // do nothing
            } else if (!validateOrderDateAndTime(selectedDateTime, true)) {
                if (isScheduleOrdersAutomatically()) {
                    dismissAllowingStateLoss();
                    final IceAlertDialog alertDialog = new IceAlertDialog(context);
                    alertDialog.setMessage(IceDescriptions.get("stores", "menuUnavailableText"));
                    alertDialog.setGrayButton(IceDescriptions.get("stores", "dismissLabel"));
                    alertDialog.setGrayButtonClickListener(view -> alertDialog.dismiss());
                    alertDialog.setRedButton(IceDescriptions.get("stores", "clearOrderLabel"));
                    alertDialog.setRedButtonClickListener(view -> {
                        mStoreIceViewModel.mStoreIceModel.CART.clearCart();
                        alertDialog.dismiss();
                    });
                    alertDialog.show();
                } else {
                    scrollablePositions.add(getRelativeTop(date));
                }
                valid = false;
            }
        }

        // A dining order with zero serves fails and shows the invalid label, without recording a
        // scroll position.
        if (mStoreIceViewModel.STORE_TYPE.equals(StoreType.DINING) && Integer.parseInt(serves.getText().toString()) == NO_SERVES) { // if no serves
            servesError.setText(IceDescriptions.get("stores", "invalidLabel"));
            servesError.setVisibility(View.VISIBLE);
            valid = false;
        }
        return valid;
    }

    /**
     * Disables submit against repeat taps; each observer outcome and the empty-cart path turn it
     * back on.
     */
    private void submitOrder() {
        submit.setEnabled(false);
        if (orderComplete) {
            mStoreIceViewModel.mStoreIceModel.CART.clearCart();
            getActivity().finish();
        } else if (mStoreIceViewModel.mStoreIceModel.CART.getItemCount() > 0) {
            // Dining sends the serves count; every other store type sends 1.
            if (mStoreIceViewModel.STORE_TYPE.equals(StoreType.DINING)) {
                mStoreIceViewModel.mStoreIceModel.CART.numPeopleServed = Integer.parseInt(serves.getText().toString());
            } else {
                mStoreIceViewModel.mStoreIceModel.CART.numPeopleServed = 1;
            }

            String userInfo = "";
            // Authenticated guests outside override mode, except pickup orders paid at pickup, are
            // verified first; the verifyAuthenticationSuccess observer then calls
            // evaluateTime(true). All other orders are submitted at once with the contact fields.
            if (mStoreOrderDialogViewModel.mStoreOrderDialogModel.useAuthentication && !mStoreOrderDialogViewModel.mStoreOrderDialogModel.overrideAuthentication
                    && !(mStoreOrderDialogViewModel.mStoreOrderDialogModel.isPickUpOrder && mStoreOrderDialogViewModel.mStoreOrderDialogModel.paymentType == PaymentType.PAY_AT_PICK_UP)) {
                content.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                // Fields that were not shown send the userInfo default instead of their text.
                mStoreOrderDialogViewModel.mStoreOrderDialogModel.accessCode = accessCodeField != null ? accessCodeField.getText().toString() : userInfo;
                mStoreOrderDialogViewModel.mStoreOrderDialogModel.name = nameField.getText().toString();
                mStoreOrderDialogViewModel.mStoreOrderDialogModel.roomNo = roomField.getText().toString();
                mStoreOrderDialogViewModel.verifyAuthentication();
            } else {
                mStoreOrderDialogViewModel.mStoreOrderDialogModel.smsParam = showSMSNotificationField ? smsField.getText().toString() : userInfo;
                mStoreOrderDialogViewModel.mStoreOrderDialogModel.providerParam = GlobalSettings.getInstance().useSMSProvider ? findProviderByName() : userInfo;
                mStoreOrderDialogViewModel.mStoreOrderDialogModel.guestPhoneParam = showGuestPhoneField ? guestPhoneField.getText().toString() : userInfo;
                if (nameField != null) {
                    mStoreOrderDialogViewModel.mStoreOrderDialogModel.name = nameField.getText().toString();
                }
                mStoreOrderDialogViewModel.submitFinalOrder(getActivity(), true, mStoreIceViewModel);
            }
        } else {
            content.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
            submit.setEnabled(true);
        }
    }

    /**
     * Checks a candidate time and, on success, writes it into the cart's orderDateTime, so
     * validation also commits the time. A null time fails at once.
     */
    private boolean validateOrderDateAndTime(DateTime dateTimeToValidate, boolean showError) {
        if (dateTimeToValidate == null) return false;
        // check if each item has valid start/end times when the store is Dining
        if (mStoreIceViewModel.STORE_TYPE == StoreType.DINING) {
            // For dining, each item needs an availability entry for "DAILY" or the candidate's
            // weekday whose time passes CART.checkMenuTimeValid; the entry loop stops after the
            // first valid one.
            DayOfWeek dayOfWeek = DayOfWeek.fromValue(dateTimeToValidate.getDayOfWeek());
            for (StoreItem item : mStoreIceViewModel.mStoreIceModel.CART.getItems()) {
                boolean timeValid = false;
                boolean itemAvbValid = false;
                for (StoreMenuTime itemAvb : item.itemAvailability) {
                    if (timeValid) {
                        break;
                    }

                    if (itemAvb.period.equals("DAILY") || dayOfWeek.getName().equals(itemAvb.period)) {
                        itemAvbValid = true;
                        timeValid = mStoreIceViewModel.mStoreIceModel.CART.checkMenuTimeValid(dateTimeToValidate, itemAvb);
                    }
                }

                // Upsell items are not checked against their availability.
                if (item.upsell) {
                    // Upsell items skip the failure check below, so their availability never
                    // rejects the order.
                    continue;
                }

                if (!itemAvbValid || !timeValid) {
                    if (showError) {
                        // A weekday with no entry also leaves timeValid false, so both the date
                        // and time errors appear and the time field is disabled.
                        if (!itemAvbValid) {
                            dateError.setText(IceDescriptions.get("stores", "invalidLabel"));
                            dateError.setVisibility(View.VISIBLE);
                            time.setEnabled(false);
                        }
                        if (!timeValid) {
                            timeError.setText(IceDescriptions.get("stores", "invalidLabel"));
                            timeError.setVisibility(View.VISIBLE);
                        }
                    }
                    return false;
                }
            }
        } else if (mStoreIceViewModel.STORE_TYPE != StoreType.SPA) {
            for (StoreItem item : mStoreIceViewModel.mStoreIceModel.CART.getItems()) {
                // Other non-spa stores compare the time of day with each item's start and end,
                // parsed as "h:mm a" and inclusive. For 11:00 AM to 2:00 PM, 2:00 PM passes and
                // 2:01 PM fails.
                LocalTime startTime = IceCalendarManager.getDateTimeFormatICS("h:mm a").parseLocalTime(item.startTime);
                LocalTime endTime = IceCalendarManager.getDateTimeFormatICS("h:mm a").parseLocalTime(item.endTime);
                LocalTime orderDateTime = dateTimeToValidate.toLocalTime();
                // unless time is after or equal to item start time and if time is before or equal to item end time,
                // it is before or after so invalid
                if (orderDateTime.isBefore(startTime) || orderDateTime.isAfter(endTime)) {
                    if (showError) {
                        timeError.setText(IceDescriptions.get("stores", "invalidLabel"));
                        timeError.setVisibility(View.VISIBLE);
                    }
                    return false;
                }
            }
        }
        // check if time is beyond lead time
        if (dateTimeToValidate.isBefore(IceCalendarManager.getTrimmedInstance().plusMinutes(mStoreIceViewModel.mStoreIceModel.CART.leadTime))) {
            if (isScheduleOrdersAutomatically()) {
                return validateOrderDateAndTime(mStoreIceViewModel.mStoreIceModel.CART.updateOrderDateTime(), showError);
            } else {
                timeError.setText(IceDescriptions.get("stores", "invalidLabel"));
                timeError.setVisibility(View.VISIBLE);
                return false;
            }
        } else {
            time.setEnabled(true);
            dateError.setVisibility(View.GONE);
            timeError.setVisibility(View.GONE);
            mStoreIceViewModel.mStoreIceModel.CART.orderDateTime = dateTimeToValidate;
            return true;
        }
    }

    /**
     * Called after authentication succeeds; expects selectedDateTime to be set. A time earlier
     * than now plus the lead time is moved to the next five-minute mark before the request is
     * finalized.
     */
    private void evaluateTime(final boolean isFromRequest) {
        DateTime now = IceCalendarManager.getTrimmedInstance().plusMinutes(mStoreIceViewModel.mStoreIceModel.CART.leadTime);
        if (selectedDateTime.isBefore(now)) {
            // Without a remote location the time is moved silently; with one, an alert tells the
            // guest, and moving the time and submitting wait for the confirm button.
            if (Utility.isStringNullOrEmpty(mStoreIceViewModel.mStoreIceModel.CART.deliverLocation)) {
                int minute = now.getMinuteOfHour();
                // Rounds the gap to the next 5-minute step past the lead-time instant, always
                // adding 1 to 5 minutes. With minute 12 the result is (10 + 5) - 12 = 3; with
                // minute 15 it is (15 + 5) - 15 = 5, so an exact multiple still moves a full step.
                // The added minutes are measured from "now" and added to it, so the result lands
                // on the next 5-minute mark after the lead-time instant.
                int aux = (((minute / 5) * 5) + 5) - minute;
                selectedDateTime = now.plusMinutes(aux);
                ActivityAccess.getInstance().onDeliveryTimeSelected(selectedDateTime);
                mStoreIceViewModel.mStoreIceModel.CART.orderDateTime = selectedDateTime;
                finalizeRequest(isFromRequest);
            } else {
                final IceAlertDialog alertDialog = new IceAlertDialog(getActivity());
                alertDialog.setMessage(IceDescriptions.get("request", "timeUpdatedText"));
                alertDialog.setGrayButton(IceDescriptions.get("request", "confirmLabel"));
                alertDialog.setGrayButtonClickListener(view -> {
                    alertDialog.dismiss();
                    int minute = now.getMinuteOfHour();
                    int aux = (((minute / 5) * 5) + 5) - minute;
                    selectedDateTime = now.plusMinutes(aux);
                    ActivityAccess.getInstance().onDeliveryTimeSelected(selectedDateTime);
                    mStoreIceViewModel.mStoreIceModel.CART.orderDateTime = selectedDateTime;
                    finalizeRequest(isFromRequest);
                });
                alertDialog.show();
            }
        } else {
            finalizeRequest(isFromRequest);
        }
    }

    /**
     * Copies the contact fields and name into the model and submits the final order; with
     * isFromRequest false nothing happens. nameField must be bound by then.
     */
    private void finalizeRequest(final boolean isFromRequest) {
        if (isFromRequest) {
            mStoreOrderDialogViewModel.mStoreOrderDialogModel.smsParam = showSMSNotificationField ? smsField.getText().toString() : "";
            mStoreOrderDialogViewModel.mStoreOrderDialogModel.providerParam = GlobalSettings.getInstance().useSMSProvider ? findProviderByName() : "";
            mStoreOrderDialogViewModel.mStoreOrderDialogModel.guestPhoneParam = showGuestPhoneField ? guestPhoneField.getText().toString() : "";
            mStoreOrderDialogViewModel.mStoreOrderDialogModel.name = nameField.getText().toString();

            mStoreOrderDialogViewModel.submitFinalOrder(getActivity(), false, mStoreIceViewModel);
        }
    }

    /**
     * Narrows the time picker to the overlap of all items' windows by keeping the latest start and
     * earliest end. Items open 9:00 AM to 3:00 PM and 11:00 AM to 10:00 PM give 11:00 AM to 3:00
     * PM. Times are compared by placing them on the selected date.
     */
    private void setTimePickerTimeRestrictions(TimePicker timePicker) {
        DayOfWeek dayOfWeek = DayOfWeek.fromValue(selectedDateTime.getDayOfWeek());
        LocalTime earliestStartTime = null;
        LocalTime latestEndTime = null;

        for (StoreItem item : mStoreIceViewModel.mStoreIceModel.CART.getItems()) {
            // Spa stores leave both bounds null, which sends them to the fallback below.
            if (mStoreIceViewModel.STORE_TYPE == StoreType.SPA) { // break since no time restrictions
                break;
            }

            if (mStoreIceViewModel.STORE_TYPE == StoreType.DINING) {
                // For dining, only availability entries for "DAILY" or the selected weekday count,
                // and several entries of one item also narrow the window.
                for (StoreMenuTime itemAvb : item.itemAvailability) {
                    if (!itemAvb.period.equals("DAILY") && !dayOfWeek.getName().equals(itemAvb.period)) {
                        continue; // skip menu times which aren't valid on this day
                    } // else, if restriction day passes, do restriction validation with store hours

                    LocalTime startTime = IceCalendarManager.getDateTimeFormatICS("h:mm a").parseLocalTime(itemAvb.startTime);
                    LocalTime endTime = IceCalendarManager.getDateTimeFormatICS("h:mm a").parseLocalTime(itemAvb.endTime);

                    if (earliestStartTime == null || selectedDateTime.withTime(startTime).isAfter(selectedDateTime.withTime(earliestStartTime))) {
                        earliestStartTime = startTime;
                    }

                    if (latestEndTime == null || selectedDateTime.withTime(endTime).isBefore(selectedDateTime.withTime(latestEndTime))) {
                        latestEndTime = endTime;
                    }
                }
            } else {
                LocalTime startTime = IceCalendarManager.getDateTimeFormatICS("h:mm a").parseLocalTime(item.startTime);
                LocalTime endTime = IceCalendarManager.getDateTimeFormatICS("h:mm a").parseLocalTime(item.endTime);
                if (earliestStartTime == null || selectedDateTime.withTime(startTime).isAfter(selectedDateTime.withTime(earliestStartTime))) {
                    earliestStartTime = startTime;
                }

                if (latestEndTime == null || selectedDateTime.withTime(endTime).isBefore(selectedDateTime.withTime(latestEndTime))) {
                    latestEndTime = endTime;
                }
            }
        }

        if (earliestStartTime != null && latestEndTime != null) {
            timePicker.restrictedStartTime = selectedDateTime.withTime(earliestStartTime);
            timePicker.restrictedEndTime = selectedDateTime.withTime(latestEndTime);
            timePicker.leadTime = mStoreIceViewModel.mStoreIceModel.CART.leadTime;
            timePicker.setTimeRestrictions();
        } else {
            // With no item window, a selection on today is limited from now to 23:59; a later day
            // gets no restriction.
            DateTime now = IceCalendarManager.getTrimmedInstance();
            if (selectedDateTime.getYear() == now.getYear() && selectedDateTime.getDayOfYear() == now.getDayOfYear()) {
                timePicker.restrictedStartTime = now;
                timePicker.restrictedEndTime = now.withTime(23, 59, 0, 0);
                timePicker.leadTime = mStoreIceViewModel.mStoreIceModel.CART.leadTime;
                timePicker.setTimeRestrictions();
            }
        }
    }

    /**
     * Maps the chosen provider name to its id. An unmatched or missing name falls back to the
     * first provider, and with no providers the result is an empty string.
     */
    private String findProviderByName() {
        if (mStoreOrderDialogViewModel.providers != null && mStoreOrderDialogViewModel.providers.size() > 0) {
            for (SMSProvider provider : mStoreOrderDialogViewModel.providers) {
                if (provider.name.equals(selectedProvider)) {
                    return provider.id;
                }
            }
            return mStoreOrderDialogViewModel.providers.get(0).id;
        }
        return "";
    }

    /**
     * One watcher serves both name and room. It gets no source view, so focus decides which field
     * changed; text set while neither field has focus updates neither error nor model.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (nameField != null && nameField.hasFocus()) {
                manageErrorVisibility(nameError, s.toString());
                mStoreOrderDialogViewModel.mStoreOrderDialogModel.name = nameField.getText().toString();
            } else if (roomField != null && roomField.hasFocus()) {
                manageErrorVisibility(roomError, s.toString());
                mStoreOrderDialogViewModel.mStoreOrderDialogModel.roomNo = roomField.getText().toString();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Rebinds the name views to the pickup username field with full-name labels and hides the
     * credentials block. Old watchers are removed before adding, so repeated payment switches do
     * not stack them.
     */
    private void updatePayAtPickUpLayout() {
        view.findViewById(R.id.storeorderdialog_usernamebg).setBackground(mTheme.fieldBgSelector(context));
        nameHeader = view.findViewById(R.id.storeorderdialog_usernameheader);
        nameField = view.findViewById(R.id.storeorderdialog_username);
        nameError = view.findViewById(R.id.storeorderdialog_usernameerror);
        nameField.setHintTextColor(mTheme.textHintSelector(context));
        nameError.setText(IceDescriptions.get("stores", "requiredLabel"));
        nameError.setVisibility(nameField.getText().toString().isEmpty() ? View.VISIBLE : View.GONE);
        nameField.removeAllTextChangedListeners();
        nameField.addTextChangedListener(textWatcher);
        nameHeader.setText(IceDescriptions.get("request", "guestFullNameHeaderLabel"));
        nameField.setHint(IceDescriptions.get("request", "guestFullNameHintLabel"));
        credentials.setVisibility(View.GONE);
        pickUpOrderWrapper.setVisibility(View.VISIBLE);
        pickUpOrderWrapper.findViewById(R.id.storeorderdialog_usernamewrapper).setVisibility(View.VISIBLE);
        updatePhoneNumberLayout();
    }

    /**
     * Hides the pickup name field and, with authentication, rebinds name and room to the
     * credential views with last-name and room labels, refreshing their required errors.
     */
    private void updateChargeToRoomLayout() {
        pickUpOrderWrapper.findViewById(R.id.storeorderdialog_usernamewrapper).setVisibility(View.GONE);
        if (mStoreOrderDialogViewModel.mStoreOrderDialogModel.useAuthentication) {
            credentials.setVisibility(View.VISIBLE);
            view.findViewById(R.id.storeorderdialog_namebg).setBackground(mTheme.fieldBgSelector(context));
            nameHeader = view.findViewById(R.id.storeorderdialog_nameheader);
            nameHeader.setText(IceDescriptions.get("request", "guestLastNameHeaderLabel"));
            nameField = view.findViewById(R.id.storeorderdialog_name);
            nameField.setHintTextColor(mTheme.textHintSelector(context));
            nameField.setHint(IceDescriptions.get("request", "guestLastNameHintLabel"));
            nameField.removeAllTextChangedListeners();
            nameField.addTextChangedListener(textWatcher);
            nameError = view.findViewById(R.id.storeorderdialog_nameerror);
            nameError.setText(IceDescriptions.get("stores", "requiredLabel"));
            nameError.setVisibility(nameField.getText().toString().isEmpty() ? View.VISIBLE : View.GONE);
            view.findViewById(R.id.storeorderdialog_roombg).setBackground(mTheme.fieldBgSelector(context));
            roomHeader = view.findViewById(R.id.storeorderdialog_roomheader);
            roomHeader.setText(IceDescriptions.get("request", "guestRoomNumberHeaderLabel"));
            roomField = view.findViewById(R.id.storeorderdialog_room);
            roomField.setHintTextColor(mTheme.textHintSelector(context));
            roomField.setHint(IceDescriptions.get("request", "guestRoomNumberHintLabel"));
            roomField.addTextChangedListener(textWatcher);
            roomError = view.findViewById(R.id.storeorderdialog_roomerror);
            roomError.setText(IceDescriptions.get("stores", "requiredLabel"));
            roomError.setVisibility(roomField.getText().toString().isEmpty() ? View.VISIBLE : View.GONE);
        }
        updatePhoneNumberLayout();
    }

    /**
     * Empty text shows the required label; any text hides the error.
     */
    private void manageErrorVisibility(TextView error, String s) {
        if (TextUtils.isEmpty(s)) {
            error.setText(IceDescriptions.get("stores", "requiredLabel"));
            error.setVisibility(View.VISIBLE);
        } else {
            error.setVisibility(View.GONE);
        }
    }

    /**
     * Recomputes contact flags from the payment type. SMS shows only when charging to the room.
     * The guest phone is shown and required by the store flags or by a pickup order paid at
     * pickup, so a pickup charged to the room no longer forces the phone.
     */
    private void updatePhoneNumberLayout() {
        showSMSNotificationField = GlobalSettings.getInstance().useSMSNotification && mStoreOrderDialogViewModel.mStoreOrderDialogModel.paymentType == PaymentType.CHARGE_TO_ROOM;
        showGuestPhoneField = mStoreIceViewModel.mStoreIceModel.STORE_INFO.isGuestPhoneActive ||
                (mStoreOrderDialogViewModel.mStoreOrderDialogModel.isPickUpOrder && mStoreOrderDialogViewModel.mStoreOrderDialogModel.paymentType == PaymentType.PAY_AT_PICK_UP);
        isGuestPhoneRequired = mStoreIceViewModel.mStoreIceModel.STORE_INFO.isGuestPhoneRequired ||
                (mStoreOrderDialogViewModel.mStoreOrderDialogModel.isPickUpOrder && mStoreOrderDialogViewModel.mStoreOrderDialogModel.paymentType == PaymentType.PAY_AT_PICK_UP);
        // Wrappers are null when loadFragment never inflated them, so only the existing ones are
        // toggled.
        if (smsWrapper != null) {
            if (showSMSNotificationField) {
                smsWrapper.setVisibility(View.VISIBLE);
            } else {
                smsWrapper.setVisibility(View.GONE);
            }
        }
        if (guestPhoneWrapper != null) {
            if (showGuestPhoneField) {
                guestPhoneWrapper.setVisibility(View.VISIBLE);
            } else {
                guestPhoneWrapper.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Registers LiveData observers owned by this fragment; they carry submission results back into
     * the form and are where submit is re-enabled.
     */
    private void viewModelObserver() {
        Observer<Boolean> orderCompleteObserver = new Observer<Boolean>() {
            @Override
            public void onChanged(final Boolean result) {
                if (result != null) {
                    orderComplete = result;
                }
            }
        };
        mStoreOrderDialogViewModel.getOrderComplete().observe(this, orderCompleteObserver);

        mStoreOrderDialogViewModel.loadDataSuccess.observe(this, isSuccess -> {
            if (isSuccess && mStoreOrderDialogViewModel.providers != null) {
                smsProviderField.setEnabled(true);
            }
        });

        // On success the order is reported and the time checked before final submission. On
        // failure the access-code and name checks each show an invalid label, and the form returns
        // from the progress view.
        mStoreOrderDialogViewModel.verifyAuthenticationSuccess.observe(this, isSuccess -> {
            if (isSuccess) {
                ActivityAccess.getInstance().onOrderSubmitted(mStoreIceViewModel.mStoreIceModel.CART);
                evaluateTime(true);
            } else {
                if (mStoreOrderDialogViewModel.mStoreOrderDialogModel.useAccessCodeAuthentication) {
                    if (mStoreOrderDialogViewModel.accessCodeResult) {
                        accessCodeError.setVisibility(View.GONE);
                    } else {
                        accessCodeError.setText(IceDescriptions.get("request", "validationInvalidLabel"));
                        accessCodeError.setVisibility(View.VISIBLE);
                    }
                }

                if (GlobalSettings.getInstance().useNameAuthentication) {
                    if (mStoreOrderDialogViewModel.accessNameResult) {
                        nameError.setVisibility(View.GONE);
                        roomError.setVisibility(View.GONE);
                    } else {
                        nameError.setText(IceDescriptions.get("request", "validationInvalidLabel"));
                        nameError.setVisibility(View.VISIBLE);
                        roomError.setText(IceDescriptions.get("request", "validationInvalidLabel"));
                        roomError.setVisibility(View.VISIBLE);
                    }
                }

                progress.setVisibility(View.GONE);
                content.setVisibility(View.VISIBLE);
                ActivityAccess.getInstance().onOrderError(mStoreIceViewModel.mStoreIceModel.CART);
            }
            submit.setEnabled(true);
        });

        // Success switches to the confirmation view with a done label and saves the guest's name,
        // room or arrival date in GuestUserInfo for prefilling. Failure restores the form and
        // opens a modal whose OK finishes the activity.
        mStoreOrderDialogViewModel.submitFinalSuccess.observe(this, isSuccess -> {
            if (isSuccess) {
                submit.setText(IceDescriptions.get("stores", "doneLabel"));
                progress.setVisibility(View.GONE);
                innerContent.setVisibility(View.GONE);
                confirmation.setVisibility(View.VISIBLE);
                content.setVisibility(View.VISIBLE);
                if (mStoreOrderDialogViewModel.mStoreOrderDialogModel.useAuthentication) {
                    if (mStoreOrderDialogViewModel.mStoreOrderDialogModel.overrideAuthentication) {
                        GuestUserInfo.getInstance().mAuthFullName = nameField.getText().toString();
                        if (!mStoreOrderDialogViewModel.finalReq) {
                            GuestUserInfo.getInstance().mAuthArrivalDate = selectedArrivalDate;
                        }
                    } else {
                        GuestUserInfo.getInstance().mAuthLastName = nameField.getText().toString();
                        GuestUserInfo.getInstance().mAuthRoomNumber = roomField.getText().toString();
                    }
                }
                // The delivery location and an expiry four hours ahead are cached; itemSelected
                // reuses the location for poolside delivery until that expiry passes.
                IceCache.put(context, "deliveryLocation", mStoreIceViewModel.mStoreIceModel.CART.deliverLocation);
                final DateTime expireTime = IceCalendarManager.getTrimmedInstance().plusHours(4);
                IceLogger.d(TAG, "Writing expireTime :" + expireTime);
                // Stored with toString so DateTime.parse in itemSelected can read it back.
                IceCache.put(context, "deliveryExpiration", expireTime.toString());

                if (!mStoreOrderDialogViewModel.finalReq) {
                    ActivityAccess.getInstance().onOrderSubmitted(mStoreIceViewModel.mStoreIceModel.CART);
                }
            } else {
                progress.setVisibility(View.GONE);
                innerContent.setVisibility(View.VISIBLE);
                confirmation.setVisibility(View.GONE);
                if (!mStoreOrderDialogViewModel.finalReq) {
                    content.setVisibility(View.VISIBLE);
                    ActivityAccess.getInstance().onOrderSubmitted(mStoreIceViewModel.mStoreIceModel.CART);
                } else {
                    if (orderComplete) {
                        content.setVisibility(View.GONE);
                    } else {
                        content.setVisibility(View.VISIBLE);
                    }
                }
                showMobileKeyParamsError();
            }
            submit.setEnabled(true);
        });
    }

    private void setInRoomOption() {
        // Removes the delivery location from the order for in-room delivery
        mStoreIceViewModel.mStoreIceModel.CART.deliverLocation = null;
    }

    private void setPickUpOrderOption() {
        // Removes the delivery location from the order for pickup
        mStoreIceViewModel.mStoreIceModel.CART.deliverLocation = null;
    }

    /**
     * The option picker is offered whenever delivery info exists, even if its option list is
     * empty.
     */
    private boolean isDeliveryOptionAvailable() {
        return mStoreIceViewModel.mStoreIceModel.STORE_DELIVERY_INFO != null;
    }

    /**
     * Labels come from the same description keys the payment picker lists, which lets the picker
     * match a label back to its type.
     */
    public enum PaymentType {
        CHARGE_TO_ROOM, PAY_AT_PICK_UP;

        public String getIceDescription() {
            if (this == CHARGE_TO_ROOM) {
                return IceDescriptions.get("stores", "ChargeToRoom");
            } else {
                return IceDescriptions.get("stores", "payOnPickUp");
            }
        }
    }

    // applies the selected delivery option to the cart and reloads the form
    private void itemSelected(String deliveryOption) {
        // The literal text "null" clears the location and resets the index. The placeholder
        // restores all fields and puts the first option's id in the cart. Any other label is
        // looked up in the label list, and it must be there, because its position indexes the id
        // list.
        if (deliveryOption.equals("null")) {
            mStoreIceViewModel.mStoreIceModel.CART.deliverLocation = null;
            defaultDeliveryOptionIndex = 0;
            IceLogger.e(TAG, "Invalid delivery option config or selected");
        } else if (deliveryOption.equals(defaultSelectedDeliveryOptionLabel)) {
            defaultDeliveryOptionIndex = 0;
            // should show all form detail when default delivery option is selected
            mStoreIceViewModel.mStoreIceModel.CART.deliveryOption = mStoreIceViewModel.mStoreIceModel.STORE_DELIVERY_INFO.deliverySelection.options.get(defaultDeliveryOptionIndex).id;
            if (mStoreOrderDialogViewModel.mStoreOrderDialogModel.useAuthentication) {
                credentials.setVisibility(View.VISIBLE);
            }
            dateWrapper.setVisibility(View.VISIBLE);
            timeWrapper.setVisibility(View.VISIBLE);
            mStoreIceViewModel.mStoreIceModel.CART.deliverLocation = null;
        } else {
            int index = deliverySelectionLabelOptions.indexOf(deliveryOption);
            final String id = deliverySelectionOptionsID.get(index);
            if (id.equals("inroom")) {
                defaultDeliveryOptionIndex = 1;
                mStoreIceViewModel.mStoreIceModel.CART.deliveryOption = id;
                if (mStoreOrderDialogViewModel.mStoreOrderDialogModel.useAuthentication) {
                    credentials.setVisibility(View.VISIBLE);
                }
                dateWrapper.setVisibility(View.VISIBLE);
                timeWrapper.setVisibility(View.VISIBLE);
                setInRoomOption();
            } else if (id.equals("poolside")) {
                defaultDeliveryOptionIndex = 2;
                mStoreIceViewModel.mStoreIceModel.CART.deliveryOption = id;
                // A remembered location is offered only when one is cached and its stored expiry
                // is still in the future; otherwise the full location chooser opens.
                if (!Utility.isStringNullOrEmpty(IceCache.get(context, "deliveryLocation", "")) &&
                        DateTime.parse(IceCache.get(context, "deliveryExpiration", "")).isAfterNow()) {
                    StoreRemoteDeliveryLocationRememberedDialogFragment dialogFragment = new StoreRemoteDeliveryLocationRememberedDialogFragment(StoreOrderDialogFragment.this);
                    Bundle args = new Bundle();
                    args.putBoolean(ARG_IS_DELIVERY_OPT_LOCATION, true);
                    dialogFragment.setArguments(args);
                    dialogFragment.show(((FragmentActivity) context).getSupportFragmentManager(), dialogFragment.getTag());
                } else {
                    StoreRemoteDeliveryLocationDialogFragment remoteDeliveryLocationDialogFragment = new StoreRemoteDeliveryLocationDialogFragment(StoreOrderDialogFragment.this);
                    Bundle args = new Bundle();
                    args.putBoolean(ARG_IS_DELIVERY_OPT_LOCATION, true);
                    remoteDeliveryLocationDialogFragment.setArguments(args);
                    remoteDeliveryLocationDialogFragment.show(((FragmentActivity) context).getSupportFragmentManager(), remoteDeliveryLocationDialogFragment.getTag());
                }
            } else if (id.equals("pickup")) {
                defaultDeliveryOptionIndex = 3;
                mStoreIceViewModel.mStoreIceModel.CART.deliveryOption = id;
                setPickUpOrderOption();
            }
        }
        // Reloading rebuilds the form from the new cart option; the label is stored and shown
        // afterwards because loadFragment writes the previous label into the field.
        reloadFragment();
        defaultDeliveryOptionLabel = deliveryOption;
        deliveryOptionField.setText(deliveryOption);
        deliveryOptionError.setVisibility(View.GONE);
    }

    @Override
    public void locationScreenDismissed() {
        // Reloads so the form shows the location chosen in the dialog.
        reloadFragment();
    }

    @Override
    public void locationScreenForcedDismissed() {
        // Falls back to the placeholder label at index 0, which restores the default form.
        itemSelected(deliverySelectionLabelOptions.get(0));
    }

    /**
     * Order matters: initialAttr recomputes flags from the cart's option and resets the payment
     * type, loadFragment rebinds views for those flags, and setIceDescriptions labels the newly
     * bound views.
     */
    public void reloadFragment() {
        initialAttr();
        loadFragment();
        setIceDescriptions();
    }

    /**
     * Shows an order-failed modal as a child dialog; its OK button dismisses it and finishes the
     * activity.
     */
    private void showMobileKeyParamsError() {
        String okLabel = IceDescriptions.get(requireContext(), "global", "okLabel");
        String message = IceDescriptions.get(requireContext(), "stores", "errorOrderFailed");
        IceModalDialog iceModalDialog = new IceModalDialog();
        iceModalDialog.setMessage(message);
        iceModalDialog.setRedButton(okLabel);
        iceModalDialog.setRedButtonClickListener(view -> {
            iceModalDialog.dismiss();
            getActivity().finish();
        });
        iceModalDialog.show(getChildFragmentManager(), "IceModalDialog");
    }
}
