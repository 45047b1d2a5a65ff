/*
 * Presents one store item in a dialog where the guest sets quantity, special instructions and
 * option-set modifiers; spa stores add a date, time, therapist gender, upgrade and, when
 * integrated, a reservation name and email. onCreate takes the item from the arguments.
 * loadFragment binds the views and starts a background request for the item's option sets if it
 * has none; that task's onPostExecute builds the option, gender and upgrade rows through
 * loadDynamicViews and only then enables Add. The pickers write into storeItem, selectedDateTime
 * and selectedOption, and the Add handler copies them onto the item once valid() passes.
 * Integrated spa items are first checked against the ICS availability service; other items go
 * straight to the cart or, in edit mode, to the update listener.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.tornelia.android.widget.ActiveLinearLayout;
import com.tornelia.android.widget.DatePicker;
import com.tornelia.android.widget.IceScrollView;
import com.tornelia.android.widget.OptionsPicker;
import com.tornelia.android.widget.PopupWindowPlus;
import com.tornelia.android.widget.TimePicker;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.adapters.OptionsListAdapter;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.domain.OptionSet;
import com.tornelia.icedroidplus.core.domain.OptionSetModifier;
import com.tornelia.icedroidplus.core.domain.StoreItem;
import com.tornelia.icedroidplus.core.domain.StoreItemAvailability;
import com.tornelia.icedroidplus.core.domain.StoreItemUpgrade;
import com.tornelia.icedroidplus.core.enums.StoreType;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.global.utility.IceHtmlRenderer;
import com.tornelia.icedroidplus.core.global.utility.IceImageManager;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.IceNumberManager;
import com.tornelia.icedroidplus.core.global.utility.IceValidator;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.ActivityAccess;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.IceTimeoutManager;
import com.tornelia.icedroidplus.core.utility.listeners.SimpleTextWatcher;
import com.tornelia.icedroidplus.core.viewmodels.StoreIceViewModel;
import com.squareup.picasso.Callback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormatter;

/**
 * Used to represent an item selection that the user has selected, requiring displaying of option set, quantity, etc.
 * <p/>
 */
public class StoreItemDetailDialogFragment extends BaseIceDialogFragment {

    /**
     * Log tag passed to IceLogger by the layout and date-time validation code below.
     */
    public static final String TAG = "StoreItemDetailDialogFragment";

    // region views
    private View content;
    /**
     * Shows the base price, or the complimentary label when the price is not above zero. The
     * upgrade picker replaces it with the chosen upgrade's price, or restores the base price when
     * "none" is picked.
     */
    private TextView price;
    /**
     * reservationName and reservationEmail are only looked up in loadFragment for integrated spa
     * stores, so they stay null for every other store. The Add path and valid() read them only
     * under that same condition.
     */
    private EditText specialInstructions, reservationName, reservationEmail;
    /**
     * The date and time TextViews hold the displayed selection, and valid() treats empty text in
     * either one as "not selected". The matching error TextViews are shown by valid() and
     * validDateTime and hidden when a picker opens or closes.
     */
    private TextView specialInstructionsHeader,
            reservationNameHeader,
            reservationEmailHeader,
            reservationNameError,
            reservationEmailError,
            time,
            date,
            dateHeader,
            timeHeader,
            dateError,
            timeError,
            quantityHeader,
            quantity,
            calories,
            fat,
            carbs,
            errorLabel;
    /**
     * errorLayout is made visible only when the availability request returns no usable result.
     */
    private LinearLayout nutritionInfo,errorLayout;
    /**
     * Kept as a field because the plus handler, created before this view is looked up, re-enables
     * it when the quantity climbs from 1 to 2.
     */
    private ActiveLinearLayout minusQuantity;
    private ProgressBar progress;
    private Button add;
    /**
     * Each picker click builds a new popup and stores it here, so the lambdas created in that
     * click can dismiss it. A later click replaces the reference.
     */
    private PopupWindowPlus timePickerPw, datePickerPw, optionsPw;
    // endregion

    private StoreIceViewModel mStoreIceViewModel;

    /**
     * In edit mode this is the parcelable from the arguments and is changed in place. Otherwise
     * onCreate swaps in storeItem.clone(), so the form edits that result and not the argument
     * object.
     */
    private StoreItem storeItem;
    /**
     * Null until calculateFirstAvailableDateTime (spa only), the date picker, the time picker or
     * the alternate-times dialog sets it. The Add handler copies it to storeItem.itemDateTime, and
     * it is printed into the availability request.
     */
    private DateTime selectedDateTime;
    /**
     * Gender code "M", "F" or "N". addGenderField seeds it from the item and the gender picker
     * updates it. It stays null when no gender row is built, and the availability request then
     * sends "N".
     */
    private String selectedOption;

    /**
     * Read from the "edit" argument. When true, Add notifies onStoreItemUpdatedListener instead of
     * adding a new cart entry.
     */
    private boolean editMode;
    /**
     * Read from the "upsell" argument. It is passed to CART.addItem, and it gates the up-sell
     * listener on the non-integrated path.
     */
    private boolean isUpSell;

    /**
     * Shown only in the phone header; tablets show a close button in that area.
     */
    private String title;

    /**
     * Saved in onCreateView so addUpgradeField, addGenderField and the date and time listeners can
     * inflate their layouts.
     */
    private LayoutInflater inflater;

    /**
     * Both listeners are optional and set by the caller; each call site checks for null first.
     */
    private OnStoreItemUpdatedListener onStoreItemUpdatedListener;
    private OnUpSellItemAddedListener onUpSellItemAddedListener;

    /**
     * Prints selectedDateTime for the SelectDateTime field of the availability request, with the
     * zone forced to UTC.
     */
    final DateTimeFormatter format = IceCalendarManager.getDateTimeFormatICS("E MMM d H:mm:ss yyyy z").withZoneUTC();

    /**
     * Vertical offsets of invalid fields, filled by valid() through getRelativeTop and cleared at
     * the start of each run. scrollToRequired scrolls to the smallest one.
     */
    private ArrayList<Integer> scrollablePositions = new ArrayList<>();

    // region lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The ViewModel is scoped to the activity, so it holds the same store type and store model
        // that the activity's other fragments see.
        super.onCreate(savedInstanceState);
        mStoreIceViewModel = new ViewModelProvider(getActivity()).get(StoreIceViewModel.class);
        if (getArguments() != null) {
            // Arguments carry the edit flag, the item parcelable, the header title and the up-sell
            // flag. Without arguments none of these fields are set.
            editMode = getArguments().getBoolean("edit");
            storeItem = getArguments().getParcelable("item");
            title = getArguments().getString("title");
            isUpSell = getArguments().getBoolean("upsell");
            if (!editMode) {
                // A new selection gets its own clone, so quantity, notes and options chosen here
                // are written only to that clone.
                storeItem = storeItem.clone();
            }
            // Only on the first creation. After recreation from saved state the selection was
            // already reported, so onItemSelected is not called again.
            if (savedInstanceState == null) {
                ActivityAccess.getInstance().onItemSelected(storeItem);
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // onItemClosed runs on every dismissal, whether the dialog closes after Add, from the
        // close button, or otherwise.
        super.onDismiss(dialog);
        ActivityAccess.getInstance().onItemClosed(storeItem);
    }
    // endregion

    // region ICS setup
    @Override
    protected void setIceDescriptions() {
        // Reads views that loadFragment assigns, so it needs loadFragment to have run first or
        // these fields are still null.
        add.setText(IceDescriptions.get("stores", "addItemLabel"));
        quantityHeader.setText(IceDescriptions.get("stores", "quantityLabel"));
        specialInstructionsHeader.setText(IceDescriptions.get("stores", "specialInstructionsLabel"));
        // Each nutrition line is HTML with the localized label in bold followed by " - " and the
        // value; a calories value of 250 becomes the bold label then " - 250". Items that are not
        // nutritional hide the whole block instead.
        if (storeItem.nutritional) {
            calories.setText(IceHtmlRenderer.fromHtml("<b>" + IceDescriptions.get("stores", "caloriesLabel") + "</b> - " + storeItem.calories));
            fat.setText(IceHtmlRenderer.fromHtml("<b>" + IceDescriptions.get("stores", "fatLabel") + "</b> - " + storeItem.fat));
            carbs.setText(IceHtmlRenderer.fromHtml("<b>" + IceDescriptions.get("stores", "carbsLabel") + "</b> - " + storeItem.carbs));
        } else {
            nutritionInfo.setVisibility(View.GONE);
        }
        dateHeader.setText(IceDescriptions.get("stores", "dateHeaderLabel"));
        timeHeader.setText(IceDescriptions.get("stores", "timeHeaderLabel"));

        // The reservation headers exist only for integrated spa stores, the same condition under
        // which loadFragment looks them up.
        if (StoreType.SPA.equals(mStoreIceViewModel.STORE_TYPE)) {
            //account for integrated store
            if (mStoreIceViewModel.mStoreIceModel.STORE_INFO != null && mStoreIceViewModel.mStoreIceModel.STORE_INFO.integrated) {
                reservationNameHeader.setText(IceDescriptions.get("stores", "reservationNameHeaderLabel"));
                reservationEmailHeader.setText(IceDescriptions.get("stores", "reservationEmailHeaderLabel"));
            }
        }
        errorLabel.setText(IceDescriptions.get("request", "errorText"));
    }
    // endregion

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for the inflation done later by the field builders and the picker listeners.
        this.inflater = inflater;
        // The base class inflates the layout and stores it in the inherited view field that is
        // read below.
        super.onCreateView(inflater, R.layout.store_item_detail_dialog_fragment_layout);
        ViewGroup.LayoutParams layoutParams = view.getWrappedView().getLayoutParams();
        // On tablets the size comes from integer resources in dp, converted to pixels; 600 dp at a
        // density of 2.0 gives 1200 px. On phones the screen's pixel size is used, and converting
        // with COMPLEX_UNIT_PX leaves those numbers unchanged, so the dialog fills the display.
        if (Utility.isTabletDevice(getActivity())) {
            int width = getResources().getInteger(R.integer.form_dialog_width);
            int height = getResources().getInteger(R.integer.form_dialog_height);
            layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, getResources().getDisplayMetrics());
            layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, getResources().getDisplayMetrics());
        } else {
            int width = getResources().getDisplayMetrics().widthPixels;
            int height = getResources().getDisplayMetrics().heightPixels;
            layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, width, getResources().getDisplayMetrics());
            layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, height, getResources().getDisplayMetrics());
        }
        view.getWrappedView().setLayoutParams(layoutParams);
        // Touches outside the dialog do not close it, so a stray tap cannot discard the form.
        getDialog().setCanceledOnTouchOutside(false);
        return this.view;
    }

    /**
     * Binds every static view, wires the Add, quantity, date and time controls, shows the spa-only
     * sections, loads the image, and finally starts the option-set task. That task's onPostExecute
     * builds the dynamic rows and turns Add on.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void loadFragment() {
        // region load views
        view.findViewById(R.id.storeitemdetaildialog_header).setBackground(mTheme.colorHeaderBgGradient(context));
        view.findViewById(R.id.storeitemdetaildialog_imagegradient).setBackground(mTheme.blackTransGradient(context));
        final ImageView img = view.findViewById(R.id.storeitemdetaildialog_image);
        final RelativeLayout imgContainer = view.findViewById(R.id.storeitemdetaildialog_imagecontainer);
        errorLayout = (LinearLayout) view.findViewById(R.id.storeitemdetaildialog_error);
        errorLabel = (TextView) view.findViewById(R.id.storeitemdetaildialog_errorlabel);
        add = (Button) view.findViewById(R.id.storeitemdetaildialog_add);
        add.setBackground(mTheme.rectRoundCornerActiveColor(context));
        // Add stays off until the option-set task finishes. valid() looks up each option set's
        // field by its id hash, and those fields do not exist before loadDynamicViews runs.
        add.setEnabled(false);
        // Add handler. It validates, copies the form onto storeItem, then either runs the
        // availability check or commits directly and dismisses.
        add.setOnClickListener(v -> {
            // Disabled at once so repeated taps cannot submit twice. It is re-enabled when
            // validation fails or after the availability round trip, unless the request failed.
            add.setEnabled(false);
            if (valid()) {
                // The quantity is parsed back from the text the plus and minus handlers wrote with
                // IceNumberManager.formatNumber. Notes and the chosen date-time are copied at the
                // same moment.
                storeItem.quantity = Integer.parseInt(quantity.getText().toString());
                storeItem.setUserInstructions(specialInstructions.getText().toString());
                storeItem.itemDateTime = selectedDateTime;
                // Only spa items carry a therapist gender, so the code is not stored for other
                // store types.
                if (mStoreIceViewModel.STORE_TYPE.equals(StoreType.SPA)) {
                    storeItem.selectedSpaGender = selectedOption;
                }
                // region if integrated spa store type, call ics to check for availability
                if (mStoreIceViewModel.STORE_TYPE.equals(StoreType.SPA) && mStoreIceViewModel.mStoreIceModel.STORE_INFO.integrated) {
                    // Integrated spa items are booked on the server before they are committed. The
                    // request runs on the thread pool and its result is handled back on the main
                    // thread.
                    new AsyncTask<Object, Object, StoreItemAvailability>() {
                        @Override
                        protected void onPreExecute() {
                            // Hides the form behind the progress bar while the request is in
                            // flight.
                            content.setVisibility(View.GONE);
                            progress.setVisibility(View.VISIBLE);
                        }

                        @Override
                        protected StoreItemAvailability doInBackground(Object[] params) {
                            // get the response from ICS
                            JSONBuilder json = new JSONBuilder();
                            // The request body sends the charge code, guest id, the UTC-printed
                            // date-time, the gender code (or "N" when none was chosen), and the
                            // reservation name and email as typed.
                            json.addField("ChargeCode", storeItem.chargeCode);
                            json.addField("guestId", GuestUserInfo.getInstance().guestUserId);
                            json.addField("SelectDateTime", format.print(selectedDateTime));
                            json.addField("Therapist", (selectedOption != null) ? selectedOption : "N");
                            json.addField("GuestName", reservationName.getText().toString());
                            json.addField("Email", reservationEmail.getText().toString());
                            // A non-OK status yields null, which onPostExecute treats as a failed
                            // check.
                            ServiceResponse response = Utility.post(GlobalSettings.getInstance().icsUrl + "WSSpaService.asmx/CheckActivityAvailabilityInfo", json.toString());
                            if (response.isStatusOk()) {
                                return StoreItemAvailability.parseJson(response.mResponse);
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(StoreItemAvailability result) {
                            // Failure leaves the form hidden, hides Add and shows the error
                            // message. The early return skips the delayed restore below, so the
                            // dialog stays in this error state.
                            if (result == null) {
                                progress.setVisibility(View.GONE);
                                add.setVisibility(View.INVISIBLE);
                                errorLayout.setVisibility(View.VISIBLE);
                                return;
                            } else if (!Utility.isStringNullOrEmpty(result.reservationId)) {
                                // everything is ok to set the reservation ID and proceed to add item to cart
                                storeItem.extraReservationInfo = reservationName.getText().toString();
                                // A non-empty reservationId means the slot was booked. The name
                                // and email are saved on two lines, name first, and the id is kept
                                // with the item before it is committed.
                                storeItem.extraReservationInfo += "\n";
                                storeItem.extraReservationInfo += reservationEmail.getText().toString();
                                storeItem.reservationId = result.reservationId;
                                // In edit mode the item was already changed in place, so only the
                                // listener is told. Otherwise a new cart entry is added. The
                                // dialog then closes.
                                if (editMode) {
                                    if (onStoreItemUpdatedListener != null) {
                                        onStoreItemUpdatedListener.onItemUpdated();
                                    }
                                } else {
                                    mStoreIceViewModel.mStoreIceModel.CART.addItem(getActivity(), storeItem, isUpSell);
                                }
                                dismissAllowingStateLoss();
                            } else if (getActivity() != null) {
                                // have to display the alternate times popup window
                                Bundle bundle = new Bundle();
                                // No reservation id means the requested time is not available. A
                                // child dialog shows the item with the returned availability so
                                // the guest can pick another time.
                                bundle.putParcelable("storeItem", storeItem);
                                bundle.putParcelable("availability", result);

                                StoreItemAvailabilityDialogFragment dialog = new StoreItemAvailabilityDialogFragment();
                                dialog.setArguments(bundle);
                                // A chosen alternative updates the time text and selectedDateTime
                                // but not the date text. The guest has to press Add again to
                                // re-run the check with that time.
                                dialog.setOnAvailableTimeSelectedListener(time -> {
                                    StoreItemDetailDialogFragment.this.time.setText(IceCalendarManager.printTimeWithLocale(context, time));
                                    selectedDateTime = time;
                                });
                                dialog.show(getChildFragmentManager(), "StoreItemAvailabilityDialogFragment");
                            }

                            // Runs for both the booked and the alternate-times outcomes. After 500
                            // ms it brings back the form and re-enables Add.
                            view.postDelayed(() -> {
                                progress.setVisibility(View.GONE);
                                content.setVisibility(View.VISIBLE);
                                add.setEnabled(true);
                            }, 500);
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    // endregion
                } else {
                    // Non-integrated stores and non-spa items are committed synchronously, with no
                    // server check.
                    if (editMode) {
                        if (onStoreItemUpdatedListener != null) {
                            onStoreItemUpdatedListener.onItemUpdated();
                        }
                    } else {
                        mStoreIceViewModel.mStoreIceModel.CART.addItem(getActivity(), storeItem, isUpSell);
                        // The up-sell callback fires only when a new item goes into the cart on
                        // this path, and only when a listener is set.
                        if (isUpSell && onUpSellItemAddedListener != null) {
                            onUpSellItemAddedListener.onUpSellItemAdded();
                        }
                    }
                    dismissAllowingStateLoss();
                }
            } else {
                // Validation failed. The form scrolls to the topmost error on phones and Add
                // becomes tappable again.
                scrollToRequired();
                add.setEnabled(true);
            }
        });

        ((TextView) view.findViewById(R.id.storeitemdetaildialog_name)).setText(storeItem.name);
        // A null or empty description hides the view; otherwise it shows the trimmed text.
        TextView description = view.findViewById(R.id.storeitemdetaildialog_description);
        description.setText(storeItem.description);
        if (storeItem.description == null || storeItem.description.isEmpty()) {
            description.setVisibility(View.GONE);
        }else{
            description.setText(storeItem.description.trim());
            description.setVisibility(View.VISIBLE);
        }

        //set the price, or let them know it is free
        price = (TextView) view.findViewById(R.id.storeitemdetaildialog_price);
        // Prices above zero print as currency. Zero or below shows the localized complimentary
        // label.
        if (storeItem.price.value.compareTo(new BigDecimal(0)) > 0) {
            price.setText(storeItem.price.toCurrencyString());
        } else {
            price.setText(IceDescriptions.get("currency", "complimentaryItemLabel"));
        }

        content = view.findViewById(R.id.storeitemdetaildialog_content);
        progress = (ProgressBar) view.findViewById(R.id.storeitemdetaildialog_progress);
        quantityHeader = (TextView) view.findViewById(R.id.storeitemdetaildialog_quantityheader);
        quantity = (TextView) view.findViewById(R.id.storeitemdetaildialog_quantity);
        quantity.setBackground(mTheme.rectGradientForm(context));
        // Starts from the item's stored quantity, which is the previous value in edit mode.
        quantity.setText(IceNumberManager.formatNumber(storeItem.quantity));

        specialInstructionsHeader = (TextView) view.findViewById(R.id.storeitemdetaildialog_specialinstructionsheader);
        specialInstructions = (EditText) view.findViewById(R.id.storeitemdetaildialog_specialinstructions);
        specialInstructions.setBackground(mTheme.rectRoundCornerGradientForm(context));

        // The existing notes are restored and reported once, before the watcher is attached, so
        // this first setText does not trigger it.
        specialInstructions.setText(storeItem.getUserInstructions());
        ActivityAccess.getInstance().onNotesChanged(storeItem, storeItem.getUserInstructions());

        // Every edit reports the new notes and restarts the timeout and window-dim timers, so
        // typing counts as activity.
        specialInstructions.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                ActivityAccess.getInstance().onNotesChanged(storeItem, s);
                IceTimeoutManager.getInstance().setDimLevel(requireActivity(), requireActivity().getWindow(), 2);
                IceTimeoutManager.getInstance().startTimer(requireActivity());
                IceTimeoutManager.getInstance().startWindowTimer(requireActivity(), requireActivity().getWindow());
            }
        });

        ActiveLinearLayout plusQuantity = view.findViewById(R.id.storeitemdetaildialog_plusquantity);
        plusQuantity.setBackground(mTheme.buttonBgRightPressedFormSelector(context));
        //increase the number of items
        plusQuantity.setOnClickListener(v -> {
            // No upper bound is applied. Going from 1 to 2 brings the minus button back to full
            // opacity and enables it.
            int quant = Integer.parseInt(quantity.getText().toString());
            if (quant == 1) {
                minusQuantity.setAlpha(1.0f);
                minusQuantity.setEnabled(true);
            }
            quantity.setText(IceNumberManager.formatNumber(quant + 1));
        });
        minusQuantity = (ActiveLinearLayout) view.findViewById(R.id.storeitemdetaildialog_minusquantity);
        minusQuantity.setBackground(mTheme.buttonBgLeftPressedFormSelector(context));
        // Minus starts enabled only when the quantity is above 1. A stored quantity of 1 shows it
        // dimmed at half opacity.
        minusQuantity.setAlpha(storeItem.quantity > 1 ? 1.0f : 0.5f);
        minusQuantity.setEnabled(storeItem.quantity > 1);
        //decrease the number of items
        minusQuantity.setOnClickListener(v -> {
            // Going from 2 to 1 disables minus, so the buttons cannot push the quantity below 1.
            // From 3 the result is 2 and minus stays enabled.
            int quant = Integer.parseInt(quantity.getText().toString());
            if (quant == 2) {
                minusQuantity.setAlpha(0.5f);
                minusQuantity.setEnabled(false);
            }
            quantity.setText(IceNumberManager.formatNumber(quant - 1));
        });

        // Entries that are not marked as items have fixed quantity controls. They are dimmed and
        // disabled, and the stored quantity is submitted unchanged.
        if (!storeItem.isItem) {
            quantity.setAlpha(0.25f);
            plusQuantity.setAlpha(0.25f);
            plusQuantity.setEnabled(false);
            minusQuantity.setAlpha(0.25f);
            minusQuantity.setEnabled(false);
        }

        nutritionInfo = (LinearLayout) view.findViewById(R.id.storeitemdetaildialog_nutritioninfo);
        calories = (TextView) view.findViewById(R.id.storeitemdetaildialog_calories);
        fat = (TextView) view.findViewById(R.id.storeitemdetaildialog_fat);
        carbs = (TextView) view.findViewById(R.id.storeitemdetaildialog_carbs);


        LinearLayout dateTimeContainer = view.findViewById(R.id.storeitemdetaildialog_datetimefields);

        //date
        view.findViewById(R.id.storeitemdetaildialog_datebg).setBackground(mTheme.fieldBgSelector(context));
        // The date field and its calendar icon share one listener, so either one opens the picker.
        dateHeader = (TextView) view.findViewById(R.id.storeitemdetaildialog_dateheader);
        dateError = (TextView) view.findViewById(R.id.storeitemdetaildialog_dateerror);

        date = (TextView) view.findViewById(R.id.storeitemdetaildialog_date);
        date.setHintTextColor(mTheme.textHintSelector(context));
        date.setOnClickListener(dateFieldClickListener);

        ((ImageView) view.findViewById(R.id.storeitemdetaildialog_imgDatePicker)).setOnClickListener(dateFieldClickListener);

        //time
        view.findViewById(R.id.storeitemdetaildialog_timebg).setBackground(mTheme.fieldBgSelector(context));
        // The time field and its clock icon likewise share one listener.
        timeHeader = (TextView) view.findViewById(R.id.storeitemdetaildialog_timeheader);
        timeError = (TextView) view.findViewById(R.id.storeitemdetaildialog_timeerror);
        time = (TextView) view.findViewById(R.id.storeitemdetaildialog_time);
        time.setHintTextColor(mTheme.textHintSelector(context));
        time.setOnClickListener(timeClickFieldListener);

        ((ImageView) view.findViewById(R.id.imgTimePicker)).setOnClickListener(timeClickFieldListener);

        // The close button exists on tablets only. Phones get a titled header, and phones alone
        // assign iceScrollView. On tablets getRelativeTop therefore returns 0 and scrollToRequired
        // does nothing.
        if (Utility.isTabletDevice(getActivity())) {
            //set the close button
            ImageButton close = view.findViewById(R.id.storeitemdetaildialog_close);
            close.setImageDrawable(mTheme.closePressedSelector(context));
            close.setOnClickListener(v -> dismissAllowingStateLoss());
        } else {
            //set the header for phone version, and give it a background gradient
            view.findViewById(R.id.storeitemdetaildialog_addcontainer).setBackground(mTheme.colorHeaderBgGradient(context));
            ((TextView) view.findViewById(R.id.storeitemdetaildialog_title)).setText(title);
            iceScrollView = (IceScrollView) view.findViewById(R.id.storeitemdetaildialog_scrollview);
            // Assigned only on phones; it is used by the base class together with iceScrollView.
            baseImage = img;
        }

        // Spa stores show the date and time section and prefill it with the earliest allowed slot.
        // Integrated spa stores also show and bind the reservation name and email fields.
        if (mStoreIceViewModel.STORE_TYPE.equals(StoreType.SPA)) {
            dateTimeContainer.setVisibility(View.VISIBLE);
            calculateFirstAvailableDateTime();

            //account for integrated store
            if (mStoreIceViewModel.mStoreIceModel.STORE_INFO.integrated) {
                view.findViewById(R.id.storeitemdetaildialog_reservationfields).setVisibility(View.VISIBLE);

                view.findViewById(R.id.storeitemdetaildialog_reservationbg).setBackground(mTheme.fieldBgSelector(context));
                view.findViewById(R.id.storeitemdetaildialog_reservationemailbg).setBackground(mTheme.fieldBgSelector(context));

                reservationNameHeader = (TextView) view.findViewById(R.id.storeitemdetaildialog_reservationnameheader);
                reservationName = (EditText) view.findViewById(R.id.storeitemdetaildialog_reservationname);
                reservationName.setHintTextColor(mTheme.textHintSelector(context));
                reservationNameError = (TextView) view.findViewById(R.id.storeitemdetaildialog_reservationnameerror);
                reservationEmailHeader = (TextView) view.findViewById(R.id.storeitemdetaildialog_reservationemailheader);
                reservationEmail = (EditText) view.findViewById(R.id.storeitemdetaildialog_reservationemail);
                reservationEmail.setHintTextColor(mTheme.textHintSelector(context));
                reservationEmailError = (TextView) view.findViewById(R.id.storeitemdetaildialog_reservationemailerror);
            }
        }

        // The large image is loaded with a themed placeholder colour. Its container is shown on
        // success and removed on error, so a missing image leaves no empty space.
        IceImageManager.getInstance().loadImage(context, storeItem.imageXLarge, img, false, new ColorDrawable(mTheme.getStyleColor(context, R.attr.image_bg)), new Callback() {
            @Override
            public void onSuccess() {
                imgContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(Exception e) {
                imgContainer.setVisibility(View.GONE);
            }
        });
        // endregion

        new AsyncTask<StoreType, Void, Void>() {
            @Override
            protected Void doInBackground(StoreType[] params) {
                // The store type arrives as the task parameter. A null type skips the request but
                // still lets onPostExecute build the rows.
                StoreType storeType = params[0];
                if (storeType == null) {
                    return null;
                }
                // A fetch happens only when the item has no option sets. Each store type names the
                // item id differently, and dining also sends the store id. Other types return
                // without a request.
                if (storeItem.optionSets == null || storeItem.optionSets.size() == 0) {
                    JSONBuilder json = new JSONBuilder();
                    switch (storeType) {
                        case DINING:
                            json.addField("storeId", mStoreIceViewModel.mStoreIceModel.STORE_ID);
                            json.addField("itemId", storeItem.id);
                            break;
                        case LAUNDRY_VALET:
                            json.addField("LaundryItemId", storeItem.id);
                            break;
                        case SPA:
                            json.addField("SpaItemId", storeItem.id);
                            break;
                        case CUSTOM:
                            json.addField("StoreItemId", storeItem.id);
                            break;
                        default:
                            return null;
                    }
                    // The language id is sent for every supported type, so option names come back
                    // localized.
                    json.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));
                    ServiceResponse response = Utility.post(GlobalSettings.getInstance().icsUrl + storeType.getStoreOptionSetsUrl(), json.toString());
                    // On failure optionSets keeps its previous value. The rows are built from
                    // whatever it holds.
                    if (response.success()) {
                        storeItem.optionSets = OptionSet.parseJsonList(response.mResponse, storeType, mStoreIceViewModel.mStoreIceModel.STORE_INFO);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs after the background work whether or not the fetch succeeded. It builds the
                // dynamic rows first, then reveals the form and enables Add.
                loadDynamicViews();
                progress.setVisibility(View.GONE);
                content.setVisibility(View.VISIBLE);
                add.setEnabled(true);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mStoreIceViewModel.STORE_TYPE);
    }

    // region date/time helper methods
    private void calculateFirstAvailableDateTime() {
        //earliest time after the lead time, rounded up to the next 5 minutes
        DateTime dt = IceCalendarManager.getTrimmedInstance().plusMinutes(storeItem.leadTime);
        // Rounds up to the next multiple of five minutes. Minute 37 gives (35 + 5) - 37 = 3, so
        // the time becomes :40. An exact multiple still moves ahead: minute 40 becomes 45. Minute
        // 58 gives 60 - 58 = 2, which lands on the next hour at :00.
        DateTime dtrounded = dt.plusMinutes((((dt.getMinuteOfHour() / 5) * 5) + 5) - dt.getMinuteOfHour());

        // The store hours are parsed with the 12-hour "h:mm a" pattern. Only their hour and minute
        // are carried onto getTrimmedInstance(), so both boundaries fall on the same day as that
        // instance.
        DateTime storeStart = IceCalendarManager.getDateTimeFormatICS("h:mm a").parseDateTime(storeItem.startTime);
        storeStart = IceCalendarManager.getTrimmedInstance().withHourOfDay(storeStart.getHourOfDay()).withMinuteOfHour(storeStart.getMinuteOfHour());

        DateTime storeEnd = IceCalendarManager.getDateTimeFormatICS("h:mm a").parseDateTime(storeItem.endTime);
        storeEnd = IceCalendarManager.getTrimmedInstance().withHourOfDay(storeEnd.getHourOfDay()).withMinuteOfHour(storeEnd.getMinuteOfHour());

        // The candidate is whichever is later: the store opening time or the rounded lead-time
        // slot.
        DateTime dateTimeToCheck = storeStart.isBefore(dtrounded) ? dtrounded : storeStart;

        // If the candidate is not after closing it becomes the selection. With hours from 9:00 AM
        // to 5:00 PM, a rounded slot of 4:55 PM is kept; 5:10 PM falls to the next branch and
        // becomes tomorrow's 9:00 AM opening.
        if (dateTimeToCheck.getMillis() <= storeEnd.getMillis()) {
            date.setText(IceCalendarManager.printDateWithLocale(dateTimeToCheck));
            time.setText(IceCalendarManager.printTimeWithLocale(context, dateTimeToCheck));
            selectedDateTime = dateTimeToCheck;
            ActivityAccess.getInstance().onDeliveryTimeSelected(selectedDateTime);
        } else {
            //set the date to tomorrow's times
            selectedDateTime = storeStart.plusDays(1);
            ActivityAccess.getInstance().onDeliveryTimeSelected(selectedDateTime);
            date.setText(IceCalendarManager.printDateWithLocale(selectedDateTime));
            time.setText(IceCalendarManager.printTimeWithLocale(context, selectedDateTime));
        }
    }
    // endregion

    // region show dynamic views
    //show all the options as dynamic views at the bottom. make sure to manage those that are required fields
    private void loadDynamicViews() {
        // Without an attached activity nothing is built and the view is only invalidated.
        if (getActivity() == null) {
            view.invalidate();
            return;
        }
        // Phone rows stack vertically and tablet rows run horizontally. On tablets createGenderRow
        // is true, and rows holding a single real field get an invisible placeholder so the two
        // cells share the width.
        int orientation = !Utility.isTabletDevice(getActivity()) ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL;
        boolean createGenderRow = Utility.isTabletDevice(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        LinearLayout optionsLayoutContainer = view.findViewById(R.id.storeitemdetaildialog_fields);
        LinearLayout firstRow = optionsLayoutContainer.findViewById(R.id.storeitemdetaildialog_fieldsfirstrow);
        // Every option field gets a 10 dp margin on all sides.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());
        LinearLayout.LayoutParams optionLayoutParams;
        // On tablets, zero width with weight 1 makes the fields in a row share its width equally.
        // On phones each field takes the full width.
        if (Utility.isTabletDevice(getActivity())) {
            optionLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        } else {
            optionLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        optionLayoutParams.setMargins(margin, margin, margin, margin);

        // region populate option sets
        if (storeItem.optionSets.size() > 0) {
            // The first option set always goes into the existing first row. The rest follow in
            // pairs on new rows, and gender and upgrade fill whatever slot or row remains. Each
            // field's id is the set's id hash, which valid() uses to find it again.
            OptionSet firstOptionSet = storeItem.optionSets.get(0);
            View optionSetField = inflater.inflate(R.layout.store_option_set_field_layout, null);
            optionSetField.setId(firstOptionSet.getIdHash());
            ((TextView) optionSetField.findViewById(R.id.storeoptionsetfield_header)).setText(firstOptionSet.name);
            TextView field = optionSetField.findViewById(R.id.storeoptionsetfield_field);
            field.setBackground(mTheme.rectRoundCornerGradientForm(context));
            field.setText(generateOptionSetString(0));
            field.setOnClickListener(getOptionSetClickListener(0, optionSetField));
            firstRow.addView(optionSetField, optionLayoutParams);

            // i walks 1, 3, 5, and so on, placing sets i and i+1 on one row. With five sets: set 0
            // is in the first row, sets 1–2 on one row and sets 3–4 on another.
            for (int i = 1; i < storeItem.optionSets.size(); i += 2) {
                LinearLayout optionSetRow = new LinearLayout(getActivity());
                optionSetRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                optionSetRow.setOrientation(orientation);
                // New rows are inserted before the container's last child, so that last child
                // stays at the bottom however many rows are added.
                optionsLayoutContainer.addView(optionSetRow, optionsLayoutContainer.getChildCount() - 1);
                OptionSet optionSet = storeItem.optionSets.get(i);
                View oSetField = inflater.inflate(R.layout.store_option_set_field_layout, null);
                oSetField.setId(optionSet.getIdHash());
                ((TextView) oSetField.findViewById(R.id.storeoptionsetfield_header)).setText(optionSet.name);
                TextView fField = oSetField.findViewById(R.id.storeoptionsetfield_field);
                fField.setBackground(mTheme.rectRoundCornerGradientForm(context));
                fField.setText(generateOptionSetString(i));
                fField.setOnClickListener(getOptionSetClickListener(i, oSetField));
                optionSetRow.addView(oSetField, optionLayoutParams);
                // Whether a second set exists for this row. If none does, the row's free slot goes
                // to gender or upgrade.
                if (i + 1 < storeItem.optionSets.size()) {
                    OptionSet secondOptionSet = storeItem.optionSets.get(i + 1);
                    View secondOptionSetField = inflater.inflate(R.layout.store_option_set_field_layout, null);
                    secondOptionSetField.setId(secondOptionSet.getIdHash());
                    ((TextView) secondOptionSetField.findViewById(R.id.storeoptionsetfield_header)).setText(secondOptionSet.name);
                    TextView secondOptionSetText = secondOptionSetField.findViewById(R.id.storeoptionsetfield_field);
                    secondOptionSetText.setBackground(mTheme.rectRoundCornerGradientForm(context));
                    secondOptionSetText.setText(generateOptionSetString(i + 1));
                    secondOptionSetText.setOnClickListener(getOptionSetClickListener(i + 1, secondOptionSetField));
                    optionSetRow.addView(secondOptionSetField, optionLayoutParams);
                    // This pair used up the last set, for example i = 1 with three sets. Gender
                    // and upgrade then go on a fresh row, which is added only if at least one of
                    // them was created.
                    if (i + 2 == storeItem.optionSets.size()) {
                        //there is one option set left, then we can add gender and upgrade on new row
                        IceLogger.d(TAG, "add gender and upgrade on new row");
                        LinearLayout optionSetRowNew = new LinearLayout(getActivity());
                        optionSetRowNew.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        optionSetRowNew.setOrientation(orientation);
                        boolean addedGender = addGenderField(optionSetRowNew, optionLayoutParams);
                        boolean addedUpgrade = addUpgradeField(optionSetRowNew, optionLayoutParams);
                        if (addedGender || addedUpgrade) {
                            optionsLayoutContainer.addView(optionSetRowNew, optionsLayoutContainer.getChildCount() - 1);
                            // On tablets a row holding just one of gender or upgrade gets an
                            // invisible placeholder in the second cell.
                            if (createGenderRow && (!addedGender || !addedUpgrade)) {
                                IceLogger.d(TAG, "only added one, filling with dummy");
                                View genderView = inflater.inflate(R.layout.store_option_set_field_layout, null);
                                genderView.findViewById(R.id.storeoptionsetfield_header).setVisibility(View.INVISIBLE);
                                genderView.findViewById(R.id.storeoptionsetfield_field).setVisibility(View.INVISIBLE);
                                genderView.findViewById(R.id.storeoptionsetfield_field).setBackground(mTheme.rectRoundCornerGradientForm(context));
                                optionSetRowNew.addView(genderView, optionLayoutParams);
                            }
                        }
                    }
                } else {
                    //add gender and upgrade to the second slot
                    IceLogger.d(TAG, "options need filling, filling with gender");
                    // The row has a free second slot, which gender takes first. When gender fits,
                    // upgrade gets its own new row, and that row is added only if an upgrade field
                    // was created. On tablets it is padded with a placeholder.
                    if (addGenderField(optionSetRow, optionLayoutParams)) {
                        IceLogger.d(TAG, "gender added, add upgrade on new row");
                        LinearLayout optionSetRowNew = new LinearLayout(getActivity());
                        optionSetRowNew.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        optionSetRowNew.setOrientation(orientation);
                        if (addUpgradeField(optionSetRowNew, optionLayoutParams)) {
                            IceLogger.d(TAG, "couldn't add upgrade, adding dummy");
                            optionsLayoutContainer.addView(optionSetRowNew, optionsLayoutContainer.getChildCount() - 1);
                            if (createGenderRow) {
                                View genderView = inflater.inflate(R.layout.store_option_set_field_layout, null);
                                genderView.findViewById(R.id.storeoptionsetfield_header).setVisibility(View.INVISIBLE);
                                genderView.findViewById(R.id.storeoptionsetfield_field).setVisibility(View.INVISIBLE);
                                genderView.findViewById(R.id.storeoptionsetfield_field).setBackground(mTheme.rectRoundCornerGradientForm(context));
                                optionSetRowNew.addView(genderView, optionLayoutParams);
                            }
                        }
                    } else {
                        //fill with upgrade
                        IceLogger.d(TAG, "couldn't add gender, filling with upgrade");
                        // Gender was not added, so upgrade takes the free slot. If neither fits, a
                        // tablet row gets a placeholder so the lone set keeps half the width.
                        if (!addUpgradeField(optionSetRow, optionLayoutParams) && createGenderRow) {
                            IceLogger.d(TAG, "couldn't add upgrade, fill with dummy");
                            //fill with dummy
                            View upgradeView = inflater.inflate(R.layout.store_option_set_field_layout, null);
                            upgradeView.findViewById(R.id.storeoptionsetfield_header).setVisibility(View.INVISIBLE);
                            upgradeView.findViewById(R.id.storeoptionsetfield_field).setVisibility(View.INVISIBLE);
                            upgradeView.findViewById(R.id.storeoptionsetfield_field).setBackground(mTheme.rectRoundCornerGradientForm(context));
                            optionSetRow.addView(upgradeView, optionLayoutParams);
                        }
                    }
                }
            }

            // With exactly one set the loop never runs. Gender and upgrade go together on one new
            // row, which is added only if the first of them tried was created.
            if (storeItem.optionSets.size() == 1) {
                //gender and upgrade on new row
                LinearLayout optionSetRow = new LinearLayout(getActivity());
                optionSetRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                optionSetRow.setOrientation(orientation);
                IceLogger.d(TAG, "one option added, filling with gender on new row");
                // The row is attached once gender succeeds. Upgrade then shares it, or a tablet
                // placeholder fills the second cell.
                if (addGenderField(optionSetRow, optionLayoutParams)) {
                    optionsLayoutContainer.addView(optionSetRow, optionsLayoutContainer.getChildCount() - 1);
                    IceLogger.d(TAG, "gender added, filling row with upgrade");
                    if (!addUpgradeField(optionSetRow, optionLayoutParams) && createGenderRow) {
                        IceLogger.d(TAG, "couldn't add upgrade, adding dummy");
                        View upgradeView = inflater.inflate(R.layout.store_option_set_field_layout, null);
                        upgradeView.findViewById(R.id.storeoptionsetfield_header).setVisibility(View.INVISIBLE);
                        upgradeView.findViewById(R.id.storeoptionsetfield_field).setVisibility(View.INVISIBLE);
                        upgradeView.findViewById(R.id.storeoptionsetfield_field).setBackground(mTheme.rectRoundCornerGradientForm(context));
                        optionSetRow.addView(upgradeView, optionLayoutParams);
                    }
                } else {
                    IceLogger.d(TAG, "one option added, filling with upgrade on new row");
                    //fill with upgrade
                    if (addUpgradeField(optionSetRow, optionLayoutParams)) {
                        optionsLayoutContainer.addView(optionSetRow, optionsLayoutContainer.getChildCount() - 1);
                        if (createGenderRow) {
                            IceLogger.d(TAG, "adding dummy");
                            //fill with dummy
                            View upgradeView = inflater.inflate(R.layout.store_option_set_field_layout, null);
                            upgradeView.findViewById(R.id.storeoptionsetfield_header).setVisibility(View.INVISIBLE);
                            upgradeView.findViewById(R.id.storeoptionsetfield_field).setVisibility(View.INVISIBLE);
                            upgradeView.findViewById(R.id.storeoptionsetfield_field).setBackground(mTheme.rectRoundCornerGradientForm(context));
                            optionSetRow.addView(upgradeView, optionLayoutParams);
                        }
                    }
                }
            }
        } else {
            //no option sets, so add gender and upgrade on new rows.
            IceLogger.d(TAG, "no options added, filling with gender");
            // With no option sets, gender takes the first row. Upgrade then goes on a new row that
            // is added only if it was created.
            if (addGenderField(firstRow, optionLayoutParams)) {
                LinearLayout optionSetRow = new LinearLayout(getActivity());
                optionSetRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                optionSetRow.setOrientation(orientation);
                IceLogger.d(TAG, "gender added, adding upgrade on new row");
                if (addUpgradeField(optionSetRow, optionLayoutParams)) {
                    //add it to the view
                    optionsLayoutContainer.addView(optionSetRow, optionsLayoutContainer.getChildCount() - 1);
                    if (createGenderRow) {
                        IceLogger.d(TAG, "couldn't add upgrade, adding dummy");
                        //fill with dummy
                        View upgradeView = inflater.inflate(R.layout.store_option_set_field_layout, null);
                        upgradeView.findViewById(R.id.storeoptionsetfield_header).setVisibility(View.INVISIBLE);
                        upgradeView.findViewById(R.id.storeoptionsetfield_field).setVisibility(View.INVISIBLE);
                        upgradeView.findViewById(R.id.storeoptionsetfield_field).setBackground(mTheme.rectRoundCornerGradientForm(context));
                        optionSetRow.addView(upgradeView, optionLayoutParams);
                    }
                }
            } else {
                //gender not added, so add upgrade field
                IceLogger.d(TAG, "couldn't add gender, filling with upgrade");
                // If only upgrade fits, it goes into the first row, and that row is moved to sit
                // just before the container's last child. When firstRow is already a child it is
                // removed first, since a view cannot be added to a second parent.
                if (addUpgradeField(firstRow, optionLayoutParams)) {
                    if (firstRow.getParent() != null && firstRow.getParent().equals(optionsLayoutContainer)) {
                        optionsLayoutContainer.removeView(firstRow);
                    }
                    //add it to the view
                    optionsLayoutContainer.addView(firstRow, optionsLayoutContainer.getChildCount() - 1);
                } else if (createGenderRow) {
                    IceLogger.d(TAG, "couldn't add upgrade, filling with dummy");
                    //fill with dummy
                    View upgradeView = inflater.inflate(R.layout.store_option_set_field_layout, null);
                    upgradeView.findViewById(R.id.storeoptionsetfield_header).setVisibility(View.INVISIBLE);
                    upgradeView.findViewById(R.id.storeoptionsetfield_field).setVisibility(View.INVISIBLE);
                    upgradeView.findViewById(R.id.storeoptionsetfield_field).setBackground(mTheme.rectRoundCornerGradientForm(context));
                    firstRow.addView(upgradeView, optionLayoutParams);
                }
            }
        }
        // endregion
        view.invalidate();
    }

    /**
     * Builds the upgrade selector only when STORE_INFO is present, the store is not integrated and
     * the item has at least one upgrade. It returns true only in that case. The store type is not
     * checked here.
     */
    private boolean addUpgradeField(LinearLayout layoutContainer, LinearLayout.LayoutParams optionLayoutParams) {
        boolean addGender = false;
        if (mStoreIceViewModel.mStoreIceModel.STORE_INFO != null && !mStoreIceViewModel.mStoreIceModel.STORE_INFO.integrated) {
            if (storeItem.upgrades != null && storeItem.upgrades.size() > 0) {
                //add the upgrade options to the container
                addGender = true;
                List<String> options = new ArrayList<>();
                // Index 0 is the localized "none" entry, and each upgrade follows as "name -
                // price". The upgrade picker relies on that offset of one.
                options.add(IceDescriptions.get("stores", "upgradeItemNoneText"));
                for (StoreItemUpgrade upgrade : storeItem.upgrades) {
                    options.add(upgrade.name + " - " + upgrade.price.toCurrencyString());
                }
                View upgradeField = inflater.inflate(R.layout.store_option_set_field_layout, null);
                ((TextView) upgradeField.findViewById(R.id.storeoptionsetfield_header)).setText(IceDescriptions.get("stores", "upgradeLabel"));
                TextView fField = upgradeField.findViewById(R.id.storeoptionsetfield_field);
                fField.setBackground(mTheme.rectRoundCornerGradientForm(context));
                fField.setOnClickListener(getUpgradeClickListener(options, fField));
                fField.setText(options.get(0));
                // The field shows the first upgrade marked selected, or "none" when none is
                // marked.
                for (StoreItemUpgrade upgrade : storeItem.upgrades) {
                    if (upgrade.selected) {
                        fField.setText(upgrade.name + " - " + upgrade.price.toCurrencyString());
                        break;
                    }
                }
                layoutContainer.addView(upgradeField, optionLayoutParams);
            }
        }
        return addGender;
    }

    /**
     * Builds the gender selector only for spa entries that are not marked as items, and returns
     * true only then. It also seeds selectedOption, so the Add path and the availability request
     * see a code even if the picker is never opened.
     */
    private boolean addGenderField(LinearLayout layoutContainer, LinearLayout.LayoutParams optionLayoutParams) {
        boolean addGender = false;
        if (mStoreIceViewModel.STORE_TYPE.equals(StoreType.SPA) && !storeItem.isItem) {
            //add the gender options to the container
            addGender = true;
            View genderField = inflater.inflate(R.layout.store_option_set_field_layout, null);
            ((TextView) genderField.findViewById(R.id.storeoptionsetfield_header)).setText(IceDescriptions.get("stores", "genderLabel"));
            TextView textView = genderField.findViewById(R.id.storeoptionsetfield_field);
            textView.setBackground(mTheme.rectRoundCornerGradientForm(context));
            List<String> options = new ArrayList<>();
            options.add(IceDescriptions.get("stores", "genderMaleLabel"));
            options.add(IceDescriptions.get("stores", "genderFemaleLabel"));
            options.add(IceDescriptions.get("stores", "genderNoPreferenceLabel"));

            // A missing or empty stored gender defaults to "N", which shows the no-preference
            // label.
            if (TextUtils.isEmpty(storeItem.selectedSpaGender)) {
                storeItem.selectedSpaGender = "N";
            }
            selectedOption = storeItem.selectedSpaGender;
            // Codes map to the three labels in list order. Any other stored code shows empty text,
            // while selectedOption keeps that code.
            switch (selectedOption) {
                case "M":
                    textView.setText(options.get(0));
                    break;
                case "F":
                    textView.setText(options.get(1));
                    break;
                case "N":
                    textView.setText(options.get(2));
                    break;
                default:
                    textView.setText("");
                    break;
            }
            textView.setOnClickListener(getGenderClickListener(options, textView));
            layoutContainer.addView(genderField, optionLayoutParams);
        }
        return addGender;
    }

    // endregion

    // region listeners
    private View.OnClickListener getOptionSetClickListener(final int index, final View optionSetField) {
        // Opens the selection dialog for the set at this index. On completion the returned set
        // replaces the one in storeItem, the field text is regenerated and the required error is
        // hidden. The index is captured, so it points into the list as it stood when the row was
        // built.
        return v -> {
            Bundle args = new Bundle();
            args.putParcelable("optionSet", storeItem.optionSets.get(index));
            args.putString("title", storeItem.name);
            StoreOptionSelectionDialogFragment fragment = new StoreOptionSelectionDialogFragment();
            fragment.setArguments(args);
            fragment.setOnOptionSetCompletedListener(optionSet -> {
                storeItem.optionSets.set(index, optionSet);
                TextView field = optionSetField.findViewById(R.id.storeoptionsetfield_field);
                TextView error = optionSetField.findViewById(R.id.storeoptionsetfield_error);
                field.setBackground(mTheme.rectRoundCornerGradientForm(context));
                field.setText(generateOptionSetString(index));
                error.setVisibility(View.GONE);
            });
            fragment.show(getChildFragmentManager(), "StoreOptionSelectionDialogFragment");
        };
    }

    /**
     * Sizes the date popup from dp resources and caps it at the dialog's decor size. For example,
     * 400 dp at density 2.0 is 800 px, trimmed to 720 on a 720 px wide dialog.
     */
    private View.OnClickListener dateFieldClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            View contentView = inflater.inflate(R.layout.date_picker_popup_layout, null, false);
            int width = getActivity().getResources().getInteger(R.integer.date_picker_popup_width);
            int height = getActivity().getResources().getInteger(R.integer.date_picker_popup_height);
            width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, getActivity().getResources().getDisplayMetrics());
            height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, getActivity().getResources().getDisplayMetrics());
            width = Math.min(width, (getDialog().getWindow().getDecorView().getWidth()));
            height = Math.min(height, (getDialog().getWindow().getDecorView().getHeight()));
            datePickerPw = new PopupWindowPlus(contentView, width, height, true);
            datePickerPw.setLifecycle(getLifecycle());

            final DatePicker datePicker = contentView.findViewById(R.id.datePickerPopupLayout_datePicker);
            datePicker.build();

            // The picker is preset from selectedDateTime only when a date is already displayed.
            if (date.getText().toString().length() != 0) datePicker.setDate(selectedDateTime);

            //dismiss when touching outside the picker
            datePicker.outsideArea.setOnClickListener(v -> datePickerPw.dismiss());

            datePickerPw.setClippingEnabled(false);
            datePickerPw.showAtLocation(StoreItemDetailDialogFragment.this.view, Gravity.CENTER, 0, 0);
            datePickerPw.setOnDismissListener(() -> {
                dateError.setVisibility(View.GONE);
            });
            dateError.setVisibility(View.GONE);

            // Picking a date replaces selectedDateTime with the picker's value, reports it, shows
            // it and closes the popup. validDateTime then runs with UI updates, which can show the
            // time error if the result falls outside hours or the lead time.
            datePicker.setOnDateChangedListener(() -> {
                selectedDateTime = datePicker.selectedDate;
                ActivityAccess.getInstance().onDeliveryTimeSelected(selectedDateTime);
                date.setText(IceCalendarManager.printDateWithLocale(selectedDateTime));
                datePickerPw.dismiss();
                validDateTime(selectedDateTime, true);
            });
        }
    };

    private View.OnClickListener timeClickFieldListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            View contentView = inflater.inflate(R.layout.time_picker_popup_layout, null, false);
            int width = getActivity().getResources().getInteger(R.integer.time_picker_popup_width);
            int height = getActivity().getResources().getInteger(R.integer.time_picker_popup_height);
            width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, getActivity().getResources().getDisplayMetrics());
            height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, getActivity().getResources().getDisplayMetrics());
            width = Math.min(width, (getDialog().getWindow().getDecorView().getWidth()));
            height = Math.min(height, (getDialog().getWindow().getDecorView().getHeight()));
            timePickerPw = new PopupWindowPlus(contentView, width, height, true);
            timePickerPw.setLifecycle(getLifecycle());

            final TimePicker timePicker = contentView.findViewById(R.id.timePickerPopupLayout_timePicker);
            timePicker.build();

            // This local date shadows the date TextView field. It is the day on which the store
            // hours are built into restriction times below.
            LocalDate date;
            if (selectedDateTime != null) {
                date = selectedDateTime.toLocalDate();
                timePicker.setTime(selectedDateTime);
                // The picker opens on the current selection, or on now plus the lead time when
                // nothing is selected yet. The lead time is passed in either way.
                timePicker.leadTime = storeItem.leadTime;
            } else {
                DateTime instance = IceCalendarManager.getTrimmedInstance().plusMinutes(storeItem.leadTime);
                date = instance.toLocalDate();
                timePicker.leadTime = storeItem.leadTime;
                timePicker.setTime(instance);
            }

            timePicker.outsideArea.setOnClickListener(view1 -> timePickerPw.dismiss());

            // Store opening and closing times are parsed with "h:mm a" and placed on that day in
            // IceCalendarManager's zone. The picker then restricts choices to that window.
            DateTime restrictedStartTime = date.toDateTime(IceCalendarManager.getDateTimeFormatICS("h:mm a").parseLocalTime(storeItem.startTime), IceCalendarManager.getDateTimeZone());
            DateTime restrictedEndTime = date.toDateTime(IceCalendarManager.getDateTimeFormatICS("h:mm a").parseLocalTime(storeItem.endTime), IceCalendarManager.getDateTimeZone());

            timePicker.restrictedStartTime = restrictedStartTime;
            timePicker.restrictedEndTime = restrictedEndTime;
            timePicker.setTimeRestrictions();

            // Done commits only a time that passes validDateTime. Otherwise the popup stays open
            // and no error is drawn, because updateUI is false.
            timePicker.doneButton.setOnClickListener(v1 -> {
                if (validDateTime(timePicker.dateTime, false)) {
                    selectedDateTime = timePicker.dateTime;
                    ActivityAccess.getInstance().onDeliveryTimeSelected(selectedDateTime);
                    StoreItemDetailDialogFragment.this.time.setText(IceCalendarManager.printTimeWithLocale(context, selectedDateTime));
                    timeError.setVisibility(View.GONE);
                    timePickerPw.dismiss();
                }
            });

            timePickerPw.setClippingEnabled(false);
            timePickerPw.showAtLocation(StoreItemDetailDialogFragment.this.view, Gravity.CENTER, 0, 0);
            timePickerPw.setOnDismissListener(() -> timeError.setVisibility(View.GONE));

            timeError.setVisibility(View.GONE);
        }
    };

    /**
     * The gender popup preselects the label currently shown. A picked label is matched against the
     * current localized labels to get "M", "F" or "N". A label that matches none changes the text
     * but keeps the previous code.
     */
    private View.OnClickListener getGenderClickListener(final List<String> options, final TextView field) {
        return v -> {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View contentView = inflater.inflate(R.layout.options_picker_popup_layout, null, false);
            int width = getActivity().getResources().getInteger(R.integer.option_picker_popup_width);
            int height = getActivity().getResources().getInteger(R.integer.option_picker_popup_height);
            width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, getActivity().getResources().getDisplayMetrics());
            height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, getActivity().getResources().getDisplayMetrics());
            optionsPw = new PopupWindowPlus(contentView, width, height, true);
            optionsPw.setLifecycle(getLifecycle());

            OptionsPicker picker = contentView.findViewById(R.id.optionspicker_picker);
            OptionsListAdapter adapter = new OptionsListAdapter(getActivity(), options, field.getText().toString());
            picker.setListAdapter(adapter, adapter.getSelectedPosition());
            picker.setOnOptionSelectedListenerListener(selectedOption -> {
                if (selectedOption.equals(IceDescriptions.get("stores", "genderMaleLabel"))) {
                    StoreItemDetailDialogFragment.this.selectedOption = "M";
                } else if (selectedOption.equals(IceDescriptions.get("stores", "genderFemaleLabel"))) {
                    StoreItemDetailDialogFragment.this.selectedOption = "F";
                } else if (selectedOption.equals(IceDescriptions.get("stores", "genderNoPreferenceLabel"))) {
                    StoreItemDetailDialogFragment.this.selectedOption = "N";
                }
                field.setText(selectedOption);
                optionsPw.dismiss();
            });
            optionsPw.setClippingEnabled(false);
            optionsPw.showAtLocation(field, Gravity.CENTER, 0, 0);
        };
    }

    /**
     * Each pick first clears every upgrade's selected flag. Because entry 0 is "none", position p
     * maps to upgrade p - 1: in [none, "Massage - 20.00"] position 1 selects upgrade 0. indexOf
     * returns the first match, so duplicate labels resolve to the earliest upgrade.
     */
    private View.OnClickListener getUpgradeClickListener(final List<String> upgrades, final TextView field) {
        return v -> {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View contentView = inflater.inflate(R.layout.options_picker_popup_layout, null, false);
            int width = getActivity().getResources().getInteger(R.integer.option_picker_popup_width);
            int height = getActivity().getResources().getInteger(R.integer.option_picker_popup_height);
            width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, getActivity().getResources().getDisplayMetrics());
            height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, getActivity().getResources().getDisplayMetrics());
            optionsPw = new PopupWindowPlus(contentView, width, height, true);
            optionsPw.setLifecycle(getLifecycle());

            OptionsPicker picker = contentView.findViewById(R.id.optionspicker_picker);
            OptionsListAdapter adapter = new OptionsListAdapter(getActivity(), upgrades, field.getText().toString());
            picker.setListAdapter(adapter, adapter.getSelectedPosition());
            picker.setOnOptionSelectedListenerListener(selectedOption -> {

                for (StoreItemUpgrade upgrade : storeItem.upgrades) {
                    upgrade.selected = false;
                }
                if (upgrades.indexOf(selectedOption) != 0) {
                    // -1 because we used the "None" option in the list as well, need to account for it
                    storeItem.upgrades.get(upgrades.indexOf(selectedOption) - 1).selected = true;
                    // The price line switches to the chosen upgrade's price, and "none" restores
                    // the item's base price.
                    price.setText(storeItem.upgrades.get(upgrades.indexOf(selectedOption) - 1).price.toCurrencyString());
                } else {
                    price.setText(storeItem.price.toCurrencyString());
                }

                field.setText(selectedOption);
                optionsPw.dismiss();
            });
            optionsPw.setClippingEnabled(false);
            optionsPw.showAtLocation(field, Gravity.CENTER, 0, 0);
        };
    }
    // endregion

    // region helper
    private CharSequence generateOptionSetString(int index) {
        // Joins the names of the selected modifiers with ", " and drops the trailing separator, so
        // two picks give "Cheese, Bacon".
        StringBuilder string = new StringBuilder();
        for (OptionSetModifier modifier : storeItem.optionSets.get(index).modifiers) {
            if (modifier.selected) {
                string.append(modifier.name);
                string.append(", ");
            }
        }
        String text = string.toString();
        if (text.isEmpty()) {
            //return the pick hint
            SpannableString optionSetText = new SpannableString(IceDescriptions.get("stores", "pickText"));
            // With nothing selected the localized pick hint is returned, tinted with the light
            // field colour. An empty hint gets no span.
            if (optionSetText.length() > 0) {
                optionSetText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.field_bg_font_light)), 0, optionSetText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            return optionSetText;
        } else {
            if (text.endsWith(", ")) {
                text = text.substring(0, text.length() - 2);
            }
            return text;
        }
    }

    /**
     * Adds up getTop() along the parent chain until it reaches a parent of the same class as
     * iceScrollView, compared by class name. At that level a fixed 56 is subtracted. Tops of 40,
     * 300 and 120 give 40 + 300 + (120 - 56) = 404. Returns 0 when there is no scroll view.
     */
    private int getRelativeTop(View myView) {
        if (iceScrollView != null) {
            if (myView.getParent().getClass().getName().equals(iceScrollView.getClass().getName())) {
                return myView.getTop() - 56;
            }
            return myView.getTop() + getRelativeTop((View) myView.getParent());
        } else {
            return 0;
        }
    }

    /**
     * Sorts the offsets so the first is the topmost error. The scroll is posted to a Handler, so
     * it runs after the current click finishes.
     */
    private void scrollToRequired() {
        if (iceScrollView != null && scrollablePositions.size() > 0) {
            Collections.sort(scrollablePositions);
            new Handler().post(() -> iceScrollView.smoothScrollTo(0, scrollablePositions.get(0)));
        }
    }
    // endregion

    // region validation
    private boolean valid() {
        // Collects every failure instead of stopping at the first, so all error labels show
        // together. Spa stores check date, time, integrated reservation fields and the time range;
        // option-set minimums apply to every store type.
        boolean isValidForm = true;
        scrollablePositions.clear();
        // The time-range check runs only when the date, time and reservation checks passed.
        // validDateTime then reports a range problem through timeError.
        if (mStoreIceViewModel.STORE_TYPE.equals(StoreType.SPA)) {
            if (date.getText() == null || date.getText().toString().isEmpty()) {
                //date not selected
                scrollablePositions.add(getRelativeTop(date));
                dateError.setText(IceDescriptions.get("stores", "requiredLabel"));
                dateError.setVisibility(View.VISIBLE);
                isValidForm = false;
            }
            if (time.getText() == null || time.getText().toString().isEmpty()) {
                //time not selected
                scrollablePositions.add(getRelativeTop(time));
                IceLogger.d(TAG, "Spa store time error 1");
                timeError.setText(IceDescriptions.get("stores", "requiredLabel"));
                timeError.setVisibility(View.VISIBLE);
                isValidForm = false;
            }

            //check for reservation name and reservation email if integrated store
            if(mStoreIceViewModel.mStoreIceModel.STORE_INFO.integrated){
                if (reservationName.getText() == null || reservationName.getText().toString().isEmpty()) {
                    scrollablePositions.add(getRelativeTop(reservationName));
                    reservationNameError.setText(IceDescriptions.get("stores", "requiredLabel"));
                    reservationNameError.setVisibility(View.VISIBLE);
                    isValidForm = false;
                } else {
                    reservationNameError.setVisibility(View.GONE);
                }

                // Email gets two checks: empty shows the required label, and malformed shows the
                // invalid label. Only a well-formed address clears the error.
                if (IceValidator.isFieldEmpty(reservationEmail)) {
                    scrollablePositions.add(getRelativeTop(reservationEmail));
                    reservationEmailError.setText(IceDescriptions.get("stores", "requiredLabel"));
                    reservationEmailError.setVisibility(View.VISIBLE);
                    isValidForm = false;
                } else {
                    if (!IceValidator.isEmailValid(reservationEmail)) {
                        scrollablePositions.add(getRelativeTop(reservationEmail));
                        reservationEmailError.setText(IceDescriptions.get("stores", "invalidLabel"));
                        reservationEmailError.setVisibility(View.VISIBLE);
                        isValidForm = false;
                    } else {
                        reservationEmailError.setVisibility(View.GONE);
                    }
                }
            }

            //if date and time are still valid after checking if there was an error then check to see if the time is within the data range
            if (isValidForm) isValidForm = validDateTime(selectedDateTime, true);
        }

        //check min modifiers for required fields
        for (OptionSet optionSet : storeItem.optionSets) {
            // Sets with a minimum above zero count their selected modifiers. With a minimum of 2
            // and one selected, the field found by id hash shows the required label followed by 2.
            if (optionSet.minimumModifiers > 0) {
                int selectedCount = 0;
                for (OptionSetModifier modifier : optionSet.modifiers) {
                    if (modifier.selected) {
                        selectedCount++;
                    }
                }
                if (selectedCount < optionSet.minimumModifiers) {
                    isValidForm = false;
                    View field = view.findViewById(optionSet.getIdHash());
                    TextView error = field.findViewById(R.id.storeoptionsetfield_error);
                    scrollablePositions.add(getRelativeTop(field));
                    error.setText(IceDescriptions.get("stores", "requiredLabel") + " " + IceNumberManager.formatNumber(optionSet.minimumModifiers));
                    error.setVisibility(View.VISIBLE);
                }
            }
        }

        return isValidForm;
    }


    /**
     * Null is invalid. Otherwise the time of day must lie within store hours, with both ends
     * inclusive, so 5:00 PM passes a 5:00 PM close and 5:05 PM fails. The full date-time must also
     * be no earlier than now plus the lead time.
     */
    private boolean validDateTime(DateTime dateTime, boolean updateUI) {
        boolean valid = false;
        if (dateTime == null) {
            valid = false;
        } else {
            LocalTime startDateTime = IceCalendarManager.getDateTimeFormatICS("h:mm a").parseLocalTime(storeItem.startTime);
            LocalTime endDateTime = IceCalendarManager.getDateTimeFormatICS("h:mm a").parseLocalTime(storeItem.endTime);
            LocalTime time = dateTime.toLocalTime();
            // Only the time of day is compared with the hours; the calendar date does not enter
            // this check.
            if (!startDateTime.isAfter(time) && !endDateTime.isBefore(time)) {
                valid = true;
            } else {
                valid = false;
            }
            IceLogger.d(TAG, "comparing: " + startDateTime + " <= " + time + " <= " + endDateTime + " valid=" + valid);

            if (valid) {
                DateTime restrictedTime = IceCalendarManager.getTrimmedInstance().plusMinutes(storeItem.leadTime);
                valid = !restrictedTime.isAfter(dateTime);
                IceLogger.d(TAG, "comparing: " + restrictedTime + " <= " + dateTime + " valid=" + valid);
            }
        }
        // With updateUI the time error shows the invalid label. Without it the caller decides how
        // to react.
        if (!valid && updateUI) {
            timeError.setText(IceDescriptions.get("stores", "invalidLabel"));
            timeError.setVisibility(View.VISIBLE);
        }
        return valid;
    }
    // endregion

    public void setOnStoreItemUpdatedListener(OnStoreItemUpdatedListener onStoreItemUpdatedListener) {
        // Set by the caller that opens this dialog in edit mode. It is called after a change is
        // committed, in place of adding a cart entry.
        this.onStoreItemUpdatedListener = onStoreItemUpdatedListener;
    }

    public void setOnUpSellItemAddedListener(OnUpSellItemAddedListener listener) {
        // Called after an up-sell item is added to the cart on the non-integrated path.
        this.onUpSellItemAddedListener = listener;
    }

    /**
     * Callback for an up-sell item added to the cart from this dialog.
     */
    public interface OnUpSellItemAddedListener {
        void onUpSellItemAdded();
    }

    /**
     * Callback telling the caller that the edited item has been updated in place.
     */
    public interface OnStoreItemUpdatedListener {
        void onItemUpdated();
    }
}
