/*
 * Shared test scaffolding. BridgeHost stands in for React Native: it builds the module through its
 * package, turns Kotlin pairs into JavaScript-style arguments with map, and drives each promise to
 * settlement with settle. The small extensions unwrap settled results into maps, arrays and
 * addresses. web3jKeyAt and abandonEthKeyHex give expected keys from the well-known all-abandon
 * phrase, computed independently of the module. Tests call settle for every promise method, so any
 * prompt or posted main-thread work runs inside its loop.
 */
package com.privelor.wallet.nativebridge

import android.os.Looper
import androidkeystore.AndroidKeyStoreProvider
import androidx.fragment.app.FragmentActivity
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import java.util.concurrent.CompletableFuture
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.web3j.crypto.Bip32ECKeyPair
import org.web3j.crypto.MnemonicUtils
import org.web3j.utils.Numeric

/** A Robolectric test with a fresh host and module for each test. */
@RunWith(RobolectricTestRunner::class)
abstract class BridgeTest {
    protected lateinit var host: BridgeHost
    protected lateinit var module: WalletCoreBridgeModule

    /**
     * Runs before every test, so no host or module object carries over from one test to the next.
     */
    @Before
    fun setUpHost() {
        host = BridgeHost()
        module = host.module
    }
}

/** How a promise ended: [value] when resolved, [code] and [message] when rejected. */
class Settled(val value: Any?, val code: String?, val message: String?) {
    override fun toString() = if (code == null) "resolved: $value" else "rejected $code: $message"
}

/**
 * Plays React Native's part under Robolectric: installs the key store, wraps the application in a
 * ReactApplicationContext with a resumed FragmentActivity, takes the module from its package and
 * awaits promises while the main looper runs.
 */
class BridgeHost {
    val context: ReactApplicationContext
    val activity: FragmentActivity
    val module: WalletCoreBridgeModule
    /**
     * Counts every prompt that settle has answered over the host's life, so tests can assert how
     * many times a call asked for biometrics.
     */
    var promptsAnswered = 0
        private set

    init {
        // Installed before anything touches the key store, so that
        // KeyStore.getInstance("AndroidKeyStore") has a provider on the JVM.
        AndroidKeyStoreProvider.install()
        context = ReactApplicationContext(RuntimeEnvironment.getApplication())
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // Makes the activity the context's current one. The module's prompt and window flags act
        // on it, and clearing it with onHostResume(null) makes biometrics unavailable.
        context.onHostResume(activity)
        // single() fails the setup unless the package hands back exactly one module.
        module = WalletCoreBridgePackage().createNativeModules(context).single() as WalletCoreBridgeModule
    }

    /**
     * Runs [call] and the main looper until its promise settles. A biometric prompt that shows
     * meanwhile is answered by [answer], a success unless the caller says otherwise.
     */
    fun settle(
        answer: () -> Unit = ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully,
        call: (Promise) -> Unit,
    ): Settled {
        val result = CompletableFuture<Settled>()
        call(object : Promise {
            override fun resolve(value: Any?) { result.complete(Settled(value, null, null)) }
            override fun reject(code: String, message: String?, throwable: Throwable?) { result.complete(Settled(null, code, message)) }
        })
        // A one-minute limit turns a promise that never settles into a failed check instead of a
        // hung test.
        val deadline = System.currentTimeMillis() + 60_000
        while (!result.isDone) {
            check(System.currentTimeMillis() < deadline) { "The promise did not settle" }
            // Runs what the call posted to the main thread, so a prompt it shows is visible to the
            // check below.
            shadowOf(Looper.getMainLooper()).idle()
            if (ShadowBiometricPrompt.getCurrentPrompt() != null) {
                promptsAnswered++
                answer()
            }
            // The short sleep gives work on other threads time to progress without a busy spin.
            Thread.sleep(2)
        }
        // get() returns at once, because the loop ends only when the future is done.
        return result.get()
    }

    /** A JavaScript object literal: pairs of key and value (String, Boolean, Number or List of numbers). */
    fun map(vararg entries: Pair<String, Any?>): WritableMap = Arguments.createMap().apply {
        // Entries whose value is none of the listed types, null included, are silently left out;
        // the example's null walletId becomes a missing key. Every number is stored as a double,
        // so 60 reads back as 60.0.
        for ((key, value) in entries) when (value) {
            is String -> putString(key, value)
            is Boolean -> putBoolean(key, value)
            is Number -> putDouble(key, value.toDouble())
            is List<*> -> putArray(key, Arguments.createArray().apply { value.forEach { pushDouble((it as Number).toDouble()) } })
        }
    }
}

/**
 * The widely used BIP-39 test phrase. The two addresses below are its first Ethereum and native
 * SegWit Bitcoin receiving addresses.
 */
const val ABANDON_MNEMONIC = "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about"
const val ABANDON_ETH_ADDRESS = "0x9858EfFD232B4033E47d90003D41EC34EcaEda94"
const val ABANDON_BTC_ADDRESS = "bc1qcr8te4kr609gcawutmrza0j4xv80jy8z306fyu"

/** The value a promise resolved with; fails the test on a rejection. */
fun Settled.resolved(): Any? {
    // A rejection fails through check with its code and message, so the test output shows why.
    check(code == null) { "rejected $code: $message" }
    return value
}

/**
 * Casts, so a resolved value of another type fails with ClassCastException.
 */
fun Settled.map() = resolved() as ReadableMap

fun Settled.array() = resolved() as ReadableArray

fun ReadableArray.maps() = (0 until size()).map { getMap(it) }

/** Imports [phrase] (or a private key with importType "private_key") and returns the resolved map. */
fun BridgeHost.import(secret: String, vararg extra: Pair<String, Any?>): ReadableMap =
    settle { module.importWallet(map("mnemonicOrPrivateKey" to secret, *extra), it) }.map()

/**
 * The wallet id nested under "wallet" in an import or create result.
 */
fun ReadableMap.walletId(): String = getMap("wallet").getString("walletId")

/**
 * Addresses come in the order of the result's accounts array, which follows the requested coin
 * types.
 */
fun ReadableMap.addresses() = getArray("accounts").maps().map { it.getString("address") }

/** The key pair that web3j's own BIP-32 derives from [phrase] at [path], e.g. "m/44'/60'/0'/0/0". */
fun web3jKeyAt(phrase: String, path: String): Bip32ECKeyPair {
    // Each segment becomes an index, and hardened ones are OR-ed with HARDENED_BIT:
    // "m/44'/60'/0'/0/0" gives 44|H, 60|H, 0|H, 0, 0.
    val indexes = path.removePrefix("m/").split("/").map {
        if (it.endsWith("'")) it.dropLast(1).toInt() or Bip32ECKeyPair.HARDENED_BIT else it.toInt()
    }
    // The seed uses an empty BIP-39 passphrase, so this cannot reproduce a passphrase wallet's
    // keys.
    val master = Bip32ECKeyPair.generateKeyPair(MnemonicUtils.generateSeed(phrase, ""))
    return Bip32ECKeyPair.deriveKeyPair(master, indexes.toIntArray())
}

fun ReadableArray.strings() = (0 until size()).map { getString(it) }

fun base64(bytes: ByteArray): String = java.util.Base64.getEncoder().encodeToString(bytes)

/**
 * Takes Any? so a resolved promise value can be passed straight in; anything but a String fails
 * the cast.
 */
fun unbase64(text: Any?): ByteArray = java.util.Base64.getDecoder().decode(text as String)

/** The hex private key of [ABANDON_ETH_ADDRESS], as web3j derives it. */
fun abandonEthKeyHex(): String = Numeric.toHexStringNoPrefixZeroPadded(web3jKeyAt(ABANDON_MNEMONIC, "m/44'/60'/0'/0/0").privateKey, 64)
