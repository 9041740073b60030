/*
 * Exposes wallet operations to React Native JavaScript: creating and importing wallets from a
 * BIP-39 mnemonic or a single private key, storing their secrets through WalletCoreVault, deriving
 * accounts, and signing transactions, messages and digests. Every Promise-based call goes through
 * runAsync, which runs its block on one background thread, so these calls run one at a time in the
 * order they arrive, and the block's return value resolves the promise. Methods that need a secret
 * call vault.withUnlockedSecret, whose lambda receives the stored secret, a passphrase and the
 * wallet record. The lambda then rebuilds either a parsed private key or an HDWallet, depending on
 * record.type, and passes the key to WalletCoreCryptoHelper. Validation and clipboard reads return
 * synchronously, while window-flag and clipboard writes are posted to the main looper.
 */
package com.privelor.wallet.nativebridge

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import wallet.core.jni.CoinType
import wallet.core.jni.HDWallet
import wallet.core.jni.Mnemonic
import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import java.util.concurrent.Executors

class WalletCoreBridgeModule(reactContext: ReactApplicationContext) : NativeWalletCoreBridgeSpec(reactContext) {
    /**
     * All persisted wallet records and sealed secrets are read and written through this vault.
     */
    private val vault = WalletCoreVault(reactContext)
    /**
     * A single thread means a second async call waits until the block of the first one has
     * finished.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Screen-capture flags and clipboard writes are posted here so they run on the main thread
     * instead of the caller's thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Trimming first means leading or trailing whitespace in a pasted phrase does not make it
     * invalid.
     */
    override fun isValidMnemonic(mnemonic: String): Boolean {
        return Mnemonic.isValid(mnemonic.trim())
    }

    /**
     * Lowercasing means an entry such as "Word " is checked as "word".
     */
    override fun isValidMnemonicWord(word: String): Boolean {
        return Mnemonic.isValidWord(word.trim().lowercase())
    }

    /**
     * Mnemonic.suggest returns one space-separated string, which is split into array entries. A
     * result of "w1 w2" becomes two entries, and an empty result gives an empty array.
     */
    override fun suggestMnemonicWords(prefix: String): WritableArray {
        val result = Arguments.createArray()
        val suggestions = Mnemonic.suggest(prefix.trim().lowercase())
        if (suggestions.isNotEmpty()) {
            suggestions.split(" ").filter { it.isNotBlank() }.forEach { result.pushString(it) }
        }
        return result
    }

    /**
     * JavaScript numbers arrive as Double and are truncated with toInt. An id for which
     * createFromValue yields null returns false instead of throwing.
     */
    override fun validateAddress(coinType: Double, address: String): Boolean {
        val coin = CoinType.createFromValue(coinType.toInt()) ?: return false
        return coin.validate(address.trim())
    }

    /**
     * Copies helper fields to JS keys; the helper's supportsJSON becomes supportsJsonSigning.
     */
    override fun getCoinInfo(coinType: Double): WritableMap {
        val info = WalletCoreCryptoHelper.getCoinInfo(coinType.toInt())
        return Arguments.createMap().apply {
            putInt("coinType", info.coinTypeId)
            putString("defaultDerivationPath", info.defaultDerivationPath)
            putInt("curve", info.curve)
            putBoolean("supportsJsonSigning", info.supportsJSON)
        }
    }

    /**
     * Builds a new HD wallet from fresh entropy, derives the requested accounts, saves the sealed
     * mnemonic, and returns the mnemonic once so it can be backed up.
     */
    override fun createWallet(params: ReadableMap, promise: Promise) {
        runAsync(promise) {
            val name = params.getString("name") ?: "Main Wallet"
            // An absent or null strengthBits falls back to 128.
            val strengthBits = if (params.hasKey("strengthBits") && !params.isNull("strengthBits")) {
                params.getDouble("strengthBits").toInt()
            } else 128
            val passphrase = if (params.hasKey("passphrase") && !params.isNull("passphrase")) {
                params.getString("passphrase") ?: ""
            } else ""
            val requireBiometrics = params.hasKey("requireBiometrics") && !params.isNull("requireBiometrics") && params.getBoolean("requireBiometrics")
            val initialCoins = readIntArray(params.getArray("initialCoinTypes"))

            // Only exactly 256 selects 32 bytes (a 24-word phrase). Any other value, such as 192,
            // gives 16 bytes (a 12-word phrase).
            val strengthBytes = if (strengthBits == 256) 32 else 16
            val entropy = ByteArray(strengthBytes)
            SecureRandom().nextBytes(entropy)
            val hdWallet = HDWallet(entropy, passphrase)
            // The local entropy buffer is wiped as soon as the HDWallet exists. From then on, the
            // mnemonic read back from the wallet is the secret that is kept.
            entropy.fill(0)
            val mnemonic = hdWallet.mnemonic()
            // These UTF-8 bytes of the mnemonic are what the vault seals. The finally block wipes
            // them whether saving succeeds or throws.
            val secretBytes = mnemonic.toByteArray(StandardCharsets.UTF_8)

            try {
                // If any requested coin fails to derive, the exception rejects the promise before
                // anything is saved.
                val accounts = initialCoins.map { WalletCoreCryptoHelper.deriveAccount(hdWallet, it) }
                // Prefers the Ethereum account if one was requested, and otherwise derives the
                // Ethereum address directly. If that also fails, the address is null and the
                // returned wallet map has no defaultAddress key.
                val defaultAddress = accounts.firstOrNull { it.coinTypeId == CoinType.ETHEREUM.value() }?.address
                    ?: runCatching { hdWallet.getAddressForCoin(CoinType.ETHEREUM) }.getOrNull()
                val now = System.currentTimeMillis()
                // The id is a prefix plus the creation time in milliseconds, so now = 1234 gives
                // "m-MULTI_COIN-1234".
                val walletId = "m-MULTI_COIN-${now}"
                val record = StoredWalletRecord(
                    walletId,
                    name,
                    "multi_coin",
                    false,
                    now,
                    defaultAddress,
                    requireBiometrics,
                    null,
                    passphrase.isNotEmpty(),
                )
                // The passphrase is handed to the vault together with the secret. Later unlock
                // lambdas receive a passphrase argument that they use to rebuild the same
                // HDWallet.
                vault.sealAndSaveWallet(record, secretBytes, passphrase)

                // As the last expression of the block, this map is the value the promise resolves
                // with. Only creation returns mnemonicForBackup; imports do not.
                Arguments.createMap().apply {
                    putMap("wallet", record.toWritableMap())
                    putArray("accounts", toWritableArray(accounts))
                    putString("mnemonicForBackup", mnemonic)
                }
            } finally {
                secretBytes.fill(0)
            }
        }
    }

    /**
     * Any importType other than "private_key", including a missing one, takes the mnemonic path
     * below.
     */
    override fun importWallet(params: ReadableMap, promise: Promise) {
        runAsync(promise) {
            val name = params.getString("name") ?: "Imported Wallet"
            // A missing input becomes an empty string, which fails Mnemonic.isValid on the
            // mnemonic path.
            val secretInput = (params.getString("mnemonicOrPrivateKey") ?: "").trim()
            val importType = params.getString("importType") ?: "mnemonic"
            val passphrase = if (params.hasKey("passphrase") && !params.isNull("passphrase")) params.getString("passphrase") ?: "" else ""
            val requireBiometrics = params.hasKey("requireBiometrics") && !params.isNull("requireBiometrics") && params.getBoolean("requireBiometrics")
            val initialCoins = readIntArray(params.getArray("initialCoinTypes"))
            val now = System.currentTimeMillis()

            if (importType == "private_key") {
                // An absent or null coinTypeForPrivateKey defaults to Ethereum's coin id.
                val coinType = if (params.hasKey("coinTypeForPrivateKey") && !params.isNull("coinTypeForPrivateKey")) {
                    params.getDouble("coinTypeForPrivateKey").toInt()
                } else CoinType.ETHEREUM.value()

                val key = WalletCoreCryptoHelper.parseImportedPrivateKey(secretInput, coinType)
                val rawBytes = key.data()
                // The raw key is stored as a lowercase hex string.
                val privateHex = rawBytes.joinToString("") { "%02x".format(it) }
                // "%02x" pads each byte to two digits, so byte 0x0a becomes "0a" and a 32-byte key
                // becomes a 64-character string. The UTF-8 bytes of that string are what the vault
                // seals.
                val secretBytes = privateHex.toByteArray(StandardCharsets.UTF_8)
                // The raw key bytes are wiped once the hex copy exists.
                rawBytes.fill(0)

                try {
                    // With no requested coins, the wallet gets just the key's own coin.
                    val validCoins = if (initialCoins.isNotEmpty()) initialCoins else listOf(coinType)
                    // Coins the key cannot derive for are dropped silently. The mnemonic path, by
                    // contrast, lets one failing coin reject the whole import.
                    val accounts = validCoins.mapNotNull {
                        runCatching { WalletCoreCryptoHelper.deriveAccountFromPrivateKey(key, it) }.getOrNull()
                    }
                    // If every coin was dropped, the address is derived again for coinType. A
                    // failure there throws and rejects the import.
                    val defaultAddress = accounts.firstOrNull()?.address ?: WalletCoreCryptoHelper.deriveAccountFromPrivateKey(key, coinType).address
                    val walletId = "p-PRIVATE_KEY-${now}"
                    val record = StoredWalletRecord(
                        walletId,
                        name,
                        "private_key",
                        true,
                        now,
                        defaultAddress,
                        requireBiometrics,
                        coinType,
                        false,
                    )
                    // Private-key wallets are sealed with a null passphrase.
                    vault.sealAndSaveWallet(record, secretBytes, null)
                    // return@runAsync leaves the block here, so the mnemonic branch below never
                    // runs for a private key.
                    return@runAsync Arguments.createMap().apply {
                        putMap("wallet", record.toWritableMap())
                        putArray("accounts", toWritableArray(accounts))
                    }
                } finally {
                    secretBytes.fill(0)
                }
            }

            // Through runAsync, this rejects the promise with code INVALID_MNEMONIC.
            if (!Mnemonic.isValid(secretInput)) throw WalletCoreException("INVALID_MNEMONIC", "Invalid BIP-39 mnemonic phrase.")
            val hdWallet = HDWallet(secretInput, passphrase)
            // The trimmed phrase as entered is what gets sealed and later handed back as the
            // secret.
            val secretBytes = secretInput.toByteArray(StandardCharsets.UTF_8)
            try {
                val accounts = initialCoins.map { WalletCoreCryptoHelper.deriveAccount(hdWallet, it) }
                val defaultAddress = accounts.firstOrNull { it.coinTypeId == CoinType.ETHEREUM.value() }?.address
                    ?: runCatching { hdWallet.getAddressForCoin(CoinType.ETHEREUM) }.getOrNull()
                // Imported mnemonic wallets use the same id prefix as created ones, unlike the
                // "p-PRIVATE_KEY-" prefix used for key imports.
                val walletId = "m-MULTI_COIN-${now}"
                val record = StoredWalletRecord(
                    walletId,
                    name,
                    "multi_coin",
                    true,
                    now,
                    defaultAddress,
                    requireBiometrics,
                    null,
                    passphrase.isNotEmpty(),
                )
                vault.sealAndSaveWallet(record, secretBytes, passphrase)
                return@runAsync Arguments.createMap().apply {
                    putMap("wallet", record.toWritableMap())
                    putArray("accounts", toWritableArray(accounts))
                }
            } finally {
                secretBytes.fill(0)
            }
        }
    }

    override fun listWallets(promise: Promise) {
        runAsync(promise) {
            val result = Arguments.createArray()
            vault.listWallets().forEach { result.pushMap(it.toWritableMap()) }
            result
        }
    }

    override fun markWalletBackedUp(walletId: String, promise: Promise) {
        // Returning null makes the promise resolve with null once the vault call completes; vault
        // exceptions reject it.
        runAsync(promise) { vault.markWalletBackedUp(walletId); null }
    }

    override fun renameWallet(walletId: String, newName: String, promise: Promise) {
        runAsync(promise) { vault.renameWallet(walletId, newName); null }
    }

    override fun deleteWallet(walletId: String, promise: Promise) {
        runAsync(promise) { vault.deleteWallet(walletId); null }
    }

    /**
     * For private-key wallets, coins that fail are dropped. For HD wallets, one failing coin
     * rejects the whole call.
     */
    override fun deriveAccounts(walletId: String, coinTypes: ReadableArray, promise: Promise) {
        runAsync(promise) {
            val coins = readIntArray(coinTypes)
            // Passes false as the third argument, where both export methods pass true.
            vault.withUnlockedSecret(walletId, "Unlock wallet to derive accounts", false) { secret, passphrase, record ->
                if (record.type == "private_key") {
                    // A record without coinTypeForPrivateKey is parsed as an Ethereum key.
                    val key = WalletCoreCryptoHelper.parseImportedPrivateKey(secret, record.coinTypeForPrivateKey ?: CoinType.ETHEREUM.value())
                    val accounts = coins.mapNotNull {
                        runCatching { WalletCoreCryptoHelper.deriveAccountFromPrivateKey(key, it) }.getOrNull()
                    }
                    toWritableArray(accounts)
                } else {
                    val hdWallet = HDWallet(secret, passphrase)
                    toWritableArray(coins.map { WalletCoreCryptoHelper.deriveAccount(hdWallet, it) })
                }
            }
        }
    }

    override fun signRegistrationChallenge(walletId: String, nonce: String, promise: Promise) {
        runAsync(promise) {
            vault.withUnlockedSecret(walletId, "Authenticate to register wallet", false) { secret, passphrase, record ->
                if (record.type == "private_key") throw WalletCoreException("UNSUPPORTED_COIN", "Registration challenge requires an HD multi-coin wallet.")
                val hdWallet = HDWallet(secret, passphrase)
                val result = WalletCoreCryptoHelper.signRegistrationChallenge(hdWallet, nonce)
                Arguments.createMap().apply {
                    putString("identityXpub", result.identityXpub)
                    putString("signatureHex", result.signatureHex)
                }
            }
        }
    }

    /**
     * Needs no wallet or secret; the base64 signing input goes straight to the helper on the
     * background thread.
     */
    override fun planTransactionProtobuf(coinType: Double, signingInputBase64: String, promise: Promise) {
        runAsync(promise) {
            WalletCoreCryptoHelper.planTransactionProtobuf(coinType.toInt(), signingInputBase64)
        }
    }

    override fun signTransactionJson(params: ReadableMap, promise: Promise) {
        runAsync(promise) {
            val walletId = params.getString("walletId") ?: throw WalletCoreException("WALLET_NOT_FOUND", "Missing walletId")
            val coinType = params.getDouble("coinType").toInt()
            // A missing signing input falls back to the JSON text "{}".
            val signingInputJson = params.getString("signingInputJson") ?: "{}"
            // A null or blank path later selects the coin's default key via getKeyForCoin. Any
            // other value is used as an explicit derivation path.
            val derivationPath = if (params.hasKey("derivationPath") && !params.isNull("derivationPath")) params.getString("derivationPath") else null
            val promptTitle = if (params.hasKey("biometricPromptTitle") && !params.isNull("biometricPromptTitle")) params.getString("biometricPromptTitle") else "Confirm transaction signing"
            val forceUserAuth = params.hasKey("forceUserAuth") && !params.isNull("forceUserAuth") && params.getBoolean("forceUserAuth")

            vault.withUnlockedSecret(walletId, promptTitle, forceUserAuth) { secret, passphrase, record ->
                val coin = WalletCoreCryptoHelper.resolveCoinType(coinType)
                // Private-key wallets ignore derivationPath and parse the secret for the requested
                // coinType, not for the coin stored on the record.
                val walletKey = if (record.type == "private_key") {
                    WalletCoreCryptoHelper.parseImportedPrivateKey(secret, coinType)
                } else {
                    val hdWallet = HDWallet(secret, passphrase)
                    if (derivationPath.isNullOrBlank()) hdWallet.getKeyForCoin(coin) else hdWallet.getKey(coin, derivationPath)
                }
                WalletCoreCryptoHelper.signTransactionJson(coinType, signingInputJson, walletKey).toWritableMap()
            }
        }
    }

    /**
     * Follows the same unlock and key-selection steps as signTransactionJson, but passes base64
     * protobuf input.
     */
    override fun signTransactionProtobuf(params: ReadableMap, promise: Promise) {
        runAsync(promise) {
            val walletId = params.getString("walletId") ?: throw WalletCoreException("WALLET_NOT_FOUND", "Missing walletId")
            val coinType = params.getDouble("coinType").toInt()
            val signingInputBase64 = params.getString("signingInputBase64") ?: ""
            val derivationPath = if (params.hasKey("derivationPath") && !params.isNull("derivationPath")) params.getString("derivationPath") else null
            val promptTitle = if (params.hasKey("biometricPromptTitle") && !params.isNull("biometricPromptTitle")) params.getString("biometricPromptTitle") else "Confirm transaction signing"
            val forceUserAuth = params.hasKey("forceUserAuth") && !params.isNull("forceUserAuth") && params.getBoolean("forceUserAuth")

            vault.withUnlockedSecret(walletId, promptTitle, forceUserAuth) { secret, passphrase, record ->
                val coin = WalletCoreCryptoHelper.resolveCoinType(coinType)
                val walletKey = if (record.type == "private_key") {
                    WalletCoreCryptoHelper.parseImportedPrivateKey(secret, coinType)
                } else {
                    val hdWallet = HDWallet(secret, passphrase)
                    if (derivationPath.isNullOrBlank()) hdWallet.getKeyForCoin(coin) else hdWallet.getKey(coin, derivationPath)
                }
                WalletCoreCryptoHelper.signTransactionProtobuf(coinType, signingInputBase64, walletKey).toWritableMap()
            }
        }
    }

    /**
     * Always uses an Ethereum key, whatever coin a private-key wallet was imported for. The mode
     * defaults to "personal_sign".
     */
    override fun signEthereumMessage(params: ReadableMap, promise: Promise) {
        runAsync(promise) {
            val walletId = params.getString("walletId") ?: throw WalletCoreException("WALLET_NOT_FOUND", "Missing walletId")
            val messageText = params.getString("message") ?: ""
            val mode = params.getString("mode") ?: "personal_sign"
            // chainId is optional and truncated to Int; when absent, null reaches the helper.
            val typedChainId = if (params.hasKey("chainId") && !params.isNull("chainId")) params.getDouble("chainId").toInt() else null
            val derivationPath = if (params.hasKey("derivationPath") && !params.isNull("derivationPath")) params.getString("derivationPath") else null
            val promptTitle = if (params.hasKey("biometricPromptTitle") && !params.isNull("biometricPromptTitle")) params.getString("biometricPromptTitle") else "Confirm message signature"
            val forceUserAuth = params.hasKey("forceUserAuth") && !params.isNull("forceUserAuth") && params.getBoolean("forceUserAuth")

            vault.withUnlockedSecret(walletId, promptTitle, forceUserAuth) { secret, passphrase, record ->
                val walletKey = if (record.type == "private_key") {
                    WalletCoreCryptoHelper.parseImportedPrivateKey(secret, CoinType.ETHEREUM.value())
                } else {
                    val hdWallet = HDWallet(secret, passphrase)
                    if (derivationPath.isNullOrBlank()) hdWallet.getKeyForCoin(CoinType.ETHEREUM) else hdWallet.getKey(CoinType.ETHEREUM, derivationPath)
                }
                WalletCoreCryptoHelper.signEthereumMessage(walletKey, messageText, mode, typedChainId)
            }
        }
    }

    /**
     * HD wallets always sign with the coin's default key here, since this call takes no derivation
     * path. A curveOverride of null stays null; any other value is truncated to Int.
     */
    override fun signDigest(walletId: String, coinType: Double, digestBase64: String, curveOverride: Double?, promise: Promise) {
        runAsync(promise) {
            val coinTypeInt = coinType.toInt()
            vault.withUnlockedSecret(walletId, "Confirm digest signature", false) { secret, passphrase, record ->
                val coin = WalletCoreCryptoHelper.resolveCoinType(coinTypeInt)
                val walletKey = if (record.type == "private_key") {
                    WalletCoreCryptoHelper.parseImportedPrivateKey(secret, coinTypeInt)
                } else {
                    val hdWallet = HDWallet(secret, passphrase)
                    hdWallet.getKeyForCoin(coin)
                }
                WalletCoreCryptoHelper.signDigest(coinTypeInt, digestBase64, curveOverride?.toInt(), walletKey)
            }
        }
    }

    override fun exportMnemonic(walletId: String, promptTitle: String, promise: Promise) {
        runAsync(promise) {
            // The stored secret of an HD wallet is the mnemonic phrase, so it is returned to
            // JavaScript unchanged.
            vault.withUnlockedSecret(walletId, promptTitle, true) { secret, _, record ->
                if (record.type == "private_key") throw WalletCoreException("UNSUPPORTED_COIN", "Single private key wallet does not have a mnemonic.")
                secret
            }
        }
    }

    /**
     * The key is chosen as in signDigest; the helper turns it into text according to format.
     */
    override fun exportPrivateKey(walletId: String, coinType: Double, format: String, promptTitle: String, promise: Promise) {
        runAsync(promise) {
            val coinTypeInt = coinType.toInt()
            vault.withUnlockedSecret(walletId, promptTitle, true) { secret, passphrase, record ->
                val coin = WalletCoreCryptoHelper.resolveCoinType(coinTypeInt)
                val walletKey = if (record.type == "private_key") {
                    WalletCoreCryptoHelper.parseImportedPrivateKey(secret, coinTypeInt)
                } else {
                    val hdWallet = HDWallet(secret, passphrase)
                    hdWallet.getKeyForCoin(coin)
                }
                WalletCoreCryptoHelper.exportPrivateKeyFormatted(coinTypeInt, format, walletKey)
            }
        }
    }

    /**
     * FLAG_SECURE keeps the window out of screenshots and non-secure displays. The work is posted,
     * so this returns before the flag changes, and nothing happens when there is no current
     * activity.
     */
    override fun setScreenCaptureBlocked(blocked: Boolean) {
        mainHandler.post {
            val activity = reactApplicationContext.currentActivity
            val window = activity?.window ?: return@post
            if (blocked) {
                window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        }
    }

    /**
     * The write is posted to the main thread, so this returns before the clipboard changes.
     */
    override fun copyToClipboard(text: String) {
        mainHandler.post {
            val clipboard = reactApplicationContext.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return@post
            val clipData = ClipData.newPlainText("Aura Wallet", text)
            clipboard.setPrimaryClip(clipData)
        }
    }

    /**
     * Runs synchronously on the calling thread and reads only the first clip item. It returns an
     * empty string when there is no clipboard service, no clip, no items, or no text for the item.
     */
    override fun readFromClipboard(): String {
        val clipboard = reactApplicationContext.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return ""
        val clip = clipboard.primaryClip ?: return ""
        if (clip.itemCount == 0) return ""
        return clip.getItemAt(0).coerceToText(reactApplicationContext)?.toString() ?: ""
    }

    override fun authenticateUser(promptTitle: String, promise: Promise) {
        runAsync(promise) {
            // A blank title is replaced so the prompt always shows some text.
            val title = if (promptTitle.isBlank()) "Authenticate to continue" else promptTitle
            vault.authenticateUserPrompt(title)
        }
    }

    /**
     * applePay is always false here. googlePay is true when the first package lookup succeeds or,
     * failing that, the second one does.
     */
    override fun getNativePaymentCapabilities(promise: Promise) {
        runAsync(promise) {
            val packageManager = reactApplicationContext.packageManager
            val hasGooglePay = runCatching {
                packageManager.getPackageInfo("com.google.android.apps.walletnfcrel", PackageManager.GET_ACTIVITIES)
                true
            }.recoverCatching {
                packageManager.getPackageInfo("com.google.android.gms", 0)
                true
            }.getOrDefault(false)

            Arguments.createMap().apply {
                putBoolean("applePay", false)
                putBoolean("googlePay", hasGooglePay)
            }
        }
    }

    /**
     * A WalletCoreException keeps its own code, such as INVALID_MNEMONIC. Every other Throwable,
     * even one from listWallets, is rejected as SIGNING_FAILED, with a fixed message when it has
     * none.
     */
    private fun runAsync(promise: Promise, block: () -> Any?) {
        executor.execute {
            try {
                promise.resolve(block())
            } catch (e: WalletCoreException) {
                promise.reject(e.code, e.message, e)
            } catch (e: Throwable) {
                promise.reject("SIGNING_FAILED", e.message ?: "WalletCoreBridge error", e)
            }
        }
    }

    /**
     * A null array gives an empty list. Each element is read as a Double and truncated, so 60.0
     * becomes 60 and 60.9 also becomes 60.
     */
    private fun readIntArray(arr: ReadableArray?): List<Int> {
        if (arr == null) return emptyList()
        return (0 until arr.size()).map { arr.getDouble(it).toInt() }
    }

    /**
     * The creation time is sent as a Double. defaultAddress is left out entirely when it is null,
     * rather than set to null.
     */
    private fun StoredWalletRecord.toWritableMap() = Arguments.createMap().apply {
        putString("walletId", walletId)
        putString("name", name)
        putString("type", type)
        putBoolean("isBackedUp", isBackedUp)
        putDouble("createdAtMs", createdAtMs.toDouble())
        if (defaultAddress != null) putString("defaultAddress", defaultAddress)
    }

    /**
     * Each account becomes one map, and accountIndex is sent under the key "derivation".
     * extendedPublicKey is omitted when it is null.
     */
    private fun toWritableArray(list: List<DerivedAccountData>) = Arguments.createArray().also { arr ->
        list.forEach { acc ->
            arr.pushMap(Arguments.createMap().apply {
                putInt("coinType", acc.coinTypeId)
                putString("address", acc.address)
                putString("publicKeyHex", acc.publicKeyHex)
                if (acc.extendedPublicKey != null) putString("extendedPublicKey", acc.extendedPublicKey)
                putString("derivationPath", acc.derivationPath)
                putInt("derivation", acc.accountIndex)
            })
        }
    }

    /**
     * rawTransaction is sent as "encoded". The signing output and the hash are added only when
     * they are present.
     */
    private fun SignedTransactionData.toWritableMap() = Arguments.createMap().apply {
        putString("encoded", rawTransaction)
        if (signingOutputBase64 != null) putString("signingOutputBase64", signingOutputBase64)
        if (transactionHash != null) putString("txHash", transactionHash)
    }
}
