/*
 * Exercises every bridge method through BridgeHost against known answers. The all-abandon phrase
 * fixes the expected addresses and keys. web3j and Bouncy Castle independently recover or verify
 * each signature. Robolectric shadows stand in for the package manager, clipboard, window and
 * biometric prompt. The helpers after the class build an EVM signing input, split 65-byte
 * signatures and read the registration prefix from the helper's source.
 */
package com.privelor.wallet.nativebridge

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import com.google.protobuf.ByteString
import com.google.protobuf.util.JsonFormat
import java.io.File
import java.math.BigInteger
import java.nio.ByteBuffer
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.web3j.crypto.Hash
import org.web3j.crypto.Keys
import org.web3j.crypto.Sign
import org.web3j.crypto.SignedRawTransaction
import org.web3j.crypto.TransactionDecoder
import org.web3j.utils.Numeric
import wallet.core.jni.Base58
import wallet.core.jni.Curve
import wallet.core.jni.proto.Bitcoin
import wallet.core.jni.proto.Ethereum

/** One test for each of the module's methods, called as JavaScript calls it. */
class WalletCoreBridgeModuleTest : BridgeTest() {
    private fun clipboard() = host.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    @Test
    fun paymentCapabilitiesReportGooglePayOnlyWhenInstalled() {
        // Robolectric's package manager starts without the Google Play services package, so
        // googlePay is false until it is installed; applePay is false here too.
        val before = host.settle { module.getNativePaymentCapabilities(it) }.map()
        assertFalse(before.getBoolean("applePay"))
        assertFalse(before.getBoolean("googlePay"))
        shadowOf(host.context.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
        assertTrue(host.settle { module.getNativePaymentCapabilities(it) }.map().getBoolean("googlePay"))
    }

    @Test
    fun copyToClipboardPutsTheTextOnTheClip() {
        module.copyToClipboard("0xabc")
        // Idling runs any main-thread work the call posted, so the clip is read only after it is
        // written.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("0xabc", clipboard().primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun readFromClipboardReturnsTheClipTextOrEmpty() {
        // An empty clipboard reads as "", not null.
        assertEquals("", module.readFromClipboard())
        clipboard().setPrimaryClip(ClipData.newPlainText("label", "bc1q"))
        assertEquals("bc1q", module.readFromClipboard())
    }

    @Test
    fun suggestMnemonicWordsListsTheWordsWithThePrefix() {
        // Input is trimmed and lowercased before matching, and matches come back in word-list
        // order. A prefix that starts no word gives an empty array.
        assertEquals(listOf("zone", "zoo"), module.suggestMnemonicWords(" ZO ").strings())
        assertEquals(emptyList<String>(), module.suggestMnemonicWords("qx").strings())
    }

    @Test
    fun isValidMnemonicWordAcceptsListWordsInAnyCase() {
        assertTrue(module.isValidMnemonicWord(" Abandon "))
        assertFalse(module.isValidMnemonicWord("abandonx"))
    }

    @Test
    fun isValidMnemonicChecksTheChecksum() {
        assertTrue(module.isValidMnemonic(" $ABANDON_MNEMONIC "))
        // Swapping the last word for another list word keeps every word valid but breaks the
        // checksum.
        assertFalse(module.isValidMnemonic(ABANDON_MNEMONIC.replace("about", "abandon")))
    }

    @Test
    fun coinInfoGivesPathCurveAndJsonSupport() {
        // getCoinInfo answers synchronously with a map, and the coin type comes back as a double.
        val eth = module.getCoinInfo(60.0)
        assertEquals(60.0, eth.getDouble("coinType"), 0.0)
        assertEquals("m/44'/60'/0'/0/0", eth.getString("defaultDerivationPath"))
        assertEquals(Curve.SECP256K1.value().toDouble(), eth.getDouble("curve"), 0.0)
        assertTrue(eth.getBoolean("supportsJsonSigning"))
        val sol = module.getCoinInfo(501.0)
        // Solana's path is hardened at every level because Ed25519 derivation has no unhardened
        // children. Its coin also reports no JSON signing.
        assertEquals("m/44'/501'/0'/0'", sol.getString("defaultDerivationPath"))
        assertEquals(Curve.ED25519.value().toDouble(), sol.getDouble("curve"), 0.0)
        assertFalse(sol.getBoolean("supportsJsonSigning"))
    }

    @Test
    fun validateAddressFollowsTheCoinsScheme() {
        assertTrue(module.validateAddress(60.0, ABANDON_ETH_ADDRESS))
        // Surrounding spaces are ignored, while an Ethereum address fails Bitcoin's scheme.
        assertTrue(module.validateAddress(0.0, " $ABANDON_BTC_ADDRESS "))
        assertFalse(module.validateAddress(0.0, ABANDON_ETH_ADDRESS))
    }

    @Test
    fun createWalletSealsANewMnemonicWallet() {
        // Accounts come back in the order of initialCoinTypes, and the first one's address becomes
        // the wallet's defaultAddress.
        val created = host.settle { module.createWallet(host.map("name" to "Main", "initialCoinTypes" to listOf(60, 0, 501)), it) }.map()
        val wallet = created.getMap("wallet")
        assertEquals("Main", wallet.getString("name"))
        assertEquals("multi_coin", wallet.getString("type"))
        // A freshly created wallet starts out not backed up, unlike an imported one below.
        assertFalse(wallet.getBoolean("isBackedUp"))
        assertEquals(listOf(60.0, 0.0, 501.0), created.getArray("accounts").maps().map { it.getDouble("coinType") })
        assertEquals(created.addresses()[0], wallet.getString("defaultAddress"))
        val mnemonic = created.getString("mnemonicForBackup")
        // With no strengthBits, the phrase has 12 words.
        assertEquals(12, mnemonic.split(" ").size)
        // Importing the returned phrase reproduces the same addresses, which shows it is the
        // secret the wallet was sealed from.
        assertEquals(host.import(mnemonic, "initialCoinTypes" to listOf(60, 0, 501)).addresses(), created.addresses())
        // The sealed secret lives at filesDir/aura_wallet_vault/<walletId>.dat.
        assertTrue(File(host.context.filesDir, "aura_wallet_vault/${wallet.getString("walletId")}.dat").exists())
    }

    @Test
    fun importWalletFromMnemonicGivesThePhrasesAddresses() {
        val imported = host.import(ABANDON_MNEMONIC, "initialCoinTypes" to listOf(60, 0))
        assertEquals(listOf(ABANDON_ETH_ADDRESS, ABANDON_BTC_ADDRESS), imported.addresses())
        // Imported wallets start out backed up.
        assertTrue(imported.getMap("wallet").getBoolean("isBackedUp"))
    }

    @Test
    fun importWalletFromPrivateKeyGivesTheKeysAccount() {
        // With no coinTypeForPrivateKey, a raw hex key imports as a single account at the key's
        // Ethereum address.
        val imported = host.import(abandonEthKeyHex(), "importType" to "private_key")
        assertEquals(listOf(ABANDON_ETH_ADDRESS), imported.addresses())
        assertEquals("private_key", imported.getMap("wallet").getString("type"))
    }

    @Test
    fun listWalletsReturnsEverySavedRecord() {
        // listWallets returns records in the order they were saved.
        val first = host.import(ABANDON_MNEMONIC, "name" to "One").walletId()
        val second = host.settle { module.createWallet(host.map("name" to "Two"), it) }.map().walletId()
        val listed = host.settle { module.listWallets(it) }.array().maps()
        assertEquals(listOf(first to "One", second to "Two"), listed.map { it.getString("walletId") to it.getString("name") })
    }

    @Test
    fun deriveAccountsDerivesMoreCoinsFromTheSealedSecret() {
        val walletId = host.import(ABANDON_MNEMONIC).walletId()
        // deriveAccounts takes a ReadableArray, built here by reading it back out of a throwaway
        // map.
        val accounts = host.settle { module.deriveAccounts(walletId, host.map("c" to listOf(0, 60)).getArray("c"), it) }.array().maps()
        // Results follow the requested order, 0 before 60, whatever accounts the import itself
        // produced.
        assertEquals(listOf(ABANDON_BTC_ADDRESS, ABANDON_ETH_ADDRESS), accounts.map { it.getString("address") })
        // The Bitcoin account's extended key is a zpub. The Ethereum entry leaves the key out
        // altogether rather than holding null.
        assertTrue(accounts[0].getString("extendedPublicKey").startsWith("zpub"))
        assertFalse(accounts[1].hasKey("extendedPublicKey"))
    }

    @Test
    fun renameWalletChangesItsName() {
        val walletId = host.import(ABANDON_MNEMONIC).walletId()
        // The resolved value is ignored; resolved() fails the test only if the rename was
        // rejected.
        host.settle { module.renameWallet(walletId, "Savings", it) }.resolved()
        assertEquals("Savings", host.settle { module.listWallets(it) }.array().getMap(0).getString("name"))
    }

    @Test
    fun deleteWalletRemovesItFromTheList() {
        val walletId = host.import(ABANDON_MNEMONIC).walletId()
        host.settle { module.deleteWallet(walletId, it) }.resolved()
        assertEquals(0, host.settle { module.listWallets(it) }.array().size())
    }

    @Test
    fun markWalletBackedUpSetsTheFlag() {
        // An empty map takes every createWallet default.
        val walletId = host.settle { module.createWallet(host.map(), it) }.map().walletId()
        host.settle { module.markWalletBackedUp(walletId, it) }.resolved()
        assertTrue(host.settle { module.listWallets(it) }.array().getMap(0).getBoolean("isBackedUp"))
    }

    @Test
    fun setScreenCaptureBlockedSetsAndClearsFlagSecure() {
        module.setScreenCaptureBlocked(true)
        // Idling runs the window change that the call posted to the main thread before the flags
        // are read.
        shadowOf(Looper.getMainLooper()).idle()
        // Masking with FLAG_SECURE leaves FLAG_SECURE when the flag is set and 0 when it is
        // cleared.
        assertEquals(FLAG_SECURE, host.activity.window.attributes.flags and FLAG_SECURE)
        module.setScreenCaptureBlocked(false)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, host.activity.window.attributes.flags and FLAG_SECURE)
    }

    @Test
    fun authenticateUserIsTrueAfterThePromptSucceeds() {
        // With settle's default answer the prompt succeeds and the promise resolves true. An empty
        // reason still shows a prompt.
        assertEquals(true, host.settle { module.authenticateUser("", it) }.resolved())
        assertEquals(1, host.promptsAnswered)
    }

    @Test
    fun signRegistrationChallengeSignsTheNonceWithTheIdentityKey() {
        val walletId = host.import(ABANDON_MNEMONIC).walletId()
        // The identity key lives under m/43'/60'/0', apart from the wallet's m/44' accounts.
        val result = host.settle { module.signRegistrationChallenge(walletId, "nonce-42", it) }.map()
        val xpub = result.getString("identityXpub")
        // The decoded xpub follows the BIP-32 layout: a 4-byte version, depth at byte 4, parent
        // fingerprint at 5..8, child number at 9..12, chain code at 13..44 and the 33-byte
        // compressed key at 45..77. ByteBuffer reads the integers big-endian, matching it.
        val serialized = Base58.decode(xpub)
        val account = web3jKeyAt(ABANDON_MNEMONIC, "m/43'/60'/0'")
        val header = ByteBuffer.wrap(serialized)
        assertEquals(0x0488B21E, header.int)
        assertEquals(account.depth, header.get().toInt())
        assertEquals(account.parentFingerprint, header.int)
        assertEquals(account.childNumber, header.int)
        assertArrayEquals(account.chainCode, serialized.copyOfRange(13, 45))
        assertArrayEquals(account.publicKeyPoint.getEncoded(true), serialized.copyOfRange(45, 78))
        val signature = Numeric.hexStringToByteArray(result.getString("signatureHex"))
        // The recovery byte is 0 or 1, not 27 or 28, so 27 is added below before web3j recovers
        // the key.
        assertTrue(signature[64] < 2)
        // The signed text is the prefix, nonce and xpub joined by colons, and it is recovered as
        // an Ethereum personal message.
        val signed = "${registrationPrefix()}:nonce-42:$xpub".toByteArray()
        val signer = Sign.signedPrefixedMessageToKey(signed, signatureData(signature, signature[64] + 27))
        // The signer is the first child key, m/43'/60'/0'/0/0, not the account key that the xpub
        // describes.
        assertEquals(web3jKeyAt(ABANDON_MNEMONIC, "m/43'/60'/0'/0/0").publicKey, signer)
    }

    @Test
    fun exportMnemonicReturnsThePhraseAfterAuthentication() {
        val walletId = host.import(ABANDON_MNEMONIC).walletId()
        // Export prompts once, even though the wallet did not ask for biometrics.
        assertEquals(ABANDON_MNEMONIC, host.settle { module.exportMnemonic(walletId, "Export", it) }.resolved())
        assertEquals(1, host.promptsAnswered)
    }

    @Test
    fun exportPrivateKeyGivesHexOrWif() {
        val walletId = host.import(ABANDON_MNEMONIC).walletId()
        // Hex export is the bare 64-character key, with no 0x prefix.
        val hex = host.settle { module.exportPrivateKey(walletId, 60.0, "hex", "Export", it) }.resolved()
        assertEquals(abandonEthKeyHex(), hex)
        // BIP-84's published key for this phrase's first receiving address.
        val wif = host.settle { module.exportPrivateKey(walletId, 0.0, "wif", "Export", it) }.resolved()
        assertEquals("KyZpNDKnfs94vbrwhJneDi77V6jF64PWPF8x5cdJb8ifgg2DUc9d", wif)
        // Dash keys carry Dash's own WIF version byte, 0xCC.
        val dashWif = host.settle { module.exportPrivateKey(walletId, 5.0, "wif", "Export", it) }.resolved() as String
        assertEquals(0xCC.toByte(), Base58.decode(dashWif)[0])
    }

    @Test
    fun signTransactionProtobufSignsAnEvmTransaction() {
        val walletId = host.import(ABANDON_MNEMONIC).walletId()
        // evmInput carries no private key; the module supplies it from the sealed wallet.
        val request = host.map("walletId" to walletId, "coinType" to 60, "signingInputBase64" to base64(evmInput(1).toByteArray()))
        val signed = host.settle { module.signTransactionProtobuf(request, it) }.map()
        val encoded = signed.getString("encoded")
        // txHash is the Keccak-256 of the encoded bytes; web3j's sha3 decodes the 0x hex string
        // first.
        assertEquals(Hash.sha3(encoded), signed.getString("txHash"))
        val tx = TransactionDecoder.decode(encoded) as SignedRawTransaction
        // The sender recovered from the signature is the phrase's first Ethereum address, in
        // lowercase as web3j gives it.
        assertEquals(ABANDON_ETH_ADDRESS.lowercase(), tx.from)
        assertEquals(1L, tx.chainId)
        assertEquals(BigInteger.valueOf(1_000), tx.value)
        // signingOutputBase64 holds the full SigningOutput, and its encoded field matches the hex
        // string.
        val output = Ethereum.SigningOutput.parseFrom(unbase64(signed.getString("signingOutputBase64")))
        assertEquals(encoded, Numeric.toHexString(output.encoded.toByteArray()))
    }

    @Test
    fun signTransactionJsonSignsTheJsonInput() {
        val walletId = host.import(ABANDON_MNEMONIC).walletId()
        // This is the same input as proto JSON. Coin 20000714 signs it with the same key, and the
        // chain id inside, 56, comes out unchanged.
        val json = JsonFormat.printer().print(evmInput(56))
        val request = host.map("walletId" to walletId, "coinType" to 20000714, "signingInputJson" to json)
        val tx = TransactionDecoder.decode(host.settle { module.signTransactionJson(request, it) }.map().getString("encoded")) as SignedRawTransaction
        assertEquals(ABANDON_ETH_ADDRESS.lowercase(), tx.from)
        assertEquals(56L, tx.chainId)
    }

    @Test
    fun planTransactionProtobufPlansABitcoinSpend() {
        // Worked case: send 50,000 at 10 per byte from UTXOs of 40,000 and 30,000. Neither UTXO
        // alone covers the amount plus the fee, so both are used, and the 70,000 splits into
        // amount, fee and change. The UTXOs carry only amounts, which is enough to plan.
        val input = Bitcoin.SigningInput.newBuilder().setAmount(50_000).setByteFee(10)
            .addUtxo(Bitcoin.UnspentTransaction.newBuilder().setAmount(40_000))
            .addUtxo(Bitcoin.UnspentTransaction.newBuilder().setAmount(30_000))
            .build()
        // The plan comes back as a base64 TransactionPlan.
        val plan = Bitcoin.TransactionPlan.parseFrom(unbase64(host.settle { module.planTransactionProtobuf(0.0, base64(input.toByteArray()), it) }.resolved()))
        assertEquals(50_000, plan.amount)
        assertEquals(70_000, plan.availableAmount)
        assertTrue(plan.fee > 0)
        assertEquals(70_000, plan.amount + plan.fee + plan.change)
        assertEquals(2, plan.utxosCount)
    }

    @Test
    fun signEthereumMessagePersonalSignRecoversToTheWallet() {
        val walletId = host.import(ABANDON_MNEMONIC).walletId()
        // No mode is given, and the result recovers as a personal_sign message.
        val signature = host.settle { module.signEthereumMessage(host.map("walletId" to walletId, "message" to "Hello"), it) }.resolved() as String
        assertTrue(signature.startsWith("0x"))
        val bytes = Numeric.hexStringToByteArray(signature)
        assertEquals(65, bytes.size)
        // Here the last byte is already 27 or 28 and goes to web3j as is, unlike signDigest's 0 or
        // 1.
        val signer = Sign.signedPrefixedMessageToKey("Hello".toByteArray(), signatureData(bytes, bytes[64].toInt()))
        assertEquals(ABANDON_ETH_ADDRESS, Keys.toChecksumAddress(Keys.getAddress(signer)))
    }

    @Test
    fun signDigestSignsOnTheCoinsCurve() {
        val imported = host.import(ABANDON_MNEMONIC, "initialCoinTypes" to listOf(60, 501))
        // The digest bytes are 0, 1, …, 31.
        val digest = ByteArray(32) { it.toByte() }
        val secp = unbase64(host.settle { module.signDigest(imported.walletId(), 60.0, base64(digest), null, it) }.resolved())
        assertEquals(65, secp.size)
        // Recovery without a message prefix shows the digest is signed as given. The recovery byte
        // is again 0 or 1.
        val signer = Sign.signedMessageHashToKey(digest, signatureData(secp, secp[64] + 27))
        assertEquals(web3jKeyAt(ABANDON_MNEMONIC, "m/44'/60'/0'/0/0").publicKey, signer)
        val ed = unbase64(host.settle { module.signDigest(imported.walletId(), 501.0, base64(digest), null, it) }.resolved())
        // The second account is Solana's, because initialCoinTypes lists 60 and then 501.
        val solanaKey = Numeric.hexStringToByteArray(imported.getArray("accounts").getMap(1).getString("publicKeyHex"))
        val verifier = Ed25519Signer().apply { init(false, Ed25519PublicKeyParameters(solanaKey)); update(digest, 0, digest.size) }
        // Ed25519 signs the 32 bytes directly, so the signature verifies against the account's
        // public key over the raw digest.
        assertTrue(verifier.verifySignature(ed))
    }
}

/** An Ethereum.SigningInput of 1000 wei to a fixed address on [chainId]. */
fun evmInput(chainId: Long): Ethereum.SigningInput {
    // BigInteger.toByteArray gives minimal big-endian bytes; for example, 21,000 becomes 0x52
    // 0x08. A value whose top bit is set gains a leading zero byte.
    fun number(value: Long) = ByteString.copyFrom(BigInteger.valueOf(value).toByteArray())
    return Ethereum.SigningInput.newBuilder()
        .setChainId(number(chainId))
        .setNonce(number(7))
        .setGasPrice(number(20_000_000_000))
        .setGasLimit(number(21_000))
        .setToAddress("0x3535353535353535353535353535353535353535")
        .setAmount(number(1_000))
        .build()
}

/** r and s of a 65-byte signature with the given v. */
fun signatureData(signature: ByteArray, v: Int) =
    Sign.SignatureData(v.toByte(), signature.copyOfRange(0, 32), signature.copyOfRange(32, 64))

/**
 * The text that the registration signature signs starts with the helper's own prefix; it is read
 * from the helper's source so that this test does not restate it.
 */
fun registrationPrefix(): String =
    Regex("\"([^\"]+):\\\$nonce:\\\$identityXpub\"")
        .find(File("src/main/java/com/privelor/wallet/nativebridge/WalletCoreCryptoHelper.kt").readText())!!
        .groupValues[1]
