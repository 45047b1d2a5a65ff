/*
 * Connects the Allatro SDK to the app: saved SDK parameters become an OAuth credentials provider,
 * and the first successful getSdk builds one SDK from that provider with seven lock-vendor
 * key-creator factories and reuses it afterwards. Persisters, the ID-verification backend, the
 * push processor and the Room reservation database are created on first request and then kept. The
 * callback handed to the credentials provider wipes both flow states and fires the auth-needed
 * signal, while destroySdk tears down the SDK, stored credentials and flow state together and
 * leaves the flow at LOGIN. Both flow-state persisters use the same preferences file name, and the
 * sdk field is written only inside blocks synchronized on this object.
 */
package com.tornelia.icedroidplus.core.application;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.Room;

import com.tornelia.icedroidplus.core.global.messaging.CloudMessagingHelper;
import com.tornelia.icedroidplus.core.global.utility.IceAllatroLogger;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.mobilekey.KeyValuePersisterImpl;
import com.tornelia.icedroidplus.core.mobilekey.AllatroSdkParams;
import com.tornelia.icedroidplus.core.mobilekey.AllatroSdkParamsPersister;
import com.tornelia.icedroidplus.core.mobilekey.AllatroSdkParamsPersisterImpl;
import com.tornelia.icedroidplus.core.mobilekey.MobileKeyFlowStatePersister;
import com.tornelia.icedroidplus.core.mobilekey.MobileKeyFlowStatePersisterImpl;
import com.tornelia.icedroidplus.core.mobilekey.fcm.PushMessageProcessor;
import com.tornelia.icedroidplus.core.mobilekey.idverification.persister.IdVerificationFlowStatePersister;
import com.tornelia.icedroidplus.core.mobilekey.idverification.persister.impl.IdVerificationFlowStatePersisterImpl;
import com.tornelia.icedroidplus.core.mobilekey.idverification.validation.IdVerificationBackend;
import com.tornelia.icedroidplus.core.mobilekey.idverification.validation.impl.IdVerificationBackendImpl;
import com.tornelia.icedroidplus.core.mobilekey.persistence.db.ReservationDatabase;
import com.tornelia.icedroidplus.core.utility.Session;
import com.allatro.auth.CredentialsProviderFactory;
import com.allatro.auth.AllatroAuthConfiguration;
import com.allatro.auth.AllatroBaseCredentialsProvider;
import com.allatro.mobilesdk.digitalkey.ApiEnvironment;
import com.allatro.mobilesdk.digitalkey.CustomEnvironment;
import com.allatro.mobilesdk.digitalkey.AllatroSdkCredentialsProvider;
import com.allatro.mobilesdk.digitalkey.ProdEnvironment;
import com.allatro.mobilesdk.digitalkey.assaabloy.AssaAbloyKeyCreatorFactory;
import com.allatro.mobilesdk.digitalkey.dormakaba.DormakabaKeyCreatorFactory;
import com.allatro.mobilesdk.digitalkey.hafele.HafeleKeyCreatorFactory;
import com.allatro.mobilesdk.digitalkey.miwa.MiwaKeyCreatorFactory;
import com.allatro.mobilesdk.digitalkey.onity.OnityKeyCreatorFactory;
import com.allatro.mobilesdk.digitalkey.openkey.OpenKeyCreatorFactory;
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx;
import com.allatro.mobilesdk.digitalkey.salto.SaltoKeyCreatorFactory;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

/**
 * Implementation of {@link IceAllatroGlue}.
 */
@SuppressWarnings("unchecked")
public class IceAllatroGlueImpl extends ContextWrapper implements IceAllatroGlue {

    @NonNull private final IceAllatroLogger iceAllatroLogger;
    /**
     * Set by getSdk and cleared when destroySdk's destroy job is subscribed, both inside blocks
     * synchronized on this object; null means the next getSdk builds a new SDK.
     */
    private AllatroMobileSdkWithRx sdk;
    /**
     * Stays null until initCredentialsProvider finds non-empty parameters or a caller sets one;
     * getSdk, getMyCheckEnvironment and destroySdk can use it only when it is an
     * AllatroBaseCredentialsProvider.
     */
    private AllatroSdkCredentialsProvider credentialsProvider;
    private MobileKeyFlowStatePersister mobileKeyFlowPersister;
    private AllatroSdkParamsPersister allatroSdkParamsPersister;
    /**
     * Returned by getAuthNeededSignal; the credentials-provider callback emits true on it after
     * the wipe.
     */
    @NonNull private final PublishSubject<Object> logoutSignal;
    private ReservationDatabase reservationDatabase;
    private PushMessageProcessor pushMessageProcessor;
    private IdVerificationBackend idVerificationBackend;
    private IdVerificationFlowStatePersister idValidationFlowStatePersister;


    /**
     * Only the logger and the subject are created here and no context method is called, which
     * matters because IceApp builds this object while its own fields are still being initialised.
     */
    public IceAllatroGlueImpl(@NonNull Context base) {
        super(base);
        logoutSignal = PublishSubject.create();
        iceAllatroLogger = new IceAllatroLogger();
    }

    @NonNull
    @Override
    public Completable initCredentialsProvider() {
        // cache() makes loading the parameters and creating the provider happen once for this
        // call, however many subscribers follow; the returned Completable shares that same result.
        Single<AllatroSdkParams> single = getAllatroSdkParamsPersister().getAllatroSdkParams()
                .doOnSuccess(p -> {
                    if (p.isNotEmpty()) {
                        createCredentialsProvider(p);
                    }
                }).cache();
        // This subscription starts the work at once, so the provider is set even when the caller
        // never subscribes; its errors are logged and dropped here, while the caller still
        // receives them through the returned Completable.
        single.ignoreElement().doOnError(Timber::e).onErrorComplete().subscribe();
        // Empty parameters finish the load without creating a provider, so they are reported as an
        // IllegalStateException; getSdk then fails with that same error.
        return single.flatMapCompletable(params -> {
            if (params.isNotEmpty()) {
                return Completable.complete();
            } else {
                return Completable.error(new IllegalStateException("SDK parameters not provided"));
            }
        });
    }

    @Override
    public void setCredentialsProvider(@NonNull AllatroSdkCredentialsProvider credentialsProvider) {
        this.credentialsProvider = credentialsProvider;
    }

    /**
     * Replaces any existing provider; the debug log lists the client id, redirect URL and both KCS
     * URLs but leaves out the client secret.
     */
    private void createCredentialsProvider(@NonNull AllatroSdkParams params) {
        iceAllatroLogger.debug("createCredentialsProvider()\n"
                + "oAuthClientID: " + params.getOAuthClientId() + "\n"
                + "oAuthRedirectUrl: " + params.getOAuthRedirectUrl() + "\n"
                + "kcsBaseUrl: " + params.getKcsBaseUrl() + "\n"
                + "kcsAccountBaseUrl: " + params.getKcsAccountBaseUrl());
        final String oAuthClientId = params.getOAuthClientId();
        final String oAuthClientSecret = params.getOAuthClientSecret();
        final String oAuthRedirectUrl = params.getOAuthRedirectUrl();
        final CustomEnvironment customEnvironment =
                new CustomEnvironment(params.getKcsBaseUrl(), params.getKcsAccountBaseUrl());

        // The callback given to the factory runs a blocking wipe of both flow states, restores
        // LOGIN unless the flow was at LANDING, wipes the base provider's stored credentials,
        // emits on logoutSignal and then returns null.
        setCredentialsProvider(CredentialsProviderFactory.createProvider(this, () -> {
            // run synchronized in order to avoid parallel execution of the callback
            synchronized (this) {
                // An unreadable state counts as LOGIN, so after the wipe the state is set back to
                // LOGIN; a LANDING state is wiped and not restored.
                getMobileKeyStatePersister().getState()
                        // fall back to LOGIN if no persisted state can be read
                        .onErrorReturnItem(MobileKeyFlowStatePersister.MobileKeyFlowState.LOGIN)
                        // wipe saved state
                        .flatMapCompletable(state ->
                                Completable.mergeArray(getMobileKeyStatePersister().wipe(),
                                getIdVerificationStatePersister().wipe())
                                .doOnComplete(() -> {
                                    // put the state back so we know where to start on the next launch
                                    if (state != MobileKeyFlowStatePersister.MobileKeyFlowState.LANDING) {
                                        getMobileKeyStatePersister().saveState(MobileKeyFlowStatePersister.MobileKeyFlowState.LOGIN);
                                    }
                                })
                                // run the wipe on an IO thread
                                .subscribeOn(Schedulers.io())
                        )
                        // ignore the errors from the Mobile Key flow - anyway we already wiped
                        // everything and need to notify the UI about forced log out
                        .onErrorComplete()
                        .doOnComplete(() -> {
                            // This runs even when the flow wipe failed, because onErrorComplete
                            // above turns any error into completion, so the stored credentials are
                            // always cleared and the UI always gets the signal.
                            if (getBaseCredentialsProvider() != null) {
                                getBaseCredentialsProvider().wipe();
                            }
                            logoutSignal.onNext(true);
                        })
                        .blockingAwait();
            }
            return null;
        }, new AllatroAuthConfiguration(oAuthClientId, oAuthClientSecret, oAuthRedirectUrl, customEnvironment),
                IceLogger.isLoggingEnabled, iceAllatroLogger));
    }

    /**
     * Initializes cloud messaging and registers the resulting token with KCS.
     */
    @Override
    public void updateFcmToken() {
        CloudMessagingHelper.initCloudMessaging(this,
                token -> CloudMessagingHelper.registerWithKcs(this, token));
    }

    @Nullable
    private AllatroBaseCredentialsProvider getBaseCredentialsProvider() {
        // A provider supplied through setCredentialsProvider that is not a
        // AllatroBaseCredentialsProvider counts as absent.
        if (getCredentialsProvider() instanceof AllatroBaseCredentialsProvider) {
            return (AllatroBaseCredentialsProvider) getCredentialsProvider();
        }
        return null;
    }

    @NonNull
    @Override
    public Observable<Object> getAuthNeededSignal() {
        return logoutSignal;
    }

    @SuppressLint("CheckResult")
    @NonNull
    @Override
    public Single<AllatroMobileSdkWithRx> getSdk() {
        // Resolves a base provider first, calling initCredentialsProvider only when none is set,
        // then builds the SDK once and returns the same instance afterwards; Maybe.create and
        // Single.defer keep all of this from running until subscription.
        return Maybe.<AllatroBaseCredentialsProvider>create(emitter -> {
            AllatroBaseCredentialsProvider allatroCredentialsProvider = getBaseCredentialsProvider();
            if (allatroCredentialsProvider == null) {
                emitter.onComplete();
            } else {
                emitter.onSuccess(allatroCredentialsProvider);
            }
        })
                .switchIfEmpty(Single.defer(() ->
                        initCredentialsProvider()
                                // now the provider should be set - if not, then it is a bug
                                .toSingle(() -> {
                                    final AllatroBaseCredentialsProvider allatroBaseCredentialsProvider = getBaseCredentialsProvider();
                                    if (allatroBaseCredentialsProvider == null) {
                                        throw new IllegalStateException("Credentials provider is not set");
                                    }
                                    return allatroBaseCredentialsProvider;
                                })
                ))
                .flatMap(p -> {
                    // The SDK takes its API environment from the provider's auth config, so it
                    // targets the host the credentials were made for.
                    ApiEnvironment apiEnvironment = p.getAuthConfig().getApiEnvironment();
                    synchronized (IceAllatroGlueImpl.this) {
                        // Checking under the lock keeps concurrent subscribers from building two
                        // SDKs; a provider set later does not rebuild an SDK that already exists.
                        if (sdk == null) {
                            try {
                                // blockingGet builds the SDK synchronously on the subscribing
                                // thread while the lock is held, passing the current
                                // cloud-messaging token in.
                                sdk = (AllatroMobileSdkWithRx) (AllatroMobileSdkWithRx.Companion.build(
                                    getApplicationContext(),
                                    apiEnvironment,
                                    p,
                                    getPackageName(),
                                    Arrays.asList(new AssaAbloyKeyCreatorFactory(),
                                            new DormakabaKeyCreatorFactory(),
                                            new SaltoKeyCreatorFactory(),
                                            new HafeleKeyCreatorFactory(),
                                            new MiwaKeyCreatorFactory(),
                                            new OnityKeyCreatorFactory(),
                                            new OpenKeyCreatorFactory()),
                                    IceLogger.isLoggingEnabled,
                                    iceAllatroLogger,
                                    CloudMessagingHelper.getCloudMessagingToken(getApplicationContext()),
                                    true
                                ).blockingGet());
                                iceAllatroLogger.debug("SDK was created");
                                // Runs only on the call that built the SDK, registering the
                                // messaging token with KCS.
                                updateFcmToken();
                            } catch (Throwable throwable) {
                                // A failed build leaves sdk null, so the next subscription tries
                                // again.
                                return Single.error(throwable);
                            }
                        }
                    }
                    return Single.just(sdk);
                });
    }

    @Override
    @NonNull
    public Maybe<AllatroMobileSdkWithRx> maybeGetSdk() {
        return getSdk().toMaybe().onErrorComplete();
    }

    @Override
    @NonNull
    public IceAllatroLogger getLogger() {
        return iceAllatroLogger;
    }

    @Nullable
    @Override
    public AllatroSdkCredentialsProvider getCredentialsProvider() {
        return credentialsProvider;
    }


    @Override
    @NonNull
    public MobileKeyFlowStatePersister getMobileKeyStatePersister() {
        // Built on first call from the ICEMobileKeyPrefs preferences and three DAOs of the shared
        // reservation database, then reused.
        if (mobileKeyFlowPersister == null) {
            final KeyValuePersisterImpl keyValuePersister = new KeyValuePersisterImpl(
                    getSharedPreferences("ICEMobileKeyPrefs", MODE_PRIVATE));
            this.mobileKeyFlowPersister = new MobileKeyFlowStatePersisterImpl(
                    keyValuePersister,
                    getReservationDatabase().reservationDao(),
                    getReservationDatabase().reservationMetaDao(),
                    getReservationDatabase().reservationNotificationsDao()
            );
        }
        return mobileKeyFlowPersister;
    }

    @Override
    @NonNull
    public AllatroSdkParamsPersister getAllatroSdkParamsPersister() {
        // SDK parameters live in their own ICESdkParamsPrefs file, apart from the flow-state
        // preferences.
        if (allatroSdkParamsPersister == null) {
            allatroSdkParamsPersister = new AllatroSdkParamsPersisterImpl(
                    new KeyValuePersisterImpl(getSharedPreferences("ICESdkParamsPrefs", MODE_PRIVATE))
            );
        }
        return allatroSdkParamsPersister;
    }

    @Override
    @NonNull
    public Single<MyCheckEnvironment> getMyCheckEnvironment() {
        // Evaluated on each subscription, so the answer follows whatever provider is set at that
        // moment; before initCredentialsProvider has set one, this yields the sandbox.
        return Single.fromCallable(() -> {
            final AllatroBaseCredentialsProvider allatroCredentialsProvider = getBaseCredentialsProvider();
            // Production is chosen only when a provider exists and its API host matches the Allatro
            // production host; every other case uses the sandbox.
            if (allatroCredentialsProvider != null && allatroCredentialsProvider.getAuthConfig()
                    .getApiEnvironment().hostMatches(ProdEnvironment.INSTANCE)) {
                return MyCheckProductionEnvironment.INSTANCE;
            } else {
                return MyCheckSandboxEnvironment.INSTANCE;
            }
        });
    }

    @NonNull
    @Override
    public IdVerificationFlowStatePersister getIdVerificationStatePersister() {
        if (idValidationFlowStatePersister == null) {
            // Uses the same ICEMobileKeyPrefs file name as the mobile-key persister, through its
            // own KeyValuePersisterImpl wrapper.
            idValidationFlowStatePersister = new IdVerificationFlowStatePersisterImpl(
                    getApplicationContext(),
                    new KeyValuePersisterImpl(getSharedPreferences("ICEMobileKeyPrefs", MODE_PRIVATE)));
        }
        return idValidationFlowStatePersister;
    }

    @NonNull
    @Override
    public IdVerificationBackend getIdVerificationBackend() {
        if (idVerificationBackend == null) {
            idVerificationBackend = new IdVerificationBackendImpl(getApplicationContext());
        }
        return idVerificationBackend;
    }

    @NonNull
    @Override
    public PushMessageProcessor getPushMessageProcessor() {
        if (pushMessageProcessor == null) {
            // Receives this object and the same notifications DAO that the mobile-key persister
            // uses.
            pushMessageProcessor = new PushMessageProcessor(
                    getApplicationContext(),
                    this,
                    getReservationDatabase().reservationNotificationsDao());
        }
        return pushMessageProcessor;
    }

    @NonNull
    private synchronized ReservationDatabase getReservationDatabase() {
        if (reservationDatabase == null) {
            reservationDatabase = Room.databaseBuilder(
                    getApplicationContext(),
                    ReservationDatabase.class,
                    "reservations.db")
                    // recreate the DB instead of migrating it
                    .fallbackToDestructiveMigration()
                    .build();
        }
        return reservationDatabase;
    }

    @NonNull
    @Override
    public Completable destroySdk() {
        // Throws IllegalStateException when no SDK exists; for example, a second call right after
        // a successful one fails, because the first call's destroy job cleared sdk.
        return Completable.fromAction(() -> {
            synchronized (IceAllatroGlueImpl.this) {
                if (sdk == null) {
                    throw new IllegalStateException("SDK has not been init yet");
                }
                // Captured before the jobs run, so the provider whose credentials are wiped is the
                // one in place when teardown began.
                final AllatroBaseCredentialsProvider allatroCredentialsProvider = getBaseCredentialsProvider();
                // Holds the SDK destroy job and the two flow-state wipes, which together make up
                // the teardown.
                List<Completable> wipeJobs = new ArrayList<>(2);
                // First destroy SDK data and then credentials
                Completable destroySdkJob = sdk.destroy()
                        .doOnSubscribe(d -> sdk = null)
                        .doOnComplete(() -> {
                            if (allatroCredentialsProvider != null) {
                                allatroCredentialsProvider.wipe();
                            }
                        });
                wipeJobs.add(destroySdkJob);
                wipeJobs.add(getMobileKeyStatePersister().wipe());
                wipeJobs.add(getIdVerificationStatePersister().wipe());
                // mergeArrayDelayError runs all three jobs together and reports an error only
                // after all have ended, so a failed SDK destroy still lets both flow-state wipes
                // finish; LOGIN is saved and the session messages refreshed only when all three
                // succeed. blockingAwait keeps the monitor held until then, so getSdk cannot build
                // a new SDK halfway through the teardown.
                Completable.mergeArrayDelayError(
                    wipeJobs.toArray(new CompletableSource[]{}))
                        .doOnComplete(() -> getMobileKeyStatePersister().saveState(MobileKeyFlowStatePersister.MobileKeyFlowState.LOGIN))
                        .doOnComplete(() -> Session.getInstance().updateMessages(getApplicationContext(), AsyncTask.THREAD_POOL_EXECUTOR))
                        .blockingAwait();
            }
        });
    }
}
