/*
 * Checks the edge rules of key import, phrase length, unsupported coins, payload errors, message
 * signing modes and address validation. Each rejection is checked by the error code it carries
 * rather than by its message. Every case runs on the all-abandon phrase or its first Ethereum key,
 * so the expected addresses are fixed.
 */
package com.privelor.wallet.nativebridge

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.web3j.crypto.Keys
import org.web3j.crypto.Sign
import org.web3j.crypto.StructuredDataEncoder
import org.web3j.utils.Numeric

/** The rules the key, address and signing methods rest on, with their error codes. */
class WalletCoreKeysAndSigningRulesTest : BridgeTest() {
    /**
     * Returns the Settled rather than its map so callers can read a rejection code; the coin
     * defaults to 60.
     */
    private fun importKey(key: String, coin: Int = 60) =
        host.settle { module.importWallet(host.map("mnemonicOrPrivateKey" to key, "importType" to "private_key", "coinTypeForPrivateKey" to coin), it) }

    @Test
    fun privateKeysImportAsPrefixedHexAndAsExportedWif() {
        // An uppercase 0X prefix is accepted on hex keys.
        assertEquals(listOf(ABANDON_ETH_ADDRESS), importKey("0X${abandonEthKeyHex()}").map().addresses())
        val walletId = host.import(ABANDON_MNEMONIC).walletId()
        val wif = host.settle { module.exportPrivateKey(walletId, 0.0, "wif", "Export", it) }.resolved() as String
        // A WIF exported for coin 0 imports back to the same Bitcoin address.
        assertEquals(listOf(ABANDON_BTC_ADDRESS), importKey(wif, 0).map().addresses())
    }

    @Test
    fun badKeysAndPhrasesAreRejectedWithTheirCodes() {
        // A zero key lies outside the curve's valid range, and text that is neither hex nor WIF
        // also fails; both reject as INVALID_PRIVATE_KEY.
        assertEquals("INVALID_PRIVATE_KEY", importKey("0".repeat(64)).code)
        assertEquals("INVALID_PRIVATE_KEY", importKey("not a key").code)
        val badPhrase = ABANDON_MNEMONIC.replace("about", "abandon")
        assertEquals("INVALID_MNEMONIC", host.settle { module.importWallet(host.map("mnemonicOrPrivateKey" to badPhrase), it) }.code)
    }

    @Test
    fun createWalletTakes24WordsOnlyForExactly256Bits() {
        val words = { bits: Int -> host.settle { module.createWallet(host.map("strengthBits" to bits), it) }.map().getString("mnemonicForBackup").split(" ").size }
        assertEquals(24, words(256))
        // 192 bits, which BIP-39 maps to 18 words, still yields 12.
        assertEquals(12, words(192))
    }

    @Test
    fun unsupportedCoinsAndRequestsAreRejectedAsUnsupported() {
        val keyWallet = importKey(abandonEthKeyHex()).map().walletId()
        // A private-key wallet has no phrase, so exporting a phrase or deriving the identity key
        // is rejected as UNSUPPORTED_COIN.
        assertEquals("UNSUPPORTED_COIN", host.settle { module.exportMnemonic(keyWallet, "Export", it) }.code)
        assertEquals("UNSUPPORTED_COIN", host.settle { module.signRegistrationChallenge(keyWallet, "n", it) }.code)
        // An unknown coin anywhere in initialCoinTypes rejects the whole creation.
        assertEquals("UNSUPPORTED_COIN", host.settle { module.createWallet(host.map("initialCoinTypes" to listOf(9999)), it) }.code)
        val json = host.map("walletId" to keyWallet, "coinType" to 0, "signingInputJson" to "{}")
        // JSON signing on coin 0 is rejected as unsupported, even for an empty object.
        assertEquals("UNSUPPORTED_COIN", host.settle { module.signTransactionJson(json, it) }.code)
        // getCoinInfo throws synchronously, while validateAddress answers false instead of
        // throwing.
        assertEquals("UNSUPPORTED_COIN", runCatching { module.getCoinInfo(9999.0) }.exceptionOrNull().let { (it as WalletCoreException).code })
        assertFalse(module.validateAddress(9999.0, ABANDON_ETH_ADDRESS))
    }

    @Test
    fun malformedOrEmptyPayloadsAreRejectedUnderTheCallersCode() {
        val walletId = host.import(ABANDON_MNEMONIC).walletId()
        val request = host.map("walletId" to walletId, "coinType" to 60, "signingInputBase64" to "A")
        // "A" is not valid base64. The failure is reported under the calling method's code,
        // SIGNING_FAILED or PLAN_FAILED.
        assertEquals("SIGNING_FAILED", host.settle { module.signTransactionProtobuf(request, it) }.code)
        assertEquals("PLAN_FAILED", host.settle { module.planTransactionProtobuf(0.0, "A", it) }.code)
        // A well-formed Ethereum input still fails planning on coin 60.
        assertEquals("PLAN_FAILED", host.settle { module.planTransactionProtobuf(60.0, base64(evmInput(1).toByteArray()), it) }.code)
    }

    @Test
    fun messageSignatureModesFollowTheirRules() {
        val walletId = host.import(ABANDON_MNEMONIC).walletId()
        // Every mode receives chainId 56.
        val sign = { message: String, mode: String ->
            val request = host.map("walletId" to walletId, "message" to message, "mode" to mode, "chainId" to 56)
            Numeric.hexStringToByteArray(host.settle { module.signEthereumMessage(request, it) }.resolved() as String)
        }
        // personal_sign reads a 0x-prefixed message as hex bytes, so it signs the same bytes as
        // the text they encode.
        assertEquals(Numeric.toHexString(sign("Hello", "personal_sign")), Numeric.toHexString(sign("0x48656c6c6f", "personal_sign")))

        val eip155 = sign("Hello", "eip155_message")
        // EIP-155 sets v = recoveryId + 35 + 2·chainId, so with chain 56, v is 147 or 148, and 147
        // − 35 − 112 = 0. v is read as a big integer because it may take more than one byte.
        val recoveryId = Numeric.toBigInt(eip155.copyOfRange(64, eip155.size)).toInt() - 35 - 2 * 56
        assertTrue(recoveryId == 0 || recoveryId == 1)
        // Adding 27 turns it back into the form web3j recovers from, and the message is hashed
        // with the usual personal prefix.
        val eip155Signer = Sign.signedPrefixedMessageToKey("Hello".toByteArray(), signatureData(eip155, recoveryId + 27))
        assertEquals(ABANDON_ETH_ADDRESS, Keys.toChecksumAddress(Keys.getAddress(eip155Signer)))

        val typedData = """{"types":{"EIP712Domain":[{"name":"name","type":"string"},{"name":"chainId","type":"uint256"}],
            "Mail":[{"name":"contents","type":"string"}]},"primaryType":"Mail",
            "domain":{"name":"Example","chainId":1},"message":{"contents":"Hello"}}"""
        val typed = sign(typedData, "eip712_typed_v4")
        // eip712_typed_v4 signs the EIP-712 hash, computed here independently, and its last byte
        // is already 27 or 28.
        val typedSigner = Sign.signedMessageHashToKey(StructuredDataEncoder(typedData).hashStructuredData(), signatureData(typed, typed[64].toInt()))
        assertEquals(ABANDON_ETH_ADDRESS, Keys.toChecksumAddress(Keys.getAddress(typedSigner)))
    }

    @Test
    fun everyCoinsAddressValidatesOnlyUnderItsOwnScheme() {
        // Coin types whose addresses use the 0x scheme are listed apart from all others. Each
        // account must fail under the other group's representative, 0 or 60.
        val evm = listOf(60, 20000714, 966, 10042221, 10000070, 8453, 10009000)
        val others = listOf(0, 2, 3, 5, 133, 145, 195, 118, 10000118, 931, 50000118, 22000118, 501, 784, 637, 607, 1815)
        val accounts = host.import(ABANDON_MNEMONIC, "initialCoinTypes" to evm + others).getArray("accounts").maps()
        for (account in accounts) {
            val coin = account.getDouble("coinType")
            val address = account.getString("address")
            assertTrue("$coin $address", module.validateAddress(coin, address))
            assertFalse("$coin $address", module.validateAddress(if (coin.toInt() in evm) 0.0 else 60.0, address))
            // The middle character is swapped between q and p, or set to q, which must break the
            // address. Hex addresses, "0:" addresses and Solana's base58 keys are not changed.
            if (!address.startsWith("0x") && !address.startsWith("0:") && coin != 501.0) {
                val at = address.length / 2
                val changed = address.replaceRange(at, at + 1, if (address[at] == 'q') "p" else "q")
                assertFalse("$coin $changed", module.validateAddress(coin, changed))
            }
        }
    }
}
