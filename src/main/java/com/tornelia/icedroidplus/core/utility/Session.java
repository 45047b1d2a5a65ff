/*
 * Keeps one process-wide guest session that loads languages, guest login, home info, hotel info
 * and descriptions on an executor at init, then refreshes the user, messages and menus on demand.
 * The singleton comes from a replaceable factory, and each init or factory change can swap it.
 * Listeners live in static lists. The post methods notify them only when the calling instance is
 * still the current singleton and the load flags they check are set. Messages are merged from a
 * digital-key SDK source and the ICS server and sorted newest first. Unread counts come from a
 * SharedPreferences read cache that is tied to one guest id. update does nothing until init has
 * run.
 */
package com.tornelia.icedroidplus.core.utility;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.activities.BluetoothReconnectDialogActivity;
import com.tornelia.icedroidplus.core.application.IceApp;
import com.tornelia.icedroidplus.core.application.IceAllatroGlue;
import com.tornelia.icedroidplus.core.domain.CardMenu;
import com.tornelia.icedroidplus.core.domain.GenericMenu;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.domain.HomeInfo;
import com.tornelia.icedroidplus.core.domain.HotelInformation;
import com.tornelia.icedroidplus.core.global.domain.GuestReservation;
import com.tornelia.icedroidplus.core.global.domain.Message;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.messaging.CloudMessagingHelper;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.global.utility.device.DeviceSdkWrapper;
import com.tornelia.icedroidplus.core.global.utility.device.EsperDeviceSdkWrapper;
import com.tornelia.icedroidplus.core.global.utility.device.ExternalStorageUserDataCleaner;
import com.tornelia.icedroidplus.core.global.utility.device.NoOpDeviceSdkWrapper;
import com.tornelia.icedroidplus.core.mobilekey.persistence.KcsMessage;
import com.tornelia.icedroidplus.core.utility.listeners.OnSessionCreatedListener;
import com.tornelia.icedroidplus.core.utility.listeners.OnSessionUpdatedListener;
import com.allatro.mobilesdk.digitalkey.api.OfferMessage;
import com.allatro.mobilesdk.digitalkey.api.UserMessagesGroup;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Flowable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import org.joda.time.DateTime;
import org.threeten.bp.Instant;

public class Session {
	public static final String TAG = "Session";

	/**
	 * Supplies the Session type used by the singleton, setSessionFactory and init with requestNew,
	 * so a subclass can override the protected hooks.
	 */
	public interface Factory {
		Session newInstance();
	}

	private static Factory sFactory = Session::new;

	/**
	 * Swaps the singleton for a fresh instance at once. The old instance's pending tasks then fail
	 * the this == sSession checks in the post methods and stop notifying. The new instance has
	 * hasInit false, so the next init loads everything again.
	 */
	public static void setSessionFactory(Factory sessionFactory) {
		sFactory = sessionFactory;
		sSession = sFactory.newInstance();
	}

	/**
	 * Static so listeners survive replacement of the singleton. Copy-on-write so background tasks
	 * can iterate while other threads add or remove.
	 */
	private static final List<OnSessionCreatedListener> mOnSessionCreatedListeners = new CopyOnWriteArrayList<>();
	private static final List<OnSessionUpdatedListener> mOnSessionUpdatedListeners = new CopyOnWriteArrayList<>();

	public List<GenericMenu> mMenus;
	public List<Message> mMessages;
	public int mUnreadMessageCount;

	public GuestReservation mGuestReservation;

	/**
	 * Must stay below sFactory: static fields initialize in textual order, and sFactory would
	 * still be null here if it were declared later.
	 */
	private static Session sSession = sFactory.newInstance();
	public static Session getInstance() {
		return sSession;
	}

	/**
	 * Set from background tasks. postDataLoaded waits for languages, home info, hotel info and
	 * initial user; postDataUpdated waits for user and menus.
	 */
	boolean mLoadedLanguages;
	boolean mLoadedHomeInfo;
	boolean mLoadedHotelInformation;
	boolean mLoadedUser;
	boolean mLoadedMenus;
	boolean mLoadedMessages;
	boolean mLoadedInitialUser;
	/**
	 * Starts true and is only ever ANDed down or set false by load steps, so one failed step marks
	 * the whole round as failed; update resets it to true.
	 */
	boolean mLoadedSuccessfully = true;
	boolean hasInit = false;

	/**
	 * Maps a caller's location string to the time in millis of its last accepted update, for the
	 * one-second throttle.
	 */
	private final Map<String, Long> mUpdateTimeTracker = new HashMap<>();

	private final ExternalStorageUserDataCleaner externalStorageUserDataCleaner = new ExternalStorageUserDataCleaner();

	// *************************************************************************
	// region Initialization

	@Deprecated
	public static void create(final Context context, boolean requestNew) {
		// Uses the shared AsyncTask pool and no reservation, so login goes through
		// loadGuestUserInfo rather than the reservation path.
		init(context, requestNew, AsyncTask.THREAD_POOL_EXECUTOR, null);
	}

	/**
	 * Synchronized on the class. Without requestNew and after an earlier init it only re-posts,
	 * which notifies only if every init flag is already set. Otherwise the instance becomes the
	 * singleton before any task starts, so its post calls pass the current-instance check.
	 */
	public static synchronized void init(final Context context, boolean requestNew, Executor executor,
										 GuestReservation guestReservation) {
		if(!requestNew && sSession.hasInit) {
			sSession.postDataLoaded();
		} else {
			final Session session = requestNew ? sFactory.newInstance() : sSession;
			session.hasInit = true;
			sSession = session;
			session.mGuestReservation = guestReservation;

			// Languages and login run first because home info and descriptions both need
			// languageId; those two are scheduled from inside this task, while hotel info runs in
			// parallel.
			executor.execute(() -> {
				// First Task: Get and store Guest
				try {
					PropertyLanguage.getInstance().load(context,
							GlobalSettings.getInstance().icsUrl + "WSSystemFunction.asmx/getLanguages");
					String languageId = PropertyLanguage.getInstance().getLanguageId(context);
					session.mLoadedLanguages = true;

					// Example: if findById finds no language for the id, the flag becomes false,
					// login is skipped and failure is posted, yet home info and descriptions are
					// still scheduled.
					session.mLoadedSuccessfully = session.mLoadedSuccessfully
							&& PropertyLanguage.getInstance().findById(languageId) != null;

					if(session.mLoadedSuccessfully) {
						GuestUserInfo.getInstance().clearUser();

						// mLoadedInitialUser is set even when login fails, so postDataLoaded can
						// still fire and report false through mLoadedSuccessfully.
						final boolean loggedIn = session.performLogin(context, languageId);
						session.mLoadedSuccessfully = session.mLoadedSuccessfully && loggedIn;

						session.mLoadedInitialUser = true;
					} else {
						// With no user loaded postDataLoaded never notifies, so the failure is sent here.
						session.postSessionInitFailed();
					}

					// Second Task: Get Home Information
					executor.execute(() -> {
						try {
							// Home info and hotel info both call postDataLoaded; only the one that
							// finishes with all four flags set gets past its guard.
							if (HomeInfo.getInstance().loadHomeInfo(context, languageId)) {
								session.mLoadedHomeInfo = true;
								session.postDataLoaded();
							} else {
								session.mLoadedHomeInfo = false;
								session.mLoadedSuccessfully = false;
								session.postSessionInitFailed();
							}
						} catch (Throwable t) {
							IceLogger.e(TAG, "Failure", t);
							session.mLoadedHomeInfo = false;
							session.mLoadedSuccessfully = false;
							session.postSessionInitFailed();
						}
					});

					//Third Task: Get ICE Descriptions
					executor.execute(() -> {
						try {
							// Clearing mLoadedLanguages keeps postDataLoaded from ever notifying
							// for this session; a thrown exception here is only logged and leaves
							// the flags unchanged.
							if (!IceDescriptions.loadICEDescriptions(context, languageId)) {
								session.mLoadedLanguages = false;
								session.mLoadedSuccessfully = false;
								session.postSessionInitFailed();
							}
						} catch (Throwable t) {
							IceLogger.e(TAG, "Failure", t);
						}
					});
				} catch (Throwable t) {
					// Covers failures in language loading and login; the home info and description
					// tasks are then never scheduled, so mLoadedHomeInfo stays false.
					IceLogger.e(TAG, "Failure", t);
					session.mLoadedInitialUser = false;
					session.mLoadedSuccessfully = false;
					session.postSessionInitFailed();
				}
			});

			// Fourth Task: Get Hotel Information
			executor.execute(() -> {
				try {
					// Runs at the same time as the first task; finishing without an exception
					// counts as loaded.
					HotelInformation.getInstance().loadHotelInformation(context);
					session.mLoadedHotelInformation = true;
					session.postDataLoaded();
				} catch(Throwable t) {
					IceLogger.e(TAG, "Failure", t);
					session.mLoadedHotelInformation = false;
					session.mLoadedSuccessfully = false;
					session.postSessionInitFailed();
				}
			});
		}
	}

	public void update(final Context context, final boolean force, String location) {
		update(context, force, location, AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Requires init first. The reload decision is made on the caller's thread, and the loading
	 * work runs on the executor.
	 */
	public void update(final Context context, final boolean force, String location, Executor executor) {
		if (!hasInit) {
			IceLogger.e(TAG, "Session has not init yet");
			return;
		}

		mLoadedSuccessfully = true;
		final long nowMillis = System.currentTimeMillis();

		// Throttle per location. Example: calls with the same location at 5000 and 5600 ms: the
		// second returns because 5000 > 4600; a call at 6001 proceeds because 5000 > 5001 is
		// false.
		long throttled = nowMillis - 1000L;
		//prevent multiple requests at the same time from same caller.
		Long lastUpdateTime = mUpdateTimeTracker.get(location);
		if (lastUpdateTime != null && lastUpdateTime > throttled) {
			return;
		}
		mUpdateTimeTracker.put(location, nowMillis);

		final long lastUpdateMillis = IceCache.get(context, "lastSessionUpdateMillis", -1L);
		// The cached timestamp defaults to -1, so the first run ever exceeds any positive
		// interval. A reload also happens when forced, when messages or menus were never loaded,
		// or when there is no guest id.
		final boolean shouldReload = force
				|| mMessages == null
				|| mMenus == null
				|| nowMillis - lastUpdateMillis >= GlobalSettings.getInstance().updateInterval
				|| Utility.isStringNullOrEmpty(GuestUserInfo.getInstance().guestUserId);

		executor.execute(() -> {
			if (shouldReload) {
				// Cleared so postDataUpdated waits until both login and menus finish in this
				// round.
				mLoadedUser = false;
				mLoadedMessages = false;
				mLoadedMenus = false;

				final String languageId = PropertyLanguage.getInstance().getLanguageId(context);
				mLoadedUser = performLogin(context, languageId);
				// We're successful if we loaded the user prior to or during this call
				mLoadedSuccessfully = mLoadedSuccessfully && mLoadedUser;

				// Both run asynchronously, so the timestamp below records when they were started,
				// not when they finished.
				updateMessages(context, executor);
				updateMenus(context, executor);

				IceCache.put(context, "lastSessionUpdateMillis", System.currentTimeMillis());
			} else {
				// Re-notifies with existing data; postDataUpdated still depends on mLoadedUser and
				// mLoadedMenus from an earlier round.
				postDataUpdated(context);
				postMessagesUpdated(context);
			}
		});
	}

	/** Fetch user information, potentially notify
	 * @return true if successful
	 */
	public boolean performLogin(Context context, String languageId) {
		// Captured before loading so a switch to a different guest can be detected afterwards.
		final String previousUserId = GuestUserInfo.getInstance().guestUserId;

		// Log in using the guest reservation if one was given
		boolean loaded;
		if (mGuestReservation != null) {
			loaded = GuestUserInfoStorage.loadGuestUserInfoByGNR(mGuestReservation,
					GlobalSettings.getInstance().icsUrl, languageId);
		} else {
			loaded = GuestUserInfoStorage.loadGuestUserInfo(languageId);
		}

		if(loaded) {
			checkUnreadMessagesCache(context);

			final GuestUserInfo guestUserInfo = GuestUserInfo.getInstance();
			IceLogger.d(TAG, "user: [" + guestUserInfo.guestUserId + "] name: [" + guestUserInfo.guestName
					+ "] error: [" + guestUserInfo.errorMessage + "]");

			// A guest switch is detected only when a previous id existed, so a first login never
			// triggers this. On a switch, cached data and the previous guest's messages are
			// cleared and cloud messaging registers again for the new guest.
			if (!Utility.isStringNullOrEmpty(previousUserId) && !previousUserId.equals(guestUserInfo.guestUserId)) {
				guestUserInfo.clearCachedData();
				resetInRoomSettings(context, true);

				// Clear out the previous guest's messages
				mLoadedMessages = true;
				mMessages = Collections.emptyList();
				postMessagesUpdated(context);

				CloudMessagingHelper.initCloudMessaging(context, CloudMessagingHelper::registerWithIcs);
			}
		}

		// Listeners get the raw load result before the guest id check below.
		postGuestUserUpdated(loaded);

		// If we couldn't get a guest, still load anything possible and return false.
		if(Utility.isStringNullOrEmpty(GuestUserInfo.getInstance().guestUserId)) {
			if (loaded) {
				postGuestUserUnavailable();
			}
			return false;
		} else {
			// If we somehow fail to log this user in, reset room settings.
			if (!loaded) {
				GuestUserInfo.getInstance().clearCachedData();
				resetInRoomSettings(context, true);
			}

			return true;
		}
	}

	// *************************************************************************
	// region Updates

	public void updateMessages(final Context context, final Executor executor) {
		// Subscribes and observes on the given executor; onErrorComplete drops the error because
		// updateMessages already logs it and posts in doOnError.
		Completable completable = updateMessages(context);

		// Errors are ignored here
		completable.subscribeOn(
				Schedulers.from(executor)
		).observeOn(
				Schedulers.from(executor)
		).onErrorComplete()
				.subscribe();
	}

	/**
	 * Empty when no SDK is available. It first replaces the persisted reservations with the SDK's
	 * active list; failures there are logged and the stored list is used anyway. Reservations are
	 * queried one at a time, a failing one contributes no messages, and only parents that are
	 * offer messages current at this moment are kept and wrapped as KcsMessage.
	 */
	private Flowable<Message> fetchKcsMessages(final Context context) {
		final IceAllatroGlue allatroGlue = IceApp.get(context).getIceAllatroGlue();

		return allatroGlue.maybeGetSdk()
				.toFlowable()
				.flatMap(sdk -> sdk.getActiveReservationsList()
						.flatMapCompletable(r -> allatroGlue.getMobileKeyStatePersister().replaceReservations(r))
						.doOnError(e -> IceLogger.e(TAG, "Failed to fetch reservations", e))
						.onErrorComplete()
						.andThen(allatroGlue.getMobileKeyStatePersister().getAllReservations())
						.flatMapPublisher(reservations -> {
							if (reservations.isEmpty()) {
								return Flowable.empty();
							}
							return Flowable.fromIterable(reservations)
									.concatMapSingle(r -> sdk.getMessagesForReservation(r.getId())
											.onErrorReturn(e -> {
												IceLogger.e(TAG, "Failed to fetch KCS messages for " + r.getId(), e);
												return Collections.emptyList();
											})
									)
									.flatMapIterable(m -> m)
									.map(UserMessagesGroup::getParent)
									.filter(m -> m instanceof OfferMessage && ((OfferMessage) m).isActual(Instant.now()))
									.map(KcsMessage::new)
									.cast(Message.class);
						}))
				.doOnError(e -> IceLogger.e(TAG, "Failed to fetch KCS messages", e))
				.onErrorResumeNext(Flowable.empty());
	}

	/**
	 * Posts guest id and language id to one of two endpoints, chosen by the guestMessages setting.
	 * A non-success response gives no messages, and a thrown error ends as an empty stream. The
	 * blocking post runs on the subscribing thread.
	 */
	private Flowable<Message> fetchIcsMessages(final Context context) {
		return Single.fromCallable(() -> {
			List<Message> result = Collections.emptyList();

			JSONBuilder jsonBuilder = new JSONBuilder();
			jsonBuilder.addField("guestId", GuestUserInfo.getInstance().guestUserId);
			jsonBuilder.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));

			final ServiceResponse response;
			if(GlobalSettings.getInstance().guestMessages) {
				response = Utility.post(GlobalSettings.getInstance().icsUrl + "WSGuestUser.asmx/getUserAllMessages",
						jsonBuilder.toString());
			} else {
				response= Utility.post(GlobalSettings.getInstance().icsUrl + "WSGuestUser.asmx/getUserMessageBank",
						jsonBuilder.toString());
			}
			if(response.success()) {
				result = Message.parseJsonList(response.mResponse);
			}

			return result;
		})
				.flattenAsFlowable(m -> m)
				.doOnError(e -> IceLogger.e(TAG, "Failed to fetch ICS messages", e))
				.onErrorResumeNext(Flowable.empty());
	}

	public Completable updateMessages(final Context context) {
		// Both sources resume to empty on error, so a failure in one still lets the other's
		// messages through.
		return Flowable.merge(fetchKcsMessages(context), fetchIcsMessages(context))
				.toSortedList((m1, m2) -> {
					DateTime d1 = m1.sendDateTime;
					DateTime d2 = m2.sendDateTime;
					// Reference equality covers both-null and same-instance cases; equal but
					// distinct dates reach compareTo, which gives 0. Order is nulls first, then
					// newest first: send times 10, null and 30 sort as null, 30, 10.
					if (d1 == d2) {
						return 0;
					} else if (d1 == null) {
						return -1;
					} else if (d2 == null) {
						return 1;
					} else {
						return d2.compareTo(d1);
					}
				})
				.doOnSuccess(messages -> {
					// The read cache is checked before posting so a new guest's stale read marks
					// are cleared before the unread count is computed.
					mMessages = messages;
					mLoadedMessages = true;
					checkUnreadMessagesCache(context);
					postMessagesUpdated(context);
				})
				.doOnError(e -> {
					IceLogger.e(TAG, "Failed to fetch messages", e);
					// We fail if we have no messages loaded, but can proceed if have any messages (even old ones)
					mLoadedMessages = mMessages != null;
					checkUnreadMessagesCache(context);
					postMessagesUpdated(context);
				})
				.ignoreElement();
	}

	/**
	 * On failure the old menus are kept and counted as loaded if any exist, but
	 * mLoadedSuccessfully becomes false. It always posts, which fires only if mLoadedUser is also
	 * set.
	 */
	protected void updateMenus(final Context context, final Executor executor) {
		executor.execute(() -> {
			JSONBuilder jsonBuilder = new JSONBuilder();
			jsonBuilder.addField("guestId", GuestUserInfo.getInstance().guestUserId);
			jsonBuilder.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));
			jsonBuilder.addField("device", GlobalSettings.getInstance().deviceId);

			ServiceResponse response = Utility.post(GlobalSettings.getInstance().icsUrl + "WSSystemFunction.asmx/getUserMainMenus",
					jsonBuilder.toString());
			mLoadedSuccessfully = mLoadedSuccessfully && response.success();
			if(response.success()) {
				mMenus = CardMenu.parseJsonList(response.mResponse);
				mLoadedMenus = true;
			} else {
				mLoadedMenus = mMenus != null;
			}
			postDataUpdated(context);
		});
	}

	// *************************************************************************
	// region Messages Read

	public int getMessageUnreadCount(Context context) {
		// Counts messages whose messageId has no entry in the read cache, stores the count in
		// mUnreadMessageCount and returns it. The local copy keeps iteration on one list if
		// mMessages is replaced meanwhile.
		int unread = 0;
		SharedPreferences messageReadCache = context.getSharedPreferences(context.getString(R.string.messages_read_cache), 0);
		final List<Message> messages = mMessages;
		if(messages != null) for(Message message : messages) {
			if(null == messageReadCache.getString(message.messageId, null)) {
				unread++;
			}
		}
		return mUnreadMessageCount = unread;
	}

	// *************************************************************************
	// region Update Callbacks

	protected synchronized void postSessionInitFailed() {
		// Every failing init step calls this, so listeners can receive false more than once for
		// one init.
		if(this == sSession && !mLoadedSuccessfully) {
			for(OnSessionCreatedListener listener : mOnSessionCreatedListeners) {
				listener.onSessionCreated(false);
			}
		}
	}

	/**
	 * Fires only after all four init loads have set their flags and only for the current
	 * singleton; the outcome travels in mLoadedSuccessfully.
	 */
	protected synchronized void postDataLoaded() {
		if(!mLoadedHomeInfo || !mLoadedHotelInformation || !mLoadedLanguages
				|| !mLoadedInitialUser) {
			return;
		}

		if(this != sSession) {
			return;
		}

		for(OnSessionCreatedListener listener : mOnSessionCreatedListeners) {
			listener.onSessionCreated(mLoadedSuccessfully);
		}
	}

	protected synchronized void postMessagesUpdated(Context context) {
		if(this != sSession) {
			return;
		}

		// Recomputed on every post so listeners always get a count that matches the current list
		// and read cache.
		final int unreadMessageCount = getMessageUnreadCount(context);
		for(OnSessionUpdatedListener listener : mOnSessionUpdatedListeners) {
			listener.onMessagesUpdated(mLoadedMessages, unreadMessageCount);
		}
	}

	protected synchronized void postDataUpdated(Context context) {
		// Needs both the user and the menus of the current round; each listener then gets
		// onMenusUpdated followed by onSessionUpdated.
		if(!mLoadedUser || !mLoadedMenus) {
			return;
		}

		if(this != sSession) {
			return;
		}

		for(OnSessionUpdatedListener listener : mOnSessionUpdatedListeners) {
			listener.onMenusUpdated(mLoadedSuccessfully);
			listener.onSessionUpdated(mLoadedSuccessfully);
		}

	}

	protected synchronized void postGuestUserUpdated(boolean loadedSuccessfully) {
		if(this != sSession) {
			return;
		}

		for(OnSessionUpdatedListener listener : mOnSessionUpdatedListeners) {
			listener.onUserUpdated(loadedSuccessfully);
		}
	}

	protected synchronized void postGuestUserUnavailable() {
		if(this != sSession) {
			return;
		}
		for(OnSessionUpdatedListener listener : mOnSessionUpdatedListeners) {
			listener.onGuestUserUnavailable();
		}
	}

	// *************************************************************************
	// region Support

	protected void checkUnreadMessagesCache(Context context) {
		// The read cache belongs to one guest: when the stored id is missing or differs from the
		// current one, every read mark is wiped and the current id is stored.
		SharedPreferences messagesReadCache = context.getSharedPreferences(context
				.getString(R.string.messages_read_cache), 0);
		String cachedGuestUserId = messagesReadCache
				.getString("currentUser", null);
		String currentGuestUserId = GuestUserInfo.getInstance().guestUserId;
		if(cachedGuestUserId == null || !cachedGuestUserId.equals(currentGuestUserId)) {
			IceLogger.d(TAG, "Resetting Message Cache");
			SharedPreferences.Editor editor = messagesReadCache.edit();
			editor.clear();
			editor.putString("currentUser", currentGuestUserId);
			editor.commit();
		}
	}

	/**
	 * Empty hook for subclasses, called on a guest switch and when a login fails while a guest id
	 * remains.
	 */
	protected void resetInRoomSettings(Context context, boolean fullReset) {
	}

	/**
	 * Any error is logged and swallowed, so callers continue whether or not descriptions loaded.
	 */
	private static void loadIceDescriptionsQuietly(Context context) {
		try {
			IceDescriptions.loadICEDescriptions(context, PropertyLanguage.getInstance().getLanguageId(context));
		} catch (Throwable e) {
			IceLogger.e(TAG, "Failure", e);
		}
	}

	private CompletableSource clearUserDataIfEnabled(Context context, DeviceSdkWrapper wrapper) throws Exception {
		// When enabled, the SDK's user data clear and the external storage cleanup run together;
		// mergeArrayDelayError lets both finish before any error is reported. When disabled it
		// completes after a warning.
		return wrapper.isEnabled(context)
				.observeOn(Schedulers.io())
				.flatMapCompletable(isEnabled -> {
					if (isEnabled) {
						Completable clearTask = wrapper.clearUserData(context, false);
						Completable cleanUpTask = Completable.fromAction(
								() -> externalStorageUserDataCleaner.cleanUpExternalStorage(context));
						return Completable.mergeArrayDelayError(clearTask, cleanUpTask);
					} else {
						IceLogger.w(TAG, "Device SDK wrapper is disabled");
						return Completable.complete();
					}
				});
	}

	private static void logClearUserDataFailure(Throwable throwable) throws Exception {
		IceLogger.w(TAG, "clearUserData failure", throwable);
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK lets the dialog start from a context that is not an Activity.
	 */
	protected void forceDockReconnect(Context context) {
		Intent intent = new Intent(context, BluetoothReconnectDialogActivity.class)
				.setAction("com.allatro.android.dpc.action.FORCE_BLUETOOTH_RECONNECT")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Deferred so the API level and token are read at subscription time. The external device SDK
	 * wrapper is used only on API 23+ with a non-empty token and when its init and isEnabled
	 * succeed; errors become false. Every other path initializes and returns the no-op wrapper.
	 */
	protected Single<DeviceSdkWrapper> initDeviceSdkWrapper(final Context context, final Scheduler scheduler) {
		DeviceSdkWrapper defaultWrapper = NoOpDeviceSdkWrapper.INSTANCE;
		return Single.defer(() -> {
			if (Build.VERSION.SDK_INT >= 23
					&& !TextUtils.isEmpty(GlobalSettings.getInstance().esperSdkToken)) {
				return EsperDeviceSdkWrapper.INSTANCE.init(context)
						.observeOn(scheduler)
						.andThen(EsperDeviceSdkWrapper.INSTANCE.isEnabled(context))
						.onErrorResumeNext(throwable -> {
							IceLogger.w(TAG, "Esper Device SDK is disabled", throwable);
							return Single.just(false);
						})
						.observeOn(scheduler)
						.flatMap(isEnabled -> {
							if (isEnabled) {
								return Single.just(EsperDeviceSdkWrapper.INSTANCE);
							} else {
								return defaultWrapper.init(context).toSingleDefault(defaultWrapper);
							}
						});
			} else {
				return defaultWrapper.init(context).toSingleDefault(defaultWrapper);
			}
		});
	}

	// *************************************************************************
	// region Listeners

	public static void addOnSessionCreatedListener(OnSessionCreatedListener onSessionCreatedListener) {
		// The contains check keeps a listener from being registered, and so notified, twice for
		// the same event.
		if(!mOnSessionCreatedListeners.contains(onSessionCreatedListener)) {
			mOnSessionCreatedListeners.add(onSessionCreatedListener);
		}
	}

	public static void addOnSessionUpdatedListener(OnSessionUpdatedListener onSessionUpdatedListener) {
		if(!mOnSessionUpdatedListeners.contains(onSessionUpdatedListener)) {
			mOnSessionUpdatedListeners.add(onSessionUpdatedListener);
		}
	}

	public static void removeOnSessionCreatedListener(OnSessionCreatedListener onSessionCreatedListener) {
		mOnSessionCreatedListeners.remove(onSessionCreatedListener);
	}

	public static void removeOnSessionUpdatedListener(OnSessionUpdatedListener onSessionUpdatedListener) {
		mOnSessionUpdatedListeners.remove(onSessionUpdatedListener);
	}

	/**
	 * Returns the live static list itself, so changes through it affect which listeners are
	 * notified.
	 */
	protected static List<OnSessionCreatedListener> getOnSessionCreatedListeners() {
		return mOnSessionCreatedListeners;
	}

	protected static List<OnSessionUpdatedListener> getOnSessionUpdatedListeners() {
		return mOnSessionUpdatedListeners;
	}

	public boolean hasInit() {
		return hasInit;
	}
}
