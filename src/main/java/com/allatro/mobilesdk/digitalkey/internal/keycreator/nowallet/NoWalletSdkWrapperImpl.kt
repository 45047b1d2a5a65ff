package com.allatro.mobilesdk.digitalkey.internal.keycreator.nowallet

import com.allatro.android.logger.Logger
import com.allatro.android.logger.LoggerWrapper
import com.allatro.mobilesdk.digitalkey.UnlockResult
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KeyMaterialDownloader
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroKey
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroKeyCreationInfo
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroLock
import com.allatro.mobilesdk.digitalkey.internal.api.models.toAllatroKey
import com.allatro.mobilesdk.digitalkey.internal.keycreator.nowallet.models.NoWalletKeyResponse
import com.allatro.mobilesdk.digitalkey.internal.persistence.Keystore
import com.saltosystems.justinmobile.sdk.exceptions.JustinException

import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single

/** A generic Sdk class to convert our key material to the vendor SDK key info */
internal abstract class NoWalletSdkWrapperImpl<VendorKey>(
    private val lockOpener: NoWalletLockOpener<VendorKey>,
    protected val keystore: Keystore,
    private val keyDownloader: KeyMaterialDownloader,
    protected val logger: Logger
) : NoWalletSdkWrapper {

    /**
     * Takes our key material and does whatever is necessary to initiate a BLE scan
     * @see NoWalletSdkWrapper.startScanning
     */
    override fun startScanning(allatroKey: AllatroKey): Observable<UnlockResult> {
        // The keystore read and parse run only on subscribe; missing material fails the stream
        // with a NullPointerException and a parse failure errors it too.
        return Single.fromCallable {
            val keyMaterial = keystore.get(allatroKey.keystoreId)!!
            mapKeyInfoToVendorKey(keyMaterial)
        }.flatMapObservable { vendorKey ->
            val logger = LoggerWrapper.withReservationId(logger, allatroKey.reservationId)
            // The logger is tagged with the reservation id so scan logs can be traced to their
            // booking.
            lockOpener.startScanning(vendorKey, logger)
        }
    }

    /**
     * Takes our key material and does whatever is necessary to initiate a BLE scan
     * @see NoWalletSdkWrapper.startScanning
     */
    override fun startScanning(allatroKey: AllatroKey, allatroLock: AllatroLock): Observable<UnlockResult> {
        // Same deferred lookup as the untargeted scan; only the lock name reaches the opener.
        return Single.fromCallable {
            val keyMaterial = keystore.get(allatroKey.keystoreId)!!
            mapKeyInfoToVendorKey(keyMaterial)
        }.flatMapObservable { vendorKey ->
            val logger = LoggerWrapper.withReservationId(logger, allatroKey.reservationId)
            lockOpener.startScanning(vendorKey, allatroLock.lockName, logger)
        }
    }

    /**
     * Checks our keystore to see if there is key material
     * that is associated with the keys keystore id.
     * @see NoWalletSdkWrapper.isThereKey
     */
    override fun isThereKey(allatroKey: AllatroKey): Single<Boolean> {
        // Deferred so the keystore is read on subscribe, on whatever scheduler the caller picks.
        return Single.fromCallable { keystore.get(allatroKey.keystoreId) != null }
    }

	/**
     * Downloads and saves the key material to the defined keystore.
     * @see NoWalletSdkWrapper.tryToDownloadAndSaveKey
     */
	override fun tryToDownloadAndSaveKey(keyCreationInfo: AllatroKeyCreationInfo): Single<Boolean> {
		// Shadows the field so every log line in this chain carries the reservation id.
		val logger = LoggerWrapper.withReservationId(logger, keyCreationInfo.reservationId)
		// A null retrieval URL throws here, so it ends as an error, not as false.
		return Single.fromCallable { keyCreationInfo.keyRetrievalUrl!! }
			.doOnSubscribe { logger.debug("Try to download key material. Key retrieval URL: ${keyCreationInfo.keyRetrievalUrl}") }
			.doOnError { logger.error("keyRetrievalUrl is null") }
			.flatMapMaybe { keyDownloader.downloadKeyMaterial(it, NoWalletKeyResponse::class.java) }
			.concatMap { responseModel ->
				val allatroKey = keyCreationInfo.toAllatroKey()
				// Validation runs before the save; if it throws, nothing is written and the stream
				// errors.
				validateKeyMaterialRx(responseModel.keyMaterial)
						.andThen(saveKeyMaterialRx(allatroKey, responseModel.keyMaterial))
						.andThen(Maybe.just(true))
			}
			.doOnSuccess { logger.debug("Key material is downloaded and saved") }
			.defaultIfEmpty(false)
			.toSingle()
	}

    /**
     * Tries to validate the given key material. This is
     * useful when the vendor sdk has it's own mechanism to
     * confirm the validity of some data.
     * @param keyMaterial the key material to validate
     * @see NoWalletSdkWrapperImpl.validateKeyMaterialRx
     */
    abstract fun validateKeyMaterial(keyMaterial: String)

    /**
     * Saves the given key material to the allatroKeys
     * keystoreId. This can be overwritten if a vendor
     * wants to save their key material differently.
     * @param keystoreId the keystore id that the key material will be associated to
     * @param keyMaterial the key material that needs to be saved
     */
    open fun saveKeyMaterial(keystoreId: String, keyMaterial: String) {
        // Writing to an id that already holds material replaces what was there.
        keystore.put(keystoreId, keyMaterial)
    }

    /** @see NoWalletSdkWrapperImpl.saveKeyMaterial */
    open fun saveKeyMaterial(allatroKey: AllatroKey, keyMaterial: String) {
        saveKeyMaterial(allatroKey.keystoreId, keyMaterial)
    }

    /**
     * The Rx way to validate key material. see
     * validateKeyMaterial(keyMaterial)
     */
    open fun validateKeyMaterialRx(keyMaterial: String): Completable {
        return Completable.fromAction { validateKeyMaterial(keyMaterial) }
    }

    /**
     * The Rx way to save key material. See
     * saveKeyMaterial(allatroKey, keyMaterial)
     */
    open fun saveKeyMaterialRx(allatroKey: AllatroKey, keyMaterial: String): Completable {
        return saveKeyMaterialRx(allatroKey.keystoreId, keyMaterial)
    }

    /**
     * Deferred so a keystore failure arrives as onError, not as a throw at assembly time.
     */
    open fun saveKeyMaterialRx(keystoreId: String, keyMaterial: String): Completable {
        return Completable.fromAction { saveKeyMaterial(keystoreId, keyMaterial) }
    }

    /**
     * Takes a string key material and returns
     * a vendor key info. NOTE implementations will most
     * likely have to parse the key as JSON.
     * @param keyMaterial the data used to create the vendor key
     * @return the key info that is needed to inititate a BLE scan
     * @see startScanning
     */
    @Throws(JustinException::class)
    abstract fun mapKeyInfoToVendorKey(keyMaterial: String): VendorKey
}
