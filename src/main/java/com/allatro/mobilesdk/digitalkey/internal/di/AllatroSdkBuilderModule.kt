/*
 * Builds the Dagger singleton graph the digital key SDK runs on, starting from values the host
 * passes to the constructor: context, credentials, API environment, application id, debug and
 * log-upload flags and an optional logger. Those values enter the graph through the context, token
 * and environment providers, and most other providers draw on them. Network access comes in two
 * kinds. The first is REST adapters built from per-path AllatroClient instances that share one
 * auth header and Gson setup. The second is generated API classes whose static builders are reset
 * in place before use. State is kept in a private preferences file, read through Gson converters
 * keyed by a "state" field, and in a Room database whose DAOs feed the reservation and key
 * managers.
 */
package com.allatro.mobilesdk.digitalkey.internal.di

import android.content.Context
import android.content.SharedPreferences
import android.os.Parcelable

import androidx.annotation.VisibleForTesting
import androidx.room.Room

import com.f2prateek.rx.preferences2.RxSharedPreferences
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.intelity.cacao.apis.CacaoApi
import com.intelity.mix.infrastructure.ApiClient
import com.intelity.mycheck.apis.MyCheckGatewayApi
import com.allatro.android.archivarius.Archivarius
import com.allatro.android.archivarius.ArchivariusAnalytics
import com.allatro.android.archivarius.ArchivariusStrategy
import com.allatro.android.logger.ArchivariusLogWriter
import com.allatro.android.logger.BaseLogger
import com.allatro.android.logger.LogWriter
import com.allatro.android.logger.Logger
import com.allatro.api.v1.Kcsbase
import com.allatro.api.v1.dks.DigitalKeyService
import com.allatro.api.v1.json.JsonApiGsonConverter
import com.allatro.api.v1.ticket.Kcsticket
import com.allatro.api.v1.ticket.KcsticketApiJson
import com.allatro.api.v1.ticket.TimeWindow
import com.allatro.logging.internal.BaseLoggerWrapper
import com.allatro.mobilesdk.digitalkey.ApiEnvironment
import com.allatro.mobilesdk.digitalkey.AllatroSdkCredentialsProvider
import com.allatro.mobilesdk.digitalkey.internal.RuntimeTypeAdapterFactory
import com.allatro.mobilesdk.digitalkey.internal.SdkBuilderImpl
import com.allatro.mobilesdk.digitalkey.internal.api.clients.DksClient
import com.allatro.mobilesdk.digitalkey.internal.api.clients.DksClientImpl
import com.allatro.mobilesdk.digitalkey.internal.api.clients.FolioDownloader
import com.allatro.mobilesdk.digitalkey.internal.api.clients.FolioDownloaderImpl
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsBaseClient
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsBaseClientImpl
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsBaseIncodeVerificationClient
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsBaseIncodeVerificationClientImpl
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsBaseLastNameMatchClient
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsBaseLastNameMatchClientImpl
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsCacaoClient
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsCacaoClientImpl
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsTicketClient
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsTicketClientImpl
import com.allatro.mobilesdk.digitalkey.internal.api.clients.MyCheckClient
import com.allatro.mobilesdk.digitalkey.internal.api.clients.MyCheckClientImpl
import com.allatro.mobilesdk.digitalkey.internal.api.models.ParcelableJsonDeserializer
import com.allatro.mobilesdk.digitalkey.internal.di.annotation.DigitalKey
import com.allatro.mobilesdk.digitalkey.internal.di.annotation.KcsBase
import com.allatro.mobilesdk.digitalkey.internal.di.annotation.KcsTicket
import com.allatro.mobilesdk.digitalkey.internal.persistence.AppInstallPersister
import com.allatro.mobilesdk.digitalkey.internal.persistence.AppInstallPersisterImpl
import com.allatro.mobilesdk.digitalkey.internal.persistence.GsonPreferenceConverter
import com.allatro.mobilesdk.digitalkey.internal.persistence.IdVerificationMatchPersister
import com.allatro.mobilesdk.digitalkey.internal.persistence.IdVerificationMatchPersisterImpl
import com.allatro.mobilesdk.digitalkey.internal.persistence.IdVerificationPersistedState
import com.allatro.mobilesdk.digitalkey.internal.persistence.KeyManager
import com.allatro.mobilesdk.digitalkey.internal.persistence.KeyManagerImpl
import com.allatro.mobilesdk.digitalkey.internal.persistence.Keystore
import com.allatro.mobilesdk.digitalkey.internal.persistence.KeystoreImpl
import com.allatro.mobilesdk.digitalkey.internal.persistence.MobileCheckInCheckOutStatePersister
import com.allatro.mobilesdk.digitalkey.internal.persistence.MobileCheckInCheckOutStatePersisterImpl
import com.allatro.mobilesdk.digitalkey.internal.persistence.PersistedState
import com.allatro.mobilesdk.digitalkey.internal.persistence.ReservationManager
import com.allatro.mobilesdk.digitalkey.internal.persistence.ReservationManagerImpl
import com.allatro.mobilesdk.digitalkey.internal.persistence.db.LockEntityMigration
import com.allatro.mobilesdk.digitalkey.internal.persistence.db.MobileSdkDatabase
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx
import com.allatro.restapi.v1.AllatroClient

import dagger.Module
import dagger.Provides

import java.util.concurrent.TimeUnit

import javax.inject.Singleton

import okhttp3.logging.HttpLoggingInterceptor

import org.threeten.bp.LocalDate

/**
 * Declares AllatroSdkComponent as a subcomponent so Dagger can inject its Builder into
 * provideRxSdkBuilder. The module is constructed by hand because its constructor carries runtime
 * values. debugModeIsEnabled is public and marked for test visibility.
 */
@Module(subcomponents = [AllatroSdkComponent::class])
internal class AllatroSdkBuilderModule(
    private val context: Context,
    private val tokenProvider: AllatroSdkCredentialsProvider,
    private val environment: ApiEnvironment,
    private val applicationId: String,
    @VisibleForTesting
    val debugModeIsEnabled: Boolean = false,
    private val uploadLogsToIntelity: Boolean = true,
    private val userLogger: Logger?
) {
    /**
     * Exposes the application context rather than the one passed in, so singletons that take
     * Context never hold on to an Activity.
     */
    @Provides
    @Singleton
    fun provideApplicationContext(): Context = context.applicationContext

    @Provides
    @Singleton
    fun provideArchivarius(
        context: Context,
        environment: ApiEnvironment,
        credentialsProvider: AllatroSdkCredentialsProvider,
        httpLoggingInterceptor: HttpLoggingInterceptor
    ): Archivarius {
        // ApiClient.builder is static state shared across the process. The logging interceptor is
        // removed first and re-added only in debug mode, so building the graph again never stacks
        // a second interceptor on the same builder. The timeouts (30 s read and write, 20 s
        // connect) must be set here, before Archivarius is built.
        ApiClient.builder.apply {
            interceptors().removeAll { it is HttpLoggingInterceptor }
            if (debugModeIsEnabled){
                addInterceptor(httpLoggingInterceptor)
            }
            readTimeout(30, TimeUnit.SECONDS)
            writeTimeout(30, TimeUnit.SECONDS)
            connectTimeout(20, TimeUnit.SECONDS)
        }
        // Both static initialisers run before Archivarius.Builder builds. The strategy receives
        // this module itself along with the environment, credentials and context.
        ArchivariusAnalytics.init(DefaultArchivariusAnalytics())
        ArchivariusStrategy.init(DefaultArchivariusStrategy(environment, credentialsProvider, context, this))
        return Archivarius.Builder(context).build()
    }

    /**
     * Archivarius is a non-lazy parameter, so it is built even when the upload flag is false and
     * logs go to NoUploadLogWriter.
     */
    @Provides
    @Singleton
    fun provideLogWriter(archivarius: Archivarius): LogWriter =
        if (uploadLogsToIntelity) ArchivariusLogWriter(archivarius) else NoUploadLogWriter()

    @Provides
    @Singleton
    fun provideLogger(logWriter: LogWriter): Logger =
        userLogger?.let {
            BaseLoggerWrapper(userLogger, applicationId, logWriter)
        } ?: BaseLogger(applicationId, logWriter)

    /**
     * Hands the constructor's credentials provider to the graph, so every client below receives
     * this one instance. The auth header in provideBaseAllatroClientBuilder reads the same object
     * through its field.
     */
    @Singleton
    @Provides
    fun provideTokenProvider(): AllatroSdkCredentialsProvider = tokenProvider

    @Singleton
    @Provides
    fun provideBaseClient(
        credentialsProvider: AllatroSdkCredentialsProvider,
        @KcsBase allatroClient: AllatroClient,
        logger: Logger
    ): KcsBaseClient {
        // Each Kcsbase provider builds its own proxy from the shared @KcsBase client, so the
        // choice of converter stays local to that provider. This one keeps JsonApiGsonConverter's
        // default charset and media type.
        val retrofit = allatroClient.createRestAdapter()
        val gson = allatroClient.gson
        val kcsApi = retrofit
            .setConverter(JsonApiGsonConverter(gson))
            .build()
            .create(Kcsbase::class.java)
        return KcsBaseClientImpl(kcsApi, credentialsProvider, logger)
    }

    @Singleton
    @Provides
    fun provideBaseLastNameMatchClient(
        credentialsProvider: AllatroSdkCredentialsProvider,
        @KcsBase
        allatroClient: AllatroClient,
        logger: Logger
    ): KcsBaseLastNameMatchClient {
        val retrofit = allatroClient.createRestAdapter()
        val gson = allatroClient.gson
        // Differs from provideBaseClient only in the converter, which is given UTF-8 and the plain
        // application/json media type. The incode verification client below is set up the same
        // way.
        val kcsApi = retrofit
            .setConverter(JsonApiGsonConverter(gson, "UTF-8", MEDIA_TYPE_APP_JSON))
            .build()
            .create(Kcsbase::class.java)
        return KcsBaseLastNameMatchClientImpl(kcsApi, credentialsProvider, logger)
    }

    @Singleton
    @Provides
    fun provideKcsBaseIncodeVerificationClient(
        credentialsProvider: AllatroSdkCredentialsProvider,
        @KcsBase
        allatroClient: AllatroClient,
        logger: Logger
    ): KcsBaseIncodeVerificationClient {
        val retrofit = allatroClient.createRestAdapter()
        val gson = allatroClient.gson
        val kcsApi = retrofit
            .setConverter(JsonApiGsonConverter(gson, "UTF-8", MEDIA_TYPE_APP_JSON))
            .build()
            .create(Kcsbase::class.java)
        return KcsBaseIncodeVerificationClientImpl(kcsApi, credentialsProvider, logger)
    }

    @Singleton
    @Provides
    fun provideDigitalKeyClient(
        credentialsProvider: AllatroSdkCredentialsProvider,
        @DigitalKey allatroClient: AllatroClient,
        logger: Logger
    ): DksClient {
        // Uses the @DigitalKey client, whose base URL carries DIGITAL_KEY_SERVICE_PATH. It wraps
        // the service with the same credentials and logger as the Kcsbase clients.
        val retrofit = allatroClient.createRestAdapter()
        val gson = allatroClient.gson
        val dksService = retrofit
            .setConverter(JsonApiGsonConverter(gson))
            .build()
            .create(DigitalKeyService::class.java)
        return DksClientImpl(dksService, credentialsProvider, logger)
    }

    @Singleton
    @Provides
    fun provideKcsTicketClient(
        @KcsBase allatroBaseClient: AllatroClient,
        @KcsTicket allatroTicketClient: AllatroClient,
        credentialsProvider: AllatroSdkCredentialsProvider,
        logger: Logger
    ): KcsTicketClient {
        // Needs two adapters. Kcsbase calls go through the base path with the JSON API converter.
        // Kcsticket calls use the @KcsTicket client, which gets no setConverter call here, unlike
        // kcsApi.
        val retrofitBase = allatroBaseClient.createRestAdapter()
        val gson = allatroBaseClient.gson
        val kcsApi = retrofitBase
            .setConverter(JsonApiGsonConverter(gson))
            .build()
            .create(Kcsbase::class.java)

        val retrofitTicket = allatroTicketClient.createRestAdapter()
        val kcsTicketApi = retrofitTicket
            .build()
            .create(Kcsticket::class.java)

        return KcsTicketClientImpl(
            kcsApi,
            kcsTicketApi,
            credentialsProvider,
            logger
        )
    }

    @Singleton
    @Provides
    fun provideKcsCacaoClient(
        environment: ApiEnvironment,
        credentialsProvider: AllatroSdkCredentialsProvider,
        logger: Logger,
        httpLoggingInterceptor: HttpLoggingInterceptor
    ): KcsCacaoClient {
        // Same reset as in provideArchivarius, but on the static builder of the cacao
        // infrastructure ApiClient. That is a different class from the one configured there, so
        // each needs its own reset.
        com.intelity.cacao.infrastructure.ApiClient.builder.apply {
            interceptors().removeAll { it is HttpLoggingInterceptor }
            if (debugModeIsEnabled) {
                addInterceptor(httpLoggingInterceptor)
            }
            readTimeout(30, TimeUnit.SECONDS)
            writeTimeout(30, TimeUnit.SECONDS)
            connectTimeout(20, TimeUnit.SECONDS)
        }

        // The cacao service is rooted at the bare environment base URI, with no extra path.
        val cacaoService = CacaoApi(environment.baseApiUri.toString())
        return KcsCacaoClientImpl(cacaoService, credentialsProvider, logger)
    }

    @Singleton
    @Provides
    fun provideLoggingInterceptor(): HttpLoggingInterceptor = HttpLoggingInterceptor().apply {
        // In debug mode, full request and response bodies are logged. Otherwise the level is
        // BASIC, which logs only request and response lines.
        level = if (debugModeIsEnabled) {
            HttpLoggingInterceptor.Level.BODY
        } else {
            HttpLoggingInterceptor.Level.BASIC
        }
    }

    @Singleton
    @Provides
    fun provideMyCheckClient(
        environment: ApiEnvironment,
        credentialsProvider: AllatroSdkCredentialsProvider,
        logger: Logger,
        httpLoggingInterceptor: HttpLoggingInterceptor
    ): MyCheckClient {
        // Third copy of the static builder reset, this time for the mycheck infrastructure
        // ApiClient.
        com.intelity.mycheck.infrastructure.ApiClient.builder.apply {
            interceptors().removeAll { it is HttpLoggingInterceptor }
            if (debugModeIsEnabled) {
                addInterceptor(httpLoggingInterceptor)
            }
            readTimeout(30, TimeUnit.SECONDS)
            writeTimeout(30, TimeUnit.SECONDS)
            connectTimeout(20, TimeUnit.SECONDS)
        }
        // appendPath adds each segment after a slash. A base URI with path /x therefore yields
        // /x/mycheck/api, which is the root passed to MyCheckGatewayApi.
        val url = environment.baseApiUri.buildUpon()
            .appendPath("mycheck")
            .appendPath("api")
            .build()
            .toString()
        val service = MyCheckGatewayApi(url)
        return MyCheckClientImpl(service, credentialsProvider, logger)
    }

    @Singleton
    @Provides
    fun provideEnvironment(): ApiEnvironment {
        return environment
    }

    @Provides
    @Singleton
    @KcsBase
    fun provideKcsBaseAllatroClient(context: Context): AllatroClient =
        provideBaseAllatroClientBuilder(context, KCS_BASE_PATH).build()

    @Provides
    @Singleton
    @DigitalKey
    fun provideDigitalKeyAllatroClient(context: Context): AllatroClient =
        provideBaseAllatroClientBuilder(context, DIGITAL_KEY_SERVICE_PATH).build()

    @Provides
    @Singleton
    @KcsTicket
    fun provideKcsTicketAllatroClient(context: Context): AllatroClient =
        provideBaseAllatroClientBuilder(context, KCS_TICKET_PATH)
            .gson(KcsticketApiJson.gsonConfig())
            .gson {
                it.registerTypeAdapter(
                    TimeWindow::class.java,
                    KcsticketApiJson.PlainStringTimeWindowTypeAdapter().nullSafe()
                )
            }
            .build()

    /**
     * This is the shared setup for the KcsBase, DigitalKey and KcsTicket clients. Each call yields
     * a separate builder, and doNotEnforceSingleton lets several AllatroClient instances coexist,
     * one per service path.
     */
    private fun provideBaseAllatroClientBuilder(context: Context, serviceSpecificApiPath: String): AllatroClient.Builder =
        AllatroClient.Builder(context)
            .debug(debugModeIsEnabled)
            .defaultBaseUrl(environment.baseApi, serviceSpecificApiPath)
            .gson {
                // Lets Gson deserialize fields declared as the Parcelable interface, which it
                // cannot instantiate by reflection.
                it.registerTypeAdapter(Parcelable::class.java, ParcelableJsonDeserializer())
            }
            .requestInterceptor {
                // The token is fetched each time this interceptor runs, not once when the builder
                // is made.
                it.addHeader("Authorization", "Bearer:${tokenProvider.getApiToken()}")
            }
            .doNotEnforceSingleton()

    /**
     * The file name matches the one Android uses for an app's default shared preferences. The
     * SDK's keys therefore live in the same file as the host app's defaults.
     */
    @Provides
    @Singleton
    fun provideSharedPreferences(
        context: Context
    ): SharedPreferences =
        context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE)

    @Provides
    @Singleton
    fun provideRxSharedPreferences(
        sharedPreferences: SharedPreferences
    ): RxSharedPreferences = RxSharedPreferences.create(sharedPreferences)

    /**
     * Turns PersistedState into preference strings and back using the shared Gson, whose runtime
     * type factory keeps the concrete subtype.
     */
    @Provides
    @Singleton
    fun providePersistedStateConverter(
        gson: Gson
    ): GsonPreferenceConverter<PersistedState> =
        GsonPreferenceConverter(gson, PersistedState::class.java)

    /**
     * The LocalDate deserializer reads the JSON value as a string and parses it as an ISO
     * yyyy-MM-dd date. A non-string or malformed value throws during parsing.
     */
    @Provides
    @Singleton
    fun provideGson(): Gson = GsonBuilder()
        .registerTypeAdapter(
            LocalDate::class.java,
            JsonDeserializer { json, _, _ -> LocalDate.parse(json.asString) }
        )
        .registerTypeAdapterFactory(
            RuntimeTypeAdapterFactory.of(PersistedState::class.java, "state")
                .registerSubtype(PersistedState.NotStarted::class.java, "NotStarted")
                .registerSubtype(PersistedState.Started::class.java, "Started")
                .registerSubtype(PersistedState.Completed::class.java, "Completed")
                .registerSubtype(PersistedState.Error::class.java, "Error")
        )
        .registerTypeAdapterFactory(
            RuntimeTypeAdapterFactory.of(IdVerificationPersistedState::class.java, "state")
                .registerSubtype(IdVerificationPersistedState.NotStarted::class.java, "NotStarted")
                .registerSubtype(IdVerificationPersistedState.Started::class.java, "Started")
                .registerSubtype(IdVerificationPersistedState.Completed::class.java, "Completed")
                .registerSubtype(IdVerificationPersistedState.Error::class.java, "Error")
        )
        .create()

    /**
     * Same as the PersistedState converter, but for the ID verification state stored by
     * provideAcuantMatchPersister.
     */
    @Provides
    @Singleton
    fun provideAcuantPersistedStateConverter(
        gson: Gson
    ): GsonPreferenceConverter<IdVerificationPersistedState> =
        GsonPreferenceConverter(gson, IdVerificationPersistedState::class.java)

    /**
     * This is the older com.squareup.okhttp client, not okhttp3, so the interceptors and timeouts
     * set on the static builders above do not apply to it. In this module, only FolioDownloader
     * takes it.
     */
    @Provides
    @Singleton
    fun provideOkHttpClient(): com.squareup.okhttp.OkHttpClient = com.squareup.okhttp.OkHttpClient()

    @Provides
    @Singleton
    fun provideAppInstallPersistence(prefs: SharedPreferences, gson: Gson): AppInstallPersister {
        return AppInstallPersisterImpl(prefs, gson)
    }

    /**
     * SdkBuilderImpl receives the subcomponent builder along with the base client, the install
     * persister and the logger.
     */
    @Provides
    @Singleton
    fun provideRxSdkBuilder(
        sdkComponentBuilder: AllatroSdkComponent.Builder,
        kcsBaseClient: KcsBaseClient,
        appInstallPersister: AppInstallPersister,
        logger: Logger
    ): AllatroMobileSdkWithRx.Companion.SdkBuilder {
        return SdkBuilderImpl(
            sdkComponentBuilder,
            appInstallPersister,
            kcsBaseClient,
            logger
        )
    }

    @Provides
    @Singleton
    fun provideFolioDownloader(
        gson: Gson,
        okHttpClient: com.squareup.okhttp.OkHttpClient,
        logger: Logger
    ): FolioDownloader = FolioDownloaderImpl(gson, okHttpClient, logger)

    /**
     * Both state persisters share one RxSharedPreferences over the preferences file above, each
     * with its own type-specific converter.
     */
    @Provides
    @Singleton
    fun provideMobileCheckInCheckOutPersister(
        rxSharedPreferences: RxSharedPreferences,
        converter: GsonPreferenceConverter<PersistedState>
    ): MobileCheckInCheckOutStatePersister {
        return MobileCheckInCheckOutStatePersisterImpl(rxSharedPreferences, converter)
    }

    @Provides
    @Singleton
    fun provideAcuantMatchPersister(
        rxSharedPreferences: RxSharedPreferences,
        converter: GsonPreferenceConverter<IdVerificationPersistedState>
    ): IdVerificationMatchPersister {
        return IdVerificationMatchPersisterImpl(rxSharedPreferences, converter)
    }

    /**
     * ReservationManager and KeyManager share the singleton database, and KeyManager also reads
     * the reservation DAO.
     */
    @Provides
    @Singleton
    fun provideReservationsManager(
        mobileSdkDatabase: MobileSdkDatabase,
        kcsBaseClient: KcsBaseClient,
        logger: Logger
    ): ReservationManager {
        return ReservationManagerImpl(
            mobileSdkDatabase.reservationDao(),
            kcsBaseClient,
            logger
        )
    }

    @Provides
    @Singleton
    fun provideKeyManager(
        mobileSdkDatabase: MobileSdkDatabase,
        keyStore: Keystore,
        kcsBaseClient: KcsBaseClient,
        appInstallPersister: AppInstallPersister,
        logger: Logger
    ): KeyManager {
        return KeyManagerImpl(
            mobileSdkDatabase.keyDao(),
            mobileSdkDatabase.reservationDao(),
            keyStore,
            kcsBaseClient,
            appInstallPersister,
            logger
        )
    }

    @Provides
    @Singleton
    fun provideKeystore(context: Context, logger: Logger): Keystore = KeystoreImpl(context, logger)

    @Provides
    @Singleton
    fun provideMobileSdkDatabase(context: Context): MobileSdkDatabase {
        // Room applies LockEntityMigration where it covers the upgrade. When no migration path
        // exists from the stored version, fallbackToDestructiveMigration drops and recreates every
        // table, losing all stored rows.
        return Room.databaseBuilder(context, MobileSdkDatabase::class.java, "mobileSdkDB")
            .addMigrations(LockEntityMigration)
            .fallbackToDestructiveMigration()
            .build()
    }

    /**
     * Each path is passed with environment.baseApi to defaultBaseUrl, and the empty KCS_BASE_PATH
     * adds nothing. MEDIA_TYPE_APP_JSON is used only by the last-name and incode converters.
     */
    companion object {
        private const val DIGITAL_KEY_SERVICE_PATH = "/dks/api/v1"
        private const val KCS_BASE_PATH = ""
        private const val KCS_TICKET_PATH = "/ticket"
        private const val MEDIA_TYPE_APP_JSON = "application/json"
    }
}
