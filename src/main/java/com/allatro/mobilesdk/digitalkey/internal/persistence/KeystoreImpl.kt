/*
 * Stores string values as encrypted files, one per key, in a folder under the app's no-backup
 * files directory, with the encryption key protected by the Android Keystore. Construction runs
 * initKeystore: on API 23+ it creates or reuses an AES key held in the Keystore under the
 * package-name alias; on older releases it creates or reuses an RSA key pair there, which wraps a
 * software AES key kept in the aes_key file. put and get encrypt or decrypt with that AES key in
 * GCM mode and retry initialization if it failed earlier. clear removes the alias and every file,
 * so the next put or get generates fresh keys.
 */
package com.allatro.mobilesdk.digitalkey.internal.persistence

import android.content.Context
import android.os.Build
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties

import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat

import com.allatro.android.logger.Logger

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.util.Calendar

import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.security.auth.x500.X500Principal

import okio.ByteString.Companion.toByteString

class KeystoreImpl(private val context: Context, private val logger: Logger) : Keystore {

    companion object {
        private const val KEYSTORE_PROVIDER = "AndroidKeyStore"
        private const val RSA_MODE = "RSA/ECB/PKCS1Padding"
        private const val AES_MODE = "AES/GCM/NoPadding"
        private const val KEYSTORE_DIR_NAME = ".mobile_sdk_keystore_files"
        /**
         * The same 12-byte IV is passed to every encrypt and decrypt call, so get can read a file
         * written by put without any IV being stored next to the data.
         */
        private val IV = byteArrayOf(64, 1, 2, 23, 32, 21, 16, 8, 12, 13, 86, 45)
        private const val AES_KEY_FILE_NAME = "aes_key"
    }

    /**
     * One alias names either the AES key (API 23+) or the RSA pair (older releases), and it also
     * forms the certificate subject in initApi19.
     */
    private val KEY_ALIAS: String = context.packageName

    private lateinit var keyStore: KeyStore
    private var privateKey: PrivateKey? = null
    private var publicKey: PublicKey? = null
    private var aesKey: SecretKey? = null
    private lateinit var pathToKeystoreDir: String
    /**
     * True only after initKeystore has finished without throwing; put and get check it before
     * touching aesKey.
     */
    private var inited: Boolean = false

    init {
        initKeystore()
    }

    private fun initKeystore() {
        try {
            keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER)
            keyStore.load(null)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                initApi23()
                // If the alias holds a different entry type, this cast throws, the catch below
                // logs it, and inited stays false.
                val entry = keyStore.getEntry(KEY_ALIAS, null) as KeyStore.SecretKeyEntry
                aesKey = entry.secretKey
            } else {
                initApi19()
                val entry = keyStore.getEntry(KEY_ALIAS, null) as KeyStore.PrivateKeyEntry
                privateKey = entry.privateKey
                publicKey = entry.certificate.publicKey
                // loadAesKey logs and returns null instead of throwing, so initialization can
                // still succeed here with no AES key.
                aesKey = loadAesKey()
            }
            pathToKeystoreDir = context.filesDir.toString()
            inited = true
        } catch (th: Throwable) {
            inited = false
            logger.error("Failed to init Keystore", th)
        }
    }

    /**
     * Overwrites any earlier value for the same key, because FileOutputStream truncates the
     * existing file.
     */
    override fun put(key: String, value: String) {
        // retry initialization if it failed earlier
        if (!inited) {
            initKeystore()
        }
        if (!inited) {
            throw IllegalStateException("Keystore is not inited!")
        }
        var fileOutputStream: FileOutputStream? = null
        var cipherOutputStream: CipherOutputStream? = null
        try {
            // The file name is the SHA-1 hex of the key, so any key string maps to a fixed
            // 40-character name that is valid on the file system.
            fileOutputStream = openKeystoreFileOutputStream(getSha1HexString(key))
            val cipher = Cipher.getInstance(AES_MODE)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // A 128-bit GCM authentication tag is appended to the ciphertext; get must use the
                // same tag length to verify it.
                cipher.init(Cipher.ENCRYPT_MODE, aesKey,
                        GCMParameterSpec(128, IV))
            } else {
                cipher.init(Cipher.ENCRYPT_MODE, aesKey,
                        IvParameterSpec(IV))
            }
            // The ciphertext is only complete once this stream is closed, because closing the
            // cipher stream finishes the cipher and writes the final block and tag.
            cipherOutputStream = CipherOutputStream(fileOutputStream, cipher)
            cipherOutputStream.write(value.toByteArray())
            cipherOutputStream.flush()
        } catch (th: Throwable) {
            logger.error("Cannot store value to Keystore", th)
            // The error is logged and then rethrown, so the caller sees the failure; the finally
            // block still closes both streams.
            throw th
        } finally {
            try {
                // The cipher stream is closed first so it can finish the cipher and write through
                // to the file stream before that stream is closed.
                cipherOutputStream?.close()
                fileOutputStream?.close()
            } catch (th: Throwable) {
                logger.error("Keystore, Fail to close: ", th)
                throw th
            }

        }
    }

    override fun get(key: String): String? {
        // retry initialization if it failed earlier
        if (!inited) {
            initKeystore()
        }
        if (!inited) {
            throw IllegalStateException("Keystore is not inited")
        }
        // A key that was never stored, or was removed, returns null without building a cipher.
        val keyFileIsNotExist = !isKeyFileExists(key)
        if (keyFileIsNotExist) {
            return null
        }
        var fis: FileInputStream? = null
        var cipherInputStream: CipherInputStream? = null
        var result: String? = null
        try {
            fis = openKeystoreFileInputStream(getSha1HexString(key))
            val cipher = Cipher.getInstance(AES_MODE)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                cipher.init(Cipher.DECRYPT_MODE, aesKey,
                        GCMParameterSpec(128, IV))
            } else {
                cipher.init(Cipher.DECRYPT_MODE, aesKey,
                        IvParameterSpec(IV))
            }
            cipherInputStream = CipherInputStream(fis, cipher)
            // Reads the whole file. Any exception while opening, decrypting or checking the tag is
            // logged below and leaves result null, the same as for a missing key.
            result = String(cipherInputStream.readBytes())
        } catch (th: Throwable) {
            logger.error("Cannot read value from Keystore!", th)
        } finally {
            cipherInputStream?.close()
            fis?.close()
        }
        return result
    }

    /**
     * Does not check inited; File.delete simply returns false when no value was stored for this
     * key.
     */
    override fun remove(key: String) {
        val hashOfKey = getSha1HexString(key)
        val keyPath = getKeystoreDirPath() +  File.separator + hashOfKey
        val file = File(keyPath)
        file.delete()
    }


    override fun clear() {
        // Cleared first so the next put or get runs initKeystore again and generates new keys
        // under the same alias.
        inited = false
        if (keyStore.containsAlias(KEY_ALIAS)) {
            keyStore.deleteEntry(KEY_ALIAS)
        }

        val aesKeyPath = getKeystoreDirPath() + File.separator + AES_KEY_FILE_NAME
        val aesKeyFile = File(aesKeyPath)
        if (aesKeyFile.exists() && aesKeyFile.canWrite()) {
            aesKeyFile.delete()
        }

        val rootDir = File(getKeystoreDirPath())
        if (rootDir.exists() && rootDir.isDirectory && rootDir.canWrite()) {
            // Also deletes every value file. Their contents could no longer be decrypted anyway
            // once the key has been removed.
            rootDir.deleteRecursively()
        }
    }

    @RequiresApi(Build.VERSION_CODES.M)
    private fun initApi23() {
        if (!keyStore.containsAlias(KEY_ALIAS)) {
            val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER)
            keyGenerator.init(
                    KeyGenParameterSpec.Builder(KEY_ALIAS,
                            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .setRandomizedEncryptionRequired(false)
                            .build())
            keyGenerator.generateKey()
        }
    }

    private fun initApi19() {
        if (!keyStore.containsAlias(KEY_ALIAS)) {
            val start = Calendar.getInstance()
            val end = Calendar.getInstance()
            // The self-signed certificate for the RSA pair is valid from now until one year later,
            // with serial number 1.
            end.add(Calendar.YEAR, 1)
            val spec = KeyPairGeneratorSpec.Builder(context)
                    .setAlias(KEY_ALIAS)
                    .setKeyType("RSA")
                    .setKeySize(2048)
                    .setSubject(X500Principal("CN=" + KEY_ALIAS))
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(start.time)
                    .setEndDate(end.time)
                    .build()
            val keyPairGenerator = KeyPairGenerator.getInstance("RSA", KEYSTORE_PROVIDER)
            keyPairGenerator.initialize(spec)
            keyPairGenerator.generateKeyPair()

            // On these releases the 128-bit AES key is generated in software. It is kept only in
            // wrapped form in the aes_key file, and only when the alias is first created.
            val key = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES)
            key.init(128)
            val aesKey = key.generateKey()
            saveAesKey(aesKey)
        }
    }

    private fun isKeyFileExists(key: String): Boolean {
        val hashOfKey = getSha1HexString(key)
        val keyPath = getKeystoreDirPath() +  File.separator + hashOfKey
        return File(keyPath).exists()
    }

    private fun saveAesKey(aesKey: SecretKey) {
        var output: FileOutputStream? = null
        // Errors from getEntry or wrap are not caught here and propagate to initKeystore; only
        // opening or writing the file is caught and logged.
        val entry = keyStore.getEntry(KEY_ALIAS, null) as KeyStore.PrivateKeyEntry
        val cipher = Cipher.getInstance(RSA_MODE)
        cipher.init(Cipher.WRAP_MODE, entry.certificate.publicKey)
        val key = cipher.wrap(aesKey)
        try {
            output = openKeystoreFileOutputStream(AES_KEY_FILE_NAME)
            output?.write(key)
            output?.flush()
        } catch (th: Throwable) {
            logger.error("Failed to save AES key", th)
        } finally {
            output?.close()
        }
    }

    private fun loadAesKey(): SecretKey? {
        var key: SecretKey? = null
        val cipher = Cipher.getInstance(RSA_MODE)
        // Relies on initKeystore having set privateKey before calling this method.
        cipher.init(Cipher.UNWRAP_MODE, privateKey)
        var input: FileInputStream? = null
        try {
            input = openKeystoreFileInputStream(AES_KEY_FILE_NAME)
            key = cipher.unwrap(input?.readBytes(), KeyProperties.KEY_ALGORITHM_AES, Cipher.SECRET_KEY) as SecretKey
        } catch (th: Throwable) {
            logger.error("Failed to load AES key: ", th)
        } finally {
            input?.close()
        }
        return key
    }

    private fun openKeystoreFileInputStream(fileName: String): FileInputStream {
        val path = getKeystoreDirPath() + File.separator + fileName
        return FileInputStream(File(path))
    }

    private fun openKeystoreFileOutputStream(fileName: String): FileOutputStream {
        val path =  getKeystoreDirPath() + File.separator + fileName
        return FileOutputStream(File(path))
    }

    private fun getKeystoreDirPath(): String {
        // The !! throws if no no-backup directory is available. mkdir creates only this last
        // folder and runs whenever the folder is missing, so each path lookup recreates it after
        // clear.
        val keystoreDirPath = ContextCompat.getNoBackupFilesDir(context)!!.absolutePath +  File.separator + KEYSTORE_DIR_NAME
        val keystoreDir = File(keystoreDirPath)
        if (!keystoreDir.exists()) {
            keystoreDir.mkdir()
        }
        return keystoreDir.absolutePath
    }

    private fun getSha1HexString(key: String): String {
        val digest = MessageDigest.getInstance("SHA-1")
        // For example, a 20-byte SHA-1 digest becomes 40 lowercase hex characters.
        return digest.digest(key.toByteArray()).toByteString().hex()
    }

}
