/*
 * Keeps one store's cart: the item list, a scheduled order time, the lead time in minutes that
 * limits that time, and the chosen delivery option. addItem sends the first item of an empty cart
 * to delivery-option setup when the model has delivery info, and otherwise to addItemStandard.
 * addItemStandard picks an order time automatically, through a date-time dialog, or by shifting
 * the time already set. Each insertion ends in notifyItemsChanged for the registered listeners.
 * The menu helpers find the menu row for a day and check times against its hours, the money
 * helpers derive subtotal, gratuity, service fee, tax and total from item prices and the model's
 * store info, and submitOrder writes everything as type-specific XML, posts it, and can save a
 * text receipt locally.
 */
package com.tornelia.icedroidplus.core.utility;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.tornelia.android.widget.IceAlertDialog;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.domain.OptionSet;
import com.tornelia.icedroidplus.core.domain.OptionSetModifier;
import com.tornelia.icedroidplus.core.domain.StoreItem;
import com.tornelia.icedroidplus.core.domain.StoreMenuAvailability;
import com.tornelia.icedroidplus.core.domain.StoreMenuTime;
import com.tornelia.icedroidplus.core.domain.StoreRemoteDeliveryOption;
import com.tornelia.icedroidplus.core.enums.DayOfWeek;
import com.tornelia.icedroidplus.core.enums.StoreType;
import com.tornelia.icedroidplus.core.fragments.StoreDateTimeDialogFragment;
import com.tornelia.icedroidplus.core.global.domain.Money;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.domain.ServiceXmlResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.model.StoreIceModel;
import com.tornelia.icedroidplus.core.utility.db.DatabaseClient;
import com.tornelia.icedroidplus.core.utility.db.RequestedInfoItem;
import com.tornelia.icedroidplus.core.utility.xml.XMLRequestBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;

public class IceStoreCartManager
{
	public static final String TAG = "IceStoreCartManager";
	
	/**
	 * getItems returns this same list instance, so callers read and can change the live cart
	 * contents.
	 */
	private final List<StoreItem> items = new ArrayList<>();	
	/**
	 * Starts at 1 and clearCart sets it back to 1; it is sent as NumPeople and printed on the
	 * receipt only for DINING stores.
	 */
	public int numPeopleServed = 1;
	/**
	 * Minutes ahead of now that the order must be placed; the add paths only raise it when an item
	 * needs more, and nothing in this class lowers it.
	 */
	public int leadTime = 0;
	/**
	 * Null means no time is scheduled yet; the add paths set it, and removing the last item or
	 * clearCart nulls it so the next add schedules again; submitOrder prints it and
	 * storeRequestInfoItem calls toDate on it.
	 */
	public DateTime orderDateTime;
	/**
	 * Id of the chosen delivery option, or "" for none; submitOrder prints the matching option
	 * label in the notes, and only the exact value "pickup" triggers saving a receipt.
	 */
	public String deliveryOption = "";
	/**
	 * Written as the Location tag of the order; this class only reads it and never assigns it.
	 */
	public String deliverLocation = "";
	private final StoreType type;
	private final String storeId;
	/**
	 * Menu rows read by the instance getMenuTime overloads and getNextMenuAvailability; null or
	 * empty means no menu, so lookups return null.
	 */
	public List<StoreMenuTime> currentMenuTimes;
	
	/**
	 * Listeners are called in the order they were registered.
	 */
	private final List<OnItemsChangedListener> onItemsChangedListeners = new ArrayList<>();
	/**
	 * Supplies STORE_INFO pricing flags, STORE_DELIVERY_INFO, the shared CART and
	 * CUSTOM_STORE_MENU_ID.
	 */
	private final StoreIceModel mStoreIceModel;
	
	public IceStoreCartManager(StoreType type, String storeId, StoreIceModel storeIceModel)
	{
		this.type = type;
		this.storeId = storeId;
		this.mStoreIceModel = storeIceModel;
	}
	
	/**
	 * Sums quantities rather than rows, so two items with quantity 3 and 2 give 5, not 2.
	 */
	public int getItemCount()
	{
		int itemCount = 0;
		for (StoreItem item : getItems()) {
			itemCount += item.quantity;
		}

		return itemCount;
	}
	
	public List<StoreItem> getItems() {
		return items;
	}

	/**
	 * Only an empty cart can go through delivery-option setup; every later item uses
	 * addItemStandard with the global automatic-scheduling flag. onItemAdded runs as soon as the
	 * add path returns, which in the dialog path is before the user picks a time and before the
	 * item is in items.
	 */
	public void addItem(Context context, StoreItem item, boolean isUpSell)
	{
		IceLogger.d(TAG, "adding " + item.quantity + " item(s) to the " + type.name() + " store: " + item.name + " lead time: " + item.leadTime + " isUpsell: " + isUpSell);
		
		if (getItems().size() == 0) {
			if (mStoreIceModel.STORE_DELIVERY_INFO != null) {
				addItemRemoteDelivery(context, item);
			} else {
				addItemStandard(context, item, isUpSell, GlobalSettings.getInstance().scheduleOrdersAutomatically);
			}
			
		} else {
			addItemStandard(context, item, isUpSell, GlobalSettings.getInstance().scheduleOrdersAutomatically);
		}

		ActivityAccess.getInstance().onItemAdded(item);
	}
	
	/**
	 * Picks or adjusts orderDateTime, and then adds the item. There are three cases: an
	 * unscheduled SPA cart, an unscheduled cart of another type (automatic or dialog), and a cart
	 * that already has a time.
	 */
	public void addItemStandard(final Context context, final StoreItem item, final boolean isUpSell, final boolean autodeliverytime)
	{	
		if (orderDateTime == null) {
			// SPA skips the dialog: the time becomes now plus the cart lead time, swapped for the
			// item's lead time when that is larger. With leadTime 0 and an item needing 30, now+0
			// becomes now-0+30 and leadTime becomes 30.
			if (type == StoreType.SPA) 
			{
				orderDateTime = IceCalendarManager.getTrimmedInstance().plusMinutes(leadTime);
				
				if (item.leadTime > leadTime) 
				{
					orderDateTime = orderDateTime.minusMinutes(leadTime).plusMinutes(item.leadTime);
					leadTime = item.leadTime;
				}
				
				items.add(item);
				notifyItemsChanged(item, !isUpSell);
				
			} else {
				
				// Dialog arguments hold the larger of the item's and the cart's lead time, plus a
				// start/end window taken from the item or from the current dining menu.
				Bundle args = new Bundle();
				args.putInt("leadTime", Math.max(item.leadTime, leadTime));
				
				switch (type) {
					case REQUEST_ITEM:
					case LAUNDRY_VALET:
					case CUSTOM:
						args.putString("startTime", item.startTime);
						args.putString("endTime", item.endTime);
						break;
					case DINING:
						// DINING looks up the menu row for the present moment, not for any later
						// order time; with no matching row no window is passed.
						StoreMenuTime currentMenuTime = getMenuTime(IceCalendarManager.getTrimmedInstance());
						if (currentMenuTime != null) 
						{
							args.putString("startTime", currentMenuTime.startTime);
							args.putString("endTime", currentMenuTime.endTime);
						}
						break;
					default:
				}

				// Automatic mode computes the first available time from now plus the larger lead
				// time; when the helper reports invalid, an alert is shown and the item is not
				// added.
				if (autodeliverytime) {
					StoreDateTimeDialogFragment.DateTimeDeliveryUtils dateTimeDeliveryUtils = new StoreDateTimeDialogFragment.DateTimeDeliveryUtils(args);
					DateTime firstAvaildableDateTime = dateTimeDeliveryUtils.calculateFirstAvailableDateTime(IceCalendarManager.getTrimmedInstance().plusMinutes(Math.max(item.leadTime, leadTime)), mStoreIceModel.CART, type);
					if (!dateTimeDeliveryUtils.isValid()) {
						IceAlertDialog alertDialog = new IceAlertDialog(context);
						alertDialog.setMessage(IceDescriptions.get("stores", "noAvailabilityText"));
						alertDialog.setGrayButton(IceDescriptions.get("stores", "dismissLabel"));
						alertDialog.setGrayButtonClickListener(v -> alertDialog.dismiss());
						alertDialog.show();
					} else {
						orderDateTime = firstAvaildableDateTime;
						if (item.leadTime > leadTime)
						{
							leadTime = item.leadTime;
						}
						
						items.add(item);
						notifyItemsChanged(item, !isUpSell);
					}
				} else {
					// Manual mode adds the item only inside the selection callback, so items and
					// orderDateTime change only once the listener fires.
					StoreDateTimeDialogFragment storeDateTimeDialogFragment = new StoreDateTimeDialogFragment();
					storeDateTimeDialogFragment.setArguments(args);

					storeDateTimeDialogFragment.setOnDateTimeSelectedListener(datetime -> {
						
						orderDateTime = datetime;

						if (item.leadTime > leadTime)
						{
							leadTime = item.leadTime;
						}

						items.add(item);
						notifyItemsChanged(item, !isUpSell);
					});

					// context must be a FragmentActivity here, otherwise the cast throws
					// ClassCastException.
					storeDateTimeDialogFragment.show(((FragmentActivity) context).getSupportFragmentManager(), storeDateTimeDialogFragment.getTag());
				}
			}
		} else {
			
			// With a time already set, only an item with a longer lead time can move it.
			if (item.leadTime > leadTime) 
			{
				// The time moves only if it is earlier than now plus the item's lead time.
				// Example: leadTime 15, item 45, order at now+20; now+20 is before now+45, so it
				// becomes now+20-15+45 = now+50.
				if (orderDateTime.isBefore(IceCalendarManager.getTrimmedInstance().plusMinutes(item.leadTime))) 
				{
					orderDateTime = orderDateTime.minusMinutes(leadTime).plusMinutes(item.leadTime);
				}
				
				// outside the menu hours: move to the menu start on the next day
				StoreMenuTime menu = getMenuTime(orderDateTime);
				// Parsing the menu start with the "h:m a" pattern yields a time on a base date;
				// withYear and withDayOfYear move it onto the order's date before one day is
				// added. Example: order at 11:30 PM, menu 7:00 AM–10:00 PM gives 7:00 AM the next
				// day.
				if (menu != null && !checkMenuTimeValid(orderDateTime, menu)) {
					orderDateTime = IceCalendarManager.getDateTimeFormatICS("h:m a").parseDateTime(menu.startTime).withYear(orderDateTime.getYear()).withDayOfYear(orderDateTime.getDayOfYear()).plusDays(1);
				}
				
				// The cart lead time is raised even when the order time did not need to move.
				leadTime = item.leadTime;
			}
			
			items.add(item);
			notifyItemsChanged(item, !isUpSell);
		}

		// Runs on every path, even when automatic scheduling failed or the dialog is still open,
		// so the value passed can still be null.
		ActivityAccess.getInstance().onDeliveryTimeSelected(orderDateTime);
	}

	/**
	 * Sets up delivery for the first item when the model has delivery info. An empty option list
	 * clears deliveryOption and falls back to the standard path without the upsell flag.
	 */
	private void addItemRemoteDelivery(final Context context, final StoreItem item) {
		if (mStoreIceModel.STORE_DELIVERY_INFO.deliverySelection.options.size() == 0) {
			deliveryOption = "";
			addItemStandard(context, item, false, GlobalSettings.getInstance().scheduleOrdersAutomatically);
			return;
		}

		// Only the first option's id is classified, and the three comparisons ignore case.
		boolean isPoolSideDelivery =
				"poolside".equalsIgnoreCase(mStoreIceModel.STORE_DELIVERY_INFO.deliverySelection.options.get(0).id);
		boolean isTableDelivery =
				"inroom".equalsIgnoreCase(mStoreIceModel.STORE_DELIVERY_INFO.deliverySelection.options.get(0).id);
		boolean isPickupDelivery =
				"pickup".equalsIgnoreCase(mStoreIceModel.STORE_DELIVERY_INFO.deliverySelection.options.get(0).id);

		// A lone table or pickup option is recorded and handed to the standard path; pickup always
		// schedules automatically, whatever the global setting.
		if ((isTableDelivery || isPickupDelivery) && mStoreIceModel.STORE_DELIVERY_INFO.deliverySelection.options.size() == 1) {
			this.deliveryOption = mStoreIceModel.STORE_DELIVERY_INFO.deliverySelection.options.get(0).id;
			addItemStandard(context, item, false, isPickupDelivery || GlobalSettings.getInstance().scheduleOrdersAutomatically);
			return;
		}

		// In all other cases the time is set here from now plus the current lead time, and no
		// dialog is shown.
		orderDateTime = IceCalendarManager.getTrimmedInstance().plusMinutes(leadTime);

		// round up to the next 5-minute mark
		int minute = orderDateTime.getMinuteOfHour();
		// Rounds to the next multiple of five, strictly upward: minute 17 gives 15+5=20, so +3;
		// minute 20 gives 25, so a time already on a mark moves a full 5; minute 58 gives 60, and
		// +2 rolls into the next hour.
		int minuteMatch = ((minute/5)*5)+5;
		int minuteIncrement = minuteMatch - minute;

		orderDateTime = orderDateTime.plusMinutes(minuteIncrement);

		// Same lead-time swap as the SPA path, applied after rounding, so the result may no longer
		// sit on a 5-minute mark.
		if (item.leadTime > leadTime) {
			orderDateTime = orderDateTime.minusMinutes(leadTime).plusMinutes(item.leadTime);
			leadTime = item.leadTime;
		}

		items.add(item);
		// Always passes true as the prompt flag, because this path never receives an upsell flag.
		notifyItemsChanged(item, true);

		// deliveryOption is assigned only after the item was added and listeners were notified, so
		// those listeners still saw the previous value.
		if (mStoreIceModel.STORE_DELIVERY_INFO.deliverySelection.options.size() == 1) {
			deliveryOption = mStoreIceModel.STORE_DELIVERY_INFO.deliverySelection.options.get(0).id;
			if (isPoolSideDelivery) {
				String deliverLocation = IceCache.get(context, "deliveryLocation", "");
				if (!Utility.isStringNullOrEmpty(deliverLocation)) {
					DateTime deliveryExpiration = DateTime.parse(IceCache.get(context, "deliveryExpiration", ""));
					if (deliveryExpiration.isAfterNow()) {
						return;
					}
				}
			}
		}
	}

	/**
	 * Returns true only when delivery info and its selection exist, with exactly one option whose
	 * id is poolside, ignoring case. The || chain checks deliverySelection for null before options
	 * is touched.
	 */
	public boolean showDeliveryLocationDialogIfRequired(Context context) {
		if (mStoreIceModel.STORE_DELIVERY_INFO == null ||
				mStoreIceModel.STORE_DELIVERY_INFO.deliverySelection == null ||
				mStoreIceModel.STORE_DELIVERY_INFO.deliverySelection.options.size() != 1 ||
				!mStoreIceModel.STORE_DELIVERY_INFO.deliverySelection.options.get(0).id.equalsIgnoreCase("poolside")) {
			return false;
		}

		String deliverLocation = IceCache.get(context, "deliveryLocation", "");
		if (!Utility.isStringNullOrEmpty(deliverLocation)) {
			DateTime deliveryExpiration = DateTime.parse(IceCache.get(context, "deliveryExpiration", ""));
			deliveryExpiration.isAfterNow();
		}

		return true;
	}

	/**
	 * List removal drops the first element equal to item. Emptying the cart clears orderDateTime
	 * but keeps leadTime. ActivityAccess is told before the listeners.
	 */
	public void removeItem(StoreItem item)
	{
		IceLogger.d(TAG, "removing item from the " + type.name() + " store: " + item.name);
		
		items.remove(item);
		
		if (items.size() == 0) {
			orderDateTime = null;
		}
		
		ActivityAccess.getInstance().onItemRemoved(item);
		notifyItemsChanged(item, false);
	}

	/**
	 * Resets items, the people count and the order time, then notifies listeners with a null item.
	 * leadTime, deliveryOption and deliverLocation keep their values.
	 */
	public void clearCart() {
		items.clear();
		numPeopleServed = 1;
		orderDateTime = null;

		notifyItemsChanged(null, false);
	}
	
	/**
	 * Matches menus against the scheduled order time when there is one, otherwise against now;
	 * returns null when no menu times are loaded.
	 */
	public StoreMenuTime getMenuTime()
	{
		if (currentMenuTimes != null && currentMenuTimes.size() > 0) {
			DateTime now = IceCalendarManager.getTrimmedInstance();
			DateTime currentDateTime = orderDateTime != null ? orderDateTime : now;
			return getMenuTime(currentMenuTimes, currentDateTime);
		}
		
		return null;

	}
	
	/**
	 * A row whose period equals the day's name is returned at once; otherwise the last DAILY row
	 * seen wins, and null comes back when neither exists. Example: rows [DAILY, MONDAY] give
	 * MONDAY on a Monday and DAILY on a Tuesday. The day comes from the Joda day-of-week number.
	 */
	public static StoreMenuTime getMenuTime(List<StoreMenuTime> menuTimes, DateTime currentDateTime) {
		StoreMenuTime dailyMenu = null;

		if (menuTimes != null && menuTimes.size() > 0) {
			DayOfWeek currentDayOfWeek = DayOfWeek.fromValue(currentDateTime.getDayOfWeek());

			for (StoreMenuTime menu: menuTimes) {
				if (menu.period.equals("DAILY")) {
					dailyMenu = menu;
				}
				if (currentDayOfWeek.getName().equals(menu.period)) {
					return menu;
				}
			}
		}
		return dailyMenu;
	}

	public StoreMenuTime getMenuTime(DateTime currentDateTime) {
		return getMenuTime(currentMenuTimes, currentDateTime);
	}

	/**
	 * Tries up to seven consecutive days at the same time of day and returns the first one with a
	 * matching row, together with that date. With a DAILY row present the first day always
	 * matches; null comes back when nothing matches or no menus are loaded.
	 */
	public StoreMenuAvailability getNextMenuAvailability(DateTime currentDateTime) {
		if (currentMenuTimes != null && currentMenuTimes.size() > 0) {
			for (int i=0;i<7;++i) {
				StoreMenuTime currentMenuTime = getMenuTime(currentMenuTimes, currentDateTime);
				if(currentMenuTime != null) {
					return new StoreMenuAvailability(currentMenuTime, currentDateTime);
				}
				currentDateTime = currentDateTime.plusDays(1);
			}
		}

		return null;
	}

	/**
	 * Only DINING carts are checked; every other store type counts as available.
	 */
	public boolean isMenuAvailableAtOrderTime(List<StoreMenuTime> menuTimes) {

		boolean valid = true;
		if (type.equals(StoreType.DINING)) {			
			valid = checkMenuTimesValid(orderDateTime, menuTimes);
		}

		return valid;
	}

	/**
	 * A null time counts as valid; otherwise a row must exist for that day and the time must fall
	 * within its hours.
	 */
	public boolean checkMenuTimesValid(DateTime dateTime, List<StoreMenuTime> menuTimes) {
		boolean valid = true;
		if (dateTime != null) 
		{
			StoreMenuTime storeMenuTime = getMenuTime(menuTimes, dateTime);
			valid = storeMenuTime != null && checkMenuTimeValid(dateTime, storeMenuTime);
		}

		return valid;
	}
	
	/**
	 * Passing null makes the two-argument version check orderDateTime.
	 */
	public boolean checkMenuTimeValid(StoreMenuTime menuTime) {
		return checkMenuTimeValid(null, menuTime);
	}

	/**
	 * Puts the parsed start and end times on dateTime's own date and zone with withTime, then
	 * accepts start <= dateTime <= end, so both ends are included. Example: for 7:00 AM–10:00 PM,
	 * 10:00 PM passes and 10:01 PM fails.
	 */
	public boolean checkMenuTimeValid(DateTime dateTime, StoreMenuTime menuTime) {
		boolean valid = true;
		
		if (dateTime == null) {
			dateTime = orderDateTime;
		}
		
		IceLogger.d(TAG, "current date: " + IceCalendarManager.printDateTime(dateTime));
				
		DateTime start = dateTime.withTime(IceCalendarManager.getDateTimeFormatICS("h:m a").parseLocalTime(menuTime.startTime));
		IceLogger.d(TAG, "start date: " + IceCalendarManager.printDateTime(start));
		
		DateTime end = dateTime.withTime(IceCalendarManager.getDateTimeFormatICS("h:m a").parseLocalTime(menuTime.endTime));
		IceLogger.d(TAG, "end date: " + IceCalendarManager.printDateTime(end));

		if (dateTime.isEqual(start)) {
			valid = true;
		} else if (dateTime.isAfter(start) && dateTime.isBefore(end)) {
			valid = true;
		} else if (dateTime.isEqual(end)) {
			valid = true;
		} else {
			valid = false;
			IceLogger.d(TAG, "validation failed for  " + start + " <= " + dateTime + " <= " + end);
		}		

		return valid;
	}
	
	/**
	 * Pushes a scheduled time forward to now plus the lead time if it has fallen behind, never
	 * earlier, and returns null when nothing is scheduled. Example: leadTime 30, order 12:10, now
	 * 12:00 gives a minimum of 12:30, so the order moves to 12:30.
	 */
	public DateTime updateOrderDateTime() {
		if (orderDateTime != null) {
			DateTime minOrderDateTime = IceCalendarManager.getTrimmedInstance().plusMinutes(leadTime);
			if (minOrderDateTime.isAfter(orderDateTime)) {
				orderDateTime = minOrderDateTime;
			}
		}

		return orderDateTime;
	}
	
	public StoreType getType()
	{
		return type;
	}
	
	/**
	 * Total is the item prices plus gratuity, tax and service fee; each is recomputed from the
	 * current items on every call, and each add result is stored back into value.
	 */
	public Money getCartTotal()
	{
		Money cartTotal = new Money();
		
		for (StoreItem item : items) {
			cartTotal.value = cartTotal.add(item.getItemTotalPrice());
		}
		
		cartTotal.value = cartTotal.add(getCartGratuity());
		cartTotal.value = cartTotal.add(getCartTax());
		cartTotal.value = cartTotal.add(getCartServiceFee());
		
		return cartTotal;
	}
	
	public Money getCartSubtotal() 
	{
		Money cartTotal = new Money();

		for (StoreItem item : items) {
			cartTotal.value = cartTotal.add(item.getItemTotalPrice());
		}
		
		return cartTotal;
	}
	
	/**
	 * Tax is the sum of item taxes, plus gratuity times the store tax rate when gratuity is
	 * taxable, plus service fee times that rate when the fee is taxable. getCartGratuity and
	 * getCartServiceFee are recomputed for this.
	 */
	public Money getCartTax()
	{
		Money tax = new Money();
		
		for (StoreItem item : items) {
			tax.value = tax.add(item.getItemTotalTax());
		}

		if (mStoreIceModel.STORE_INFO.gratuityTaxable) {
			tax.value = tax.add(getCartGratuity().multiply(mStoreIceModel.STORE_INFO.tax));
		}

		if (mStoreIceModel.STORE_INFO.serviceFeeTaxable) {
			tax.value = tax.add(getCartServiceFee().multiply(mStoreIceModel.STORE_INFO.tax));
		}
		
		return tax;
	}
	
	/**
	 * With "%" the item price total is multiplied by the gratuity value; with any other sign the
	 * flat gratuity value is used as-is, even for an empty cart.
	 */
	public Money getCartGratuity()
	{
		Money gratuity = new Money();

		if (mStoreIceModel.STORE_INFO.gratuitySign.equals("%")) 
		{
			for (StoreItem item : items) {
				gratuity.value = gratuity.add(item.getItemTotalPrice());
			}
			
			gratuity.value = gratuity.multiply(mStoreIceModel.STORE_INFO.gratuity);			
		} else {
			gratuity.value = mStoreIceModel.STORE_INFO.gratuity.value;
		}
		
		return gratuity;
	}
	
	/**
	 * With "%" the fee is multiplied by the subtotal; otherwise the flat fee is added to zero, so
	 * it does not depend on the cart contents.
	 */
	public Money getCartServiceFee()
	{
		Money serviceFee = new Money();
		
		if (mStoreIceModel.STORE_INFO.serviceFeeSign.equals("%")) {
			serviceFee.value = mStoreIceModel.STORE_INFO.serviceFee.multiply(getCartSubtotal()); 
		} else {
			serviceFee.value = serviceFee.add(mStoreIceModel.STORE_INFO.serviceFee);
		}
		
		return serviceFee;
	}

	/**
	 * showPrompt arrives at listeners as their animate argument; item is null after clearCart.
	 */
	public void notifyItemsChanged(StoreItem item, boolean showPrompt) {
		for(OnItemsChangedListener listener : onItemsChangedListeners) {
			listener.onItemsChanged(item, showPrompt);
		}
	}
	
	/**
	 * Uses the guest singleton's name and room and leaves every optional field empty.
	 */
	public boolean submitOrder(Context ctx)
	{
		return submitOrder(ctx, "", GuestUserInfo.getInstance().guestName, GuestUserInfo.getInstance().roomNo, "", "", "", "", "");
	}
		
	public boolean submitOrder(Context ctx, String email, String guestName, String roomNo, String smsPhone, String smsProvider, String phone, String deliveryMethod, String paymentMethod) 
	{
		// Notes are lines that each start with a newline and are appended to every item's
		// instruction, whatever the store type.
		StringBuilder storeNotes = new StringBuilder();

		if (!TextUtils.isEmpty(email)) {
			storeNotes.append("\n").append(IceDescriptions.get("request", "guestEmailHeaderLabel")).append(": ").append(email);
		}

		if (!TextUtils.isEmpty(phone)) {
			storeNotes.append("\n").append(IceDescriptions.get("request", "phoneNumberHeaderLabel")).append(": ").append(phone);
		}

		// The heading is the selection title, or "order type" when there is none. The value is the
		// label of the option whose id matches exactly, falling back to the raw id.
		if (!TextUtils.isEmpty(deliveryOption)) {
			String deliveryDescription;
			String deliveryOptionToPrint = deliveryOption;

			if (mStoreIceModel.STORE_DELIVERY_INFO == null || mStoreIceModel.STORE_DELIVERY_INFO.deliverySelection == null || TextUtils.isEmpty(mStoreIceModel.STORE_DELIVERY_INFO.deliverySelection.title)) {
				deliveryDescription = "order type";
			} else {
				deliveryDescription = mStoreIceModel.STORE_DELIVERY_INFO.deliverySelection.title;

				if (mStoreIceModel.STORE_DELIVERY_INFO.deliverySelection.options != null) {
					for (StoreRemoteDeliveryOption option : mStoreIceModel.STORE_DELIVERY_INFO.deliverySelection.options) {
						if (deliveryOption.equals(option.id)
								&& !TextUtils.isEmpty(option.label)) {
							deliveryOptionToPrint = option.label;
							break;
						}
					}
				}
			}

			storeNotes.append("\n").append(deliveryDescription).append(": ").append(deliveryOptionToPrint);
		}

		if (!TextUtils.isEmpty(paymentMethod)) {
			storeNotes.append("\n").append(paymentMethod);
		}

		if (!TextUtils.isEmpty(deliveryMethod)) {
			storeNotes.append("\n").append(deliveryMethod);
		}

		// The request time is printed in UTC, whatever the zone of orderDateTime.
		DateTimeFormatter xmlDateTimeFormatter = IceCalendarManager.getDateTimeFormatICS("E MMM d H:mm:ss yyyy z").withZoneUTC();
		
		XMLRequestBuilder xml = new XMLRequestBuilder();
		// Header tags shared by all store types; each money amount here is recomputed from the
		// current items.
		xml.writeTag("StoreId", storeId);
		xml.writeTag("GuestId", GuestUserInfo.getInstance().guestUserId);
		xml.writeTag("GuestName", guestName);
		xml.writeTag("RoomNumber", roomNo);
		xml.writeTag("Location", deliverLocation);
		// "1" only when an SMS phone was given.
		xml.writeTag("IfSmsRequest", Utility.isStringNullOrEmpty(smsPhone) ? "0" : "1");
		xml.writeTag("SmsPhone", smsPhone);
		xml.writeTag("SmsProvider", smsProvider);
		xml.writeTag("IfPreRequest", "");
		xml.writeTag("LanguageId", PropertyLanguage.getInstance().getLanguageId(ctx));
		xml.writeTag("SubTotal", getCartSubtotal().toExactString());
		xml.writeTag("Gratuity", getCartGratuity().toExactString());
		xml.writeTag("DeliveryFee", getCartServiceFee().toExactString());
		xml.writeTag("Tax", getCartTax().toExactString());
		xml.writeTag("TotalPrice", getCartTotal().toExactString());

		// Each type writes its own item list; a type without a case here writes no items at all.
		switch(type) {
			case REQUEST_ITEM:
				xml.startTag("reqItemList");
				for (StoreItem item : items) {
					xml.startTag("selectedItemData");
					xml.writeTag("ItemId", item.id);
					xml.writeTag("ItemNum", Integer.toString(item.quantity));

					String instructions = item.buildFullInstructions();
					xml.writeTag("instruction", instructions + storeNotes.toString());

					xml.endTag("selectedItemData");
				}

				xml.endTag("reqItemList");
				break;
			// Laundry, custom and spa all write only the first selected modifier of each option
			// set.
			case LAUNDRY_VALET:
				xml.startTag("laundryList");
				for (StoreItem item : items) {
					xml.startTag("selectedItemData");
					xml.writeTag("ItemId", item.id);
					xml.writeTag("ItemNum", Integer.toString(item.quantity));

					String instructions = item.buildFullInstructions();
					xml.writeTag("instruction", instructions + storeNotes.toString());
					xml.writeTag("selectedUpgradeId", item.getSelectedUpgradeId());

					xml.startTag("OptionSetList");
					for (OptionSet optionSet : item.optionSets) {
						for (OptionSetModifier optionSetModifier : optionSet.modifiers) {
							// The break leaves only the modifier loop, so the next option set is
							// still scanned.
							if (optionSetModifier.selected) {
								xml.startTag("selectedOptionData");
								xml.writeTag("selectedOption", optionSet.name);
								xml.writeTag("selectedContent", optionSetModifier.name);
								xml.writeTag("selectedOptionPrice", optionSetModifier.price.toExactString());
								xml.endTag("selectedOptionData");
								break;
							}
						}
					}
					xml.endTag("OptionSetList");
					xml.endTag("selectedItemData");
				}
				xml.endTag("laundryList");
				break;
			case CUSTOM:
				// Custom stores also send the model's menu id before the item list.
				xml.writeTag("MainMenuId", mStoreIceModel.CUSTOM_STORE_MENU_ID);
				xml.startTag("StoreList");
				for (StoreItem item : items) {
					xml.startTag("selectedItemData");
					xml.writeTag("ItemId", item.id);
					xml.writeTag("ItemNum", Integer.toString(item.quantity));

					String instructions = item.buildFullInstructions();
					xml.writeTag("instruction", instructions + storeNotes.toString());
					xml.writeTag("selectedUpgradeId", item.getSelectedUpgradeId());

					xml.startTag("OptionSetList");
					for (OptionSet optionSet : item.optionSets) {
						for (OptionSetModifier optionSetModifier : optionSet.modifiers) {
							if (optionSetModifier.selected) {
								xml.startTag("selectedOptionData");
								xml.writeTag("selectedOption", optionSet.name);
								xml.writeTag("selectedContent", optionSetModifier.name);
								xml.writeTag("selectedOptionPrice", optionSetModifier.price.toExactString());
								xml.endTag("selectedOptionData");
								break;
							}
						}
					}
					xml.endTag("OptionSetList");
					xml.endTag("selectedItemData");
				}
				xml.endTag("StoreList");
				break;
			case SPA:
				// Spa items carry their own date and time from itemDateTime, separate from the
				// cart's RequestDateTime.
				xml.writeTag("Integrate", mStoreIceModel.STORE_INFO.integrated ? "1" : "0");
				xml.writeTag("GuestPhone", phone);
				xml.startTag("spaList");
					for (StoreItem item : items) {
						xml.startTag("selectedItemData");
							xml.writeTag("ItemId", item.id);
							xml.writeTag("ItemNum", Integer.toString(item.quantity));

							String instructions = item.buildFullInstructions();
							xml.writeTag("instruction", instructions + storeNotes.toString());

							xml.writeTag("spaDate", IceCalendarManager.printDateTime(item.itemDateTime, "MMM dd, yyyy"));
							xml.writeTag("spaTime", IceCalendarManager.printDateTime(item.itemDateTime, "h:m a"));
							xml.writeTag("subMenuId", item.subMenuId);
							xml.writeTag("topMenuId", item.topMenuId);
							xml.writeTag("ReservationId", item.reservationId);
							xml.writeTag("selectedUpgradeId", item.getSelectedUpgradeId());

							xml.startTag("OptionSetList");
							for (OptionSet optionSet : item.optionSets) {
								for (OptionSetModifier optionSetModifier : optionSet.modifiers) {
									if (optionSetModifier.selected) {
										xml.startTag("selectedOptionData");
											xml.writeTag("selectedOption", optionSet.name);
											xml.writeTag("selectedContent", optionSetModifier.name);
											xml.writeTag("selectedOptionPrice", optionSetModifier.price.toExactString());
										xml.endTag("selectedOptionData");
										break;
									}
								}
							}
							xml.endTag("OptionSetList");

						xml.endTag("selectedItemData");
					}
				xml.endTag("spaList");
				break;
			case DINING:			
				// Dining sends the full nested modifier tree through buildOptionSetXML and leaves
				// the upgrade tags empty.
				xml.writeTag("NumPeople", Integer.toString(numPeopleServed));
				xml.startTag("diningList");
				for (StoreItem item : items) {

					xml.startTag("selectedItemData");
						xml.writeTag("ItemId", item.id);
						xml.writeTag("ItemName", item.name);
						xml.writeTag("ItemNum", Integer.toString(item.quantity));
						xml.writeTag("Price", item.price.toExactString());
						xml.writeTag("Tax", item.taxes.toExactString());
						xml.writeTag("subMenuId", item.subMenuId);
						xml.writeTag("topMenuId", item.topMenuId);

						String instructions = item.buildFullInstructions();
						xml.writeTag("instruction", instructions + storeNotes.toString());

						xml.writeTag("Upsell", item.upsell ? "true" : "false");

						xml.writeTag("selectedUpgradeId", "");
						xml.writeTag("selectedUpgradeName", "");
						xml.writeTag("selectedUpgradePrice", "");

						buildOptionSetXML(item.optionSets, xml);

					xml.endTag("selectedItemData");
				}
				xml.endTag("diningList");
				
				break;
		}		
		
		// The service path is chosen by store type. The result is read from
		// mXmlResponse.getResult().
		xml.writeTag("RequestDateTime", xmlDateTimeFormatter.print(orderDateTime));
		ServiceXmlResponse orderResponse = Utility.makeCallXML(GlobalSettings.getInstance().icsUrl + type.getStoreSaveOrder(), xml.toString());

		// A receipt is saved only after a successful call, for a global user, and only when
		// deliveryOption is exactly "pickup"; unlike the case-insensitive check in
		// addItemRemoteDelivery, case matters here.
		if (orderResponse.mXmlResponse.getResult() && GlobalSettings.getInstance().isGlobalUser && "pickup".equals(deliveryOption)) {
			storeRequestInfoItem(ctx, guestName, roomNo, storeNotes.toString());
		}

		return (orderResponse.mXmlResponse.getResult());
	}

	/**
	 * Builds a plain-text receipt: guest, room, notes, a dashed item table and a line of totals.
	 * It is inserted into the receipt database with the store name, the order time and the current
	 * time. Its item rows come from mStoreIceModel.CART, not from this.items.
	 */
	private void storeRequestInfoItem(final Context context, final String guestName, final String roomNo, String storeNotes) {

		final StringBuilder receiptString = new StringBuilder();

		if (!TextUtils.isEmpty(guestName)) {
			receiptString.append(guestName);
		}

		if (!TextUtils.isEmpty(roomNo)) {
			receiptString.append('\n').append(IceDescriptions.get("ICSNotifications" ,"Common", "room")).append(": ").append(roomNo);
		}

		receiptString.append('\n').append(storeNotes);
		receiptString.append('\n').append("---------------------------------------------------------");
		receiptString.append('\n').append("  ").append(IceDescriptions.get("ICSNotifications" ,"Store", "quantity")).append("        ").append(IceDescriptions.get("ICSNotifications" ,"Store", "item")).append("         ").append(IceDescriptions.get("ICSNotifications" ,"Store", "price"));
		receiptString.append('\n').append("---------------------------------------------------------");

		for(StoreItem storeItem : mStoreIceModel.CART.getItems()) {
			receiptString.append('\n').append(storeItem.quantity).append("   ").append(storeItem.name).append("   ").append(storeItem.price.toCurrencyString());
			receiptString.append('\n');

			String instructions = storeItem.buildFullInstructions();

			if (!TextUtils.isEmpty(instructions)) {
				receiptString.append(IceDescriptions.get("ICSNotifications" ,"Store", "instructions")).append(": ").append(instructions).append('\n');
			}

			receiptString.append("---------------------------------------------------------");
		}

		receiptString.append('\n');

		if (type == StoreType.DINING) {
			receiptString.append(IceDescriptions.get("ICSNotifications" ,"Store", "peopleEating")).append(": ").append(numPeopleServed).append('\n');
		}

		receiptString
				.append(IceDescriptions.get("ICSNotifications" ,"Store", "subTotal")).append(" = ").append(getCartSubtotal().toCurrencyString()).append(" ")
				.append(IceDescriptions.get("ICSNotifications" ,"Store", "gratuity")).append(" = ").append(getCartGratuity().toCurrencyString()).append(" ")
				.append(IceDescriptions.get("ICSNotifications" ,"Store", "delFee")).append(" = ").append(getCartServiceFee().toCurrencyString()).append(" ")
				.append(IceDescriptions.get("ICSNotifications" ,"Store", "tax")).append(" = ").append(getCartTax().toCurrencyString()).append(" ")
				.append(IceDescriptions.get("ICSNotifications" ,"Store", "totalPrice")).append(" = ").append(getCartTotal().toCurrencyString())
				.append('\n');

		DatabaseClient.getInstance(context).getReceiptDatabase().requestedInfoItemDao().insert(new RequestedInfoItem(null, mStoreIceModel.STORE_INFO.name, receiptString.toString(), orderDateTime.toDate(), new Date()));
	}
	
	/**
	 * Writes one ModifierList per level. A group is opened at its first selected modifier, so
	 * option sets with no selection add nothing, and every selected modifier is written. Each
	 * modifier then recurses into its own option sets inside ModifierInfo, which writes an empty
	 * ModifierList when none of them has a selection.
	 */
	private void buildOptionSetXML(List<OptionSet> optionSets, XMLRequestBuilder xml)
	{		
		xml.startTag("ModifierList");
		for (OptionSet optionSet : optionSets) 
		{
			boolean opened = false;
			for (OptionSetModifier optionSetModifier : optionSet.modifiers) 
			{				
				if (optionSetModifier.selected) 
				{
					if (!opened) 
					{
						xml.startTag("ModifierGroup");
							xml.writeTag("ModGrpId", optionSet.id);
							xml.writeTag("Title", optionSet.name);
							xml.startTag("Modifiers");
						
						opened = true;
					}
					
					xml.startTag("ModifierInfo");
					xml.writeTag("ItemId", optionSetModifier.id);
					xml.writeTag("ItemName", optionSetModifier.name);
					xml.writeTag("Price", optionSetModifier.price.toExactString());
					xml.writeTag("Tax", optionSetModifier.tax.toExactString());					
					
					buildOptionSetXML(optionSetModifier.modifierOptionSets, xml);
					
					xml.endTag("ModifierInfo");
				}
			}

			if (opened) 
			{
				xml.endTag("Modifiers");
				xml.endTag("ModifierGroup");
			}
		}
		xml.endTag("ModifierList");
	}
	
	/**
	 * Registering the same listener twice makes it receive each notification twice; remove drops
	 * one occurrence.
	 */
	public void addOnItemsChangedListeners(OnItemsChangedListener onItemsChangedListener) {
		onItemsChangedListeners.add(onItemsChangedListener);
	}
	public void removeOnItemsChangedListeners(OnItemsChangedListener onItemsChangedListener) { onItemsChangedListeners.remove(onItemsChangedListener); }

	/**
	 * itemChanged is null when the whole cart was cleared.
	 */
	public interface OnItemsChangedListener {
		void onItemsChanged(StoreItem itemChanged, boolean animate);
	}
}
