/*
 * Declares what the app needs from the Allatro mobile SDK integration: the SDK itself as Rx types,
 * credential setup and teardown, a signal that asks the UI to log in again, and the persisters,
 * backend and push processor of the mobile-key and ID-verification flows. IceApp builds
 * IceAllatroGlueImpl by default, through an overridable factory method.
 */
package com.tornelia.icedroidplus.core.application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tornelia.icedroidplus.core.mobilekey.AllatroSdkParamsPersister;
import com.tornelia.icedroidplus.core.mobilekey.MobileKeyFlowStatePersister;
import com.tornelia.icedroidplus.core.mobilekey.fcm.PushMessageProcessor;
import com.tornelia.icedroidplus.core.mobilekey.idverification.persister.IdVerificationFlowStatePersister;
import com.tornelia.icedroidplus.core.mobilekey.idverification.validation.IdVerificationBackend;
import com.allatro.android.logger.Logger;
import com.allatro.mobilesdk.digitalkey.AllatroSdkCredentialsProvider;
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;

/**
 * Application-wide access to the Allatro mobile SDK, credentials and the persisters of the
 * mobile-key and ID-verification flows; IceApp holds one instance.
 */
public interface IceAllatroGlue {

    @NonNull
    Single<AllatroMobileSdkWithRx> getSdk();

    /**
     * In IceAllatroGlueImpl this is getSdk with any error turned into an empty result, so callers
     * get nothing instead of a failure when no credentials exist.
     */
    @NonNull
    Maybe<AllatroMobileSdkWithRx> maybeGetSdk();

    @NonNull
    Logger getLogger();

    @Nullable
    AllatroSdkCredentialsProvider getCredentialsProvider();

    @NonNull
    MobileKeyFlowStatePersister getMobileKeyStatePersister();

    @NonNull
    Single<MyCheckEnvironment> getMyCheckEnvironment();

    @NonNull
    AllatroSdkParamsPersister getAllatroSdkParamsPersister();

    /**
     * In IceAllatroGlueImpl this is a PublishSubject, so a subscriber sees only signals emitted
     * after it subscribed.
     */
    @NonNull
    Observable<Object> getAuthNeededSignal();

    @NonNull
    IdVerificationFlowStatePersister getIdVerificationStatePersister();

    @NonNull
    IdVerificationBackend getIdVerificationBackend();

    @NonNull
    PushMessageProcessor getPushMessageProcessor();

    @NonNull
    Completable destroySdk();

    /**
     * IceApp calls this in onCreate and ignores its failure; in IceAllatroGlueImpl, getSdk calls
     * it again whenever no provider is set.
     */
    @NonNull
    Completable initCredentialsProvider();

    void setCredentialsProvider(@NonNull AllatroSdkCredentialsProvider credentialsProvider);

    void updateFcmToken();
}
