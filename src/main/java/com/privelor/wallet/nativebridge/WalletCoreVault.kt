/*
 * Stores wallet secrets on disk in two layers and keeps a JSON list of wallet records beside them.
 * Sealing encrypts the secret, or a JSON of secret plus passphrase, into a versioned envelope
 * under a key derived from a fresh random password. That password is then encrypted with a
 * per-wallet Android Keystore AES-GCM key, which can be gated by a BiometricPrompt. Unlocking
 * reverses these steps, hands the decoded secret to a caller-supplied action, and zeroes the
 * password and plaintext buffers afterward. Metadata changes and vault file writes all run under
 * vaultLock, and files are written through atomicWrite.
 */
package com.privelor.wallet.nativebridge

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.UserNotAuthenticatedException
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.facebook.react.bridge.ReactApplicationContext
import java.io.File
import java.io.FileOutputStream
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Per wallet id, for example "w1", the vault holds w1.v2 (the wrapped password), w1.v2iv (the
 * Keystore GCM IV), w1.dat (the envelope) and a Keystore key under the alias "w1_gcm".
 */
internal class WalletCoreVault(private val reactContext: ReactApplicationContext) {
  /**
   * The directory is created once, when the vault is constructed, so later file writes can assume
   * it exists.
   */
  private val vaultDir = File(reactContext.filesDir, "aura_wallet_vault").apply { if (!exists()) mkdirs() }
  private val vaultLock = Any()
  /**
   * AndroidKeyStore must be loaded before containsAlias, getKey or deleteEntry can be used;
   * load(null) takes no stream or password for this provider.
   */
  private val keyStore: KeyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
  /**
   * BiometricPrompt has to be built and shown on the main thread, so prompts are posted through
   * this handler.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  fun listWallets(): List<StoredWalletRecord> = synchronized(vaultLock) { loadMetadataLocked() }

  fun getWalletRecord(walletId: String): StoredWalletRecord =
    synchronized(vaultLock) {
      loadMetadataLocked().firstOrNull { it.walletId == walletId }
        ?: throw WalletCoreException("WALLET_NOT_FOUND", "Wallet not found: $walletId")
    }

  // The secret is sealed with a random password; the password itself is wrapped by a hardware keystore key.
  fun sealAndSaveWallet(
    record: StoredWalletRecord,
    secretUtf8: ByteArray,
    passphrase: String?
  ) {
    // A new random password is made on every seal, so re-sealing a wallet replaces both the
    // wrapped password and the envelope.
    val password = ByteArray(PASSWORD_LEN).also { SecureRandom().nextBytes(it) }
    // Whether the payload is JSON or raw bytes depends only on the passphrase argument, but
    // unlocking decides by record.hasPassphrase, so the caller must set that flag to match.
    val plaintext = if (!passphrase.isNullOrEmpty()) {
      JSONObject().apply {
        put("secret", String(secretUtf8, Charsets.UTF_8))
        put("passphrase", passphrase)
      }.toString().toByteArray(Charsets.UTF_8)
    } else {
      // The copy lets the finally block zero the plaintext without wiping the caller's secretUtf8
      // array.
      secretUtf8.copyOf()
    }

    try {
      val dataGcm = encryptEnvelopeV2(plaintext, password)
      val hardwareKey = getOrCreateKeyStoreKey("${record.walletId}_gcm", record.requireBiometrics)

      var cipher = Cipher.getInstance("AES/GCM/NoPadding")
      try {
        // Encrypting with a Keystore key lets the Keystore pick the IV, which is read back after
        // doFinal and stored beside the wrapped password.
        cipher.init(Cipher.ENCRYPT_MODE, hardwareKey)
        if (record.requireBiometrics) {
          // For a biometric key, the prompt unlocks this cipher through a CryptoObject, and the
          // cipher it returns is the one used for doFinal.
          cipher = authenticateCipherWithBiometrics(cipher, "Authenticate to secure wallet", false) ?: cipher
        }
        val passWrapped = cipher.doFinal(password)
        val iv = cipher.iv
        // Files and metadata are written only after wrapping succeeds, so a cancelled prompt
        // leaves any earlier sealed files in place.
        writeSealedFiles(record, passWrapped, iv, dataGcm)
      } catch (e: UserNotAuthenticatedException) {
        cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, hardwareKey)
        cipher = authenticateCipherWithBiometrics(cipher, "Authenticate to secure wallet", false) ?: cipher
        val passWrapped = cipher.doFinal(password)
        val iv = cipher.iv
        writeSealedFiles(record, passWrapped, iv, dataGcm)
      }
    } finally {
      password.fill(0)
      plaintext.fill(0)
    }
  }

  fun <T> withUnlockedSecret(
    walletId: String,
    promptTitle: String?,
    forceUserAuth: Boolean,
    action: (secret: String, passphraseUsed: String, metadata: StoredWalletRecord) -> T
  ): T {
    // Throws WALLET_NOT_FOUND before any file is touched if the id is not in the metadata.
    val record = getWalletRecord(walletId)
    val v2File = File(vaultDir, "$walletId.v2")
    val ivFile = File(vaultDir, "$walletId.v2iv")
    val dataFile = File(vaultDir, "$walletId.dat")

    // All three files are needed: without the IV or the wrapped password, the envelope key cannot
    // be rebuilt.
    if (!v2File.exists() || !ivFile.exists() || !dataFile.exists()) {
      throw WalletCoreException("WALLET_NOT_FOUND", "Vault files missing for wallet $walletId")
    }

    val passWrapped = v2File.readBytes()
    val iv = ivFile.readBytes()
    val dataGcm = dataFile.readBytes()

    val hardwareKey = keyStore.getKey("${walletId}_gcm", null) as? SecretKey
      ?: throw WalletCoreException("WALLET_NOT_FOUND", "Hardware key missing for wallet $walletId")

    val password = try {
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      // The stored IV must be passed explicitly when decrypting; encryption let the Keystore
      // choose it.
      cipher.init(Cipher.DECRYPT_MODE, hardwareKey, GCMParameterSpec(GCM_TAG_BITS, iv))

      when {
        record.requireBiometrics -> {
          val authCipher = authenticateCipherWithBiometrics(
            cipher,
            promptTitle ?: "Authenticate to unlock wallet",
            false
          ) ?: cipher
          authCipher.doFinal(passWrapped)
        }
        // Without a biometric-bound key, the forced prompt is not tied to the cipher, and
        // authenticatePromptIfAvailable silently skips it when there is no FragmentActivity or no
        // usable authenticator.
        forceUserAuth -> {
          authenticatePromptIfAvailable(promptTitle ?: "Authenticate to unlock wallet")
          cipher.doFinal(passWrapped)
        }
        else -> cipher.doFinal(passWrapped)
      }
    } catch (e: UserNotAuthenticatedException) {
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      cipher.init(Cipher.DECRYPT_MODE, hardwareKey, GCMParameterSpec(GCM_TAG_BITS, iv))
      val authCipher = authenticateCipherWithBiometrics(
        cipher,
        promptTitle ?: "Authenticate to unlock wallet",
        false
      ) ?: cipher
      authCipher.doFinal(passWrapped)
    } catch (e: AEADBadTagException) {
      throw WalletCoreException("VAULT_CORRUPTED", "Hardware key authentication failed.", e)
    }

    // Starting with an empty array lets the finally block zero plaintext even when decryption
    // throws first.
    var plaintext = ByteArray(0)
    try {
      plaintext = decryptEnvelopeV2(dataGcm, password)
      val payloadText = plaintext.toString(Charsets.UTF_8)
      // With a passphrase, the payload is the JSON written by sealAndSaveWallet; a missing
      // "passphrase" field yields an empty string.
      return if (record.hasPassphrase) {
        val json = JSONObject(payloadText)
        action(
          json.getString("secret"),
          json.optString("passphrase", ""),
          record
        )
      } else {
        action(payloadText, "", record)
      }
    } catch (e: WalletCoreException) {
      throw e
    } catch (e: AEADBadTagException) {
      throw WalletCoreException("VAULT_CORRUPTED", "Vault ciphertext verification failed.", e)
    } catch (e: Exception) {
      throw WalletCoreException("VAULT_CORRUPTED", "Failed to decrypt wallet vault.", e)
    } finally {
      password.fill(0)
      plaintext.fill(0)
    }
  }

  fun markWalletBackedUp(walletId: String) {
    // Read, modify and write all run inside one lock, so concurrent updates to wallets.json cannot
    // overwrite each other.
    synchronized(vaultLock) {
      val wallets = loadMetadataLocked().toMutableList()
      val idx = wallets.indexOfFirst { it.walletId == walletId }
      if (idx < 0) throw WalletCoreException("WALLET_NOT_FOUND", "Wallet not found: $walletId")
      wallets[idx] = wallets[idx].copy(isBackedUp = true)
      saveMetadataLocked(wallets)
    }
  }

  fun renameWallet(walletId: String, newName: String) {
    synchronized(vaultLock) {
      val wallets = loadMetadataLocked().toMutableList()
      val idx = wallets.indexOfFirst { it.walletId == walletId }
      if (idx < 0) throw WalletCoreException("WALLET_NOT_FOUND", "Wallet not found: $walletId")
      wallets[idx] = wallets[idx].copy(name = newName)
      saveMetadataLocked(wallets)
    }
  }

  fun deleteWallet(walletId: String) {
    synchronized(vaultLock) {
      // File.delete and a missing alias are both no-ops, so an unknown id just rewrites the
      // metadata unchanged.
      File(vaultDir, "$walletId.v2").delete()
      File(vaultDir, "$walletId.v2iv").delete()
      File(vaultDir, "$walletId.dat").delete()
      val keyAlias = "${walletId}_gcm"
      if (keyStore.containsAlias(keyAlias)) {
        keyStore.deleteEntry(keyAlias)
      }
      val updated = loadMetadataLocked().filterNot { it.walletId == walletId }
      saveMetadataLocked(updated)
    }
  }

  private fun writeSealedFiles(
    record: StoredWalletRecord,
    wrappedPass: ByteArray,
    iv: ByteArray,
    dataGcm: ByteArray
  ) {
    synchronized(vaultLock) {
      // The three sealed files go first and the metadata last, so a wallet is listed only once its
      // files exist.
      atomicWrite(File(vaultDir, "${record.walletId}.v2"), wrappedPass)
      atomicWrite(File(vaultDir, "${record.walletId}.v2iv"), iv)
      atomicWrite(File(vaultDir, "${record.walletId}.dat"), dataGcm)
      // Any existing record with the same id is dropped and the new one is appended at the end of
      // the list.
      val wallets = loadMetadataLocked().filterNot { it.walletId == record.walletId }.toMutableList()
      wallets.add(record)
      saveMetadataLocked(wallets)
    }
  }

  // Envelope layout: version byte, scrypt salt, GCM nonce, then ciphertext with tag.
  private fun encryptEnvelopeV2(plaintext: ByteArray, password: ByteArray): ByteArray {
    // Fresh salt and nonce on every call mean the same plaintext and password never produce the
    // same envelope.
    val salt = ByteArray(SALT_LEN).also { SecureRandom().nextBytes(it) }
    val nonce = ByteArray(IV_LEN).also { SecureRandom().nextBytes(it) }
    // The KDF arguments must match those in decryptEnvelopeV2 exactly; changing them in one place
    // makes existing envelopes undecryptable.
    val key = ScryptKdf.deriveKey(password, salt, 8192, 8, 1, 32)
    try {
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(GCM_TAG_BITS, nonce))
      val ciphertext = cipher.doFinal(plaintext)
      // The header is 1 + 32 + 12 = 45 bytes, and GCM adds a 16-byte tag, so a 100-byte plaintext
      // gives a 161-byte envelope.
      val out = ByteArray(1 + SALT_LEN + IV_LEN + ciphertext.size)
      out[0] = ENVELOPE_VERSION_V2
      System.arraycopy(salt, 0, out, 1, SALT_LEN)
      System.arraycopy(nonce, 0, out, 1 + SALT_LEN, IV_LEN)
      System.arraycopy(ciphertext, 0, out, 1 + SALT_LEN + IV_LEN, ciphertext.size)
      return out
    } finally {
      key.fill(0)
    }
  }

  private fun decryptEnvelopeV2(dataGcm: ByteArray, password: ByteArray): ByteArray {
    // The minimum is 45 header bytes plus the 16-byte tag, 61 in total; anything shorter, or with
    // a first byte other than 2, is rejected before the KDF runs.
    if (dataGcm.size < 1 + SALT_LEN + IV_LEN + GCM_TAG_BITS / 8 || dataGcm[0] != ENVELOPE_VERSION_V2) {
      throw WalletCoreException("VAULT_CORRUPTED", "Unsupported vault envelope version.")
    }
    val salt = dataGcm.copyOfRange(1, 1 + SALT_LEN)
    val nonce = dataGcm.copyOfRange(1 + SALT_LEN, 1 + SALT_LEN + IV_LEN)
    val ciphertext = dataGcm.copyOfRange(1 + SALT_LEN + IV_LEN, dataGcm.size)
    val key = ScryptKdf.deriveKey(password, salt, 8192, 8, 1, 32)
    try {
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(GCM_TAG_BITS, nonce))
      return cipher.doFinal(ciphertext)
    } finally {
      key.fill(0)
    }
  }

  private fun getOrCreateKeyStoreKey(alias: String, requireBiometrics: Boolean): SecretKey {
    // An existing alias is returned as it is, so requireBiometrics only takes effect when the key
    // is first generated.
    if (keyStore.containsAlias(alias)) {
      return keyStore.getKey(alias, null) as SecretKey
    }
    val builder = KeyGenParameterSpec.Builder(
      alias,
      KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
    )
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .setKeySize(256)

    if (requireBiometrics) {
      builder.setUserAuthenticationRequired(true)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // A timeout of 0 requires authentication for every use of the key, which means each
        // operation needs a CryptoObject-bound prompt.
        builder.setUserAuthenticationParameters(
          0,
          KeyProperties.AUTH_BIOMETRIC_STRONG
        )
      }
      // Enrolling new biometrics permanently invalidates the key, after which the wrapped password
      // for this wallet cannot be recovered.
      builder.setInvalidatedByBiometricEnrollment(true)
    }

    val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
    generator.init(builder.build())
    return generator.generateKey()
  }

  /** Shows a biometric or device-credential prompt; returns false when neither is available. */
  fun authenticateUserPrompt(title: String): Boolean {
    val activity = reactContext.currentActivity as? FragmentActivity
      ?: throw WalletCoreException("BIOMETRIC_NOT_AVAILABLE", "No active FragmentActivity for BiometricPrompt.")
    val manager = BiometricManager.from(activity)
    // Allows either strong biometrics or the device PIN, pattern or password; the prompt below
    // then permits both.
    val canAuth = manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL)
    if (canAuth != BiometricManager.BIOMETRIC_SUCCESS) {
      return false
    }
    // With a null cipher the prompt is not tied to a key; an error or cancel comes back as a
    // WalletCoreException rather than false.
    authenticateCipherWithBiometrics(null, title, allowDeviceCredential = true)
    return true
  }

  private fun authenticatePromptIfAvailable(title: String) {
    val activity = reactContext.currentActivity as? FragmentActivity ?: return
    val manager = BiometricManager.from(activity)
    val canAuth = manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL)
    if (canAuth != BiometricManager.BIOMETRIC_SUCCESS) return
    authenticateCipherWithBiometrics(null, title, allowDeviceCredential = true)
  }

  /**
   * Blocks the calling thread on future.get until the prompt finishes, so it must not be called on
   * the main thread, where the posted prompt could never run.
   */
  private fun authenticateCipherWithBiometrics(
    cipher: Cipher?,
    title: String,
    allowDeviceCredential: Boolean
  ): Cipher? {
    val activity = reactContext.currentActivity as? FragmentActivity
      ?: throw WalletCoreException("BIOMETRIC_NOT_AVAILABLE", "No active FragmentActivity for BiometricPrompt.")

    val future = CompletableFuture<Cipher?>()
    mainHandler.post {
      try {
        val executor = ContextCompat.getMainExecutor(activity)
        val callback = object : BiometricPrompt.AuthenticationCallback() {
          override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
            // A prompt without a CryptoObject has no cipher in its result, so the passed cipher,
            // which may be null, is used instead.
            future.complete(result.cryptoObject?.cipher ?: cipher)
          }

          // Only terminal errors complete the future; a single failed match leaves the prompt open
          // for another try.
          override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            val code = mapBiometricError(errorCode)
            future.completeExceptionally(
              WalletCoreException(code, errString.toString())
            )
          }
        }
        val prompt = BiometricPrompt(activity, executor, callback)
        val promptInfoBuilder = BiometricPrompt.PromptInfo.Builder()
          .setTitle(title)
          .setSubtitle("Verify your identity to access wallet keys")

        if (allowDeviceCredential) {
          promptInfoBuilder.setAllowedAuthenticators(
            BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL
          )
        } else {
          // BiometricPrompt requires a negative button exactly when device credential is not
          // allowed, and build throws otherwise.
          promptInfoBuilder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
          promptInfoBuilder.setNegativeButtonText("Cancel")
        }

        val promptInfo = promptInfoBuilder.build()
        if (cipher != null) {
          prompt.authenticate(promptInfo, BiometricPrompt.CryptoObject(cipher))
        } else {
          prompt.authenticate(promptInfo)
        }
      } catch (t: Throwable) {
        future.completeExceptionally(
          WalletCoreException("BIOMETRIC_NOT_AVAILABLE", t.message ?: "BiometricPrompt failed", t)
        )
      }
    }

    val authenticated = try {
      future.get()
    } catch (e: ExecutionException) {
      val cause = e.cause
      // WalletCoreException from the callback is unwrapped so callers see codes such as
      // BIOMETRIC_CANCELLED rather than ExecutionException.
      if (cause is WalletCoreException) throw cause
      throw WalletCoreException("BIOMETRIC_NOT_AVAILABLE", cause?.message ?: "Authentication failed", cause)
    }
    // For prompt-only calls the result is always null, and callers ignore it.
    if (cipher == null) return null
    return authenticated ?: cipher
  }

  private fun mapBiometricError(errorCode: Int): String =
    when (errorCode) {
      BiometricPrompt.ERROR_USER_CANCELED, BiometricPrompt.ERROR_CANCELED -> "BIOMETRIC_CANCELLED"
      BiometricPrompt.ERROR_LOCKOUT, BiometricPrompt.ERROR_LOCKOUT_PERMANENT -> "BIOMETRIC_LOCKOUT"
      BiometricPrompt.ERROR_HW_NOT_PRESENT,
      BiometricPrompt.ERROR_NO_BIOMETRICS,
      BiometricPrompt.ERROR_HW_UNAVAILABLE,
      BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL
      -> "BIOMETRIC_NOT_AVAILABLE"
      BiometricPrompt.ERROR_NEGATIVE_BUTTON -> "BIOMETRIC_CANCELLED"
      else -> "BIOMETRIC_CANCELLED"
    }

  /**
   * The Locked suffix means the caller must already hold vaultLock. A missing or blank file gives
   * an empty list, and records missing walletId, name, type or createdAtMs throw JSONException.
   */
  private fun loadMetadataLocked(): List<StoredWalletRecord> {
    val file = File(vaultDir, METADATA_FILE)
    if (!file.exists()) return emptyList()
    val raw = file.readText(Charsets.UTF_8)
    if (raw.isBlank()) return emptyList()
    val array = JSONArray(raw)
    val records = ArrayList<StoredWalletRecord>(array.length())
    for (i in 0 until array.length()) {
      val obj = array.getJSONObject(i)
      records.add(
        StoredWalletRecord(
          walletId = obj.getString("walletId"),
          name = obj.getString("name"),
          type = obj.getString("type"),
          isBackedUp = obj.optBoolean("isBackedUp", false),
          createdAtMs = obj.getLong("createdAtMs"),
          defaultAddress = if (obj.isNull("defaultAddress")) null else obj.optString("defaultAddress"),
          requireBiometrics = obj.optBoolean("requireBiometrics", false),
          coinTypeForPrivateKey = if (obj.isNull("coinTypeForPrivateKey")) null else obj.optInt("coinTypeForPrivateKey"),
          hasPassphrase = obj.optBoolean("hasPassphrase", false)
        )
      )
    }
    return records
  }

  /**
   * org.json drops a key whose value is put as null, so a null defaultAddress or
   * coinTypeForPrivateKey is omitted and read back as null by loadMetadataLocked.
   */
  private fun saveMetadataLocked(records: List<StoredWalletRecord>) {
    val array = JSONArray()
    for (record in records) {
      array.put(
        JSONObject()
          .put("walletId", record.walletId)
          .put("name", record.name)
          .put("type", record.type)
          .put("isBackedUp", record.isBackedUp)
          .put("createdAtMs", record.createdAtMs)
          .put("defaultAddress", record.defaultAddress)
          .put("requireBiometrics", record.requireBiometrics)
          .put("coinTypeForPrivateKey", record.coinTypeForPrivateKey)
          .put("hasPassphrase", record.hasPassphrase)
      )
    }
    atomicWrite(File(vaultDir, METADATA_FILE), array.toString().toByteArray(Charsets.UTF_8))
  }

  private fun atomicWrite(target: File, bytes: ByteArray) {
    // For wallets.json the data goes first to wallets.json.tmp and is synced to disk before the
    // rename, so readers see either the old or the new file.
    val temp = File(target.parentFile, "${target.name}.tmp")
    FileOutputStream(temp).use { fos ->
      fos.write(bytes)
      fos.flush()
      fos.fd.sync()
    }
    // If the rename fails, the target is deleted and the rename retried; as a last resort the
    // bytes are written to the target directly and the temp file removed.
    if (!temp.renameTo(target)) {
      if (target.exists()) target.delete()
      if (!temp.renameTo(target)) {
        target.writeBytes(bytes)
        temp.delete()
      }
    }
  }

  companion object {
    private const val METADATA_FILE = "wallets.json"
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    private const val ENVELOPE_VERSION_V2: Byte = 2
    /**
     * Salt and nonce lengths fix the envelope header offsets, 1 to 33 for the salt and 33 to 45
     * for the nonce.
     */
    private const val SALT_LEN = 32
    private const val IV_LEN = 12
    /**
     * 256 random bytes, which wrap to 272 bytes in the .v2 file once the 16-byte GCM tag is added.
     */
    private const val PASSWORD_LEN = 256
    private const val GCM_TAG_BITS = 128
  }
}
