/*
 * Wraps Wallet Core calls for an Android wallet: resolving coin ids, deriving accounts from an HD
 * wallet or from one imported key, parsing imported keys, building a registration signature, and
 * planning and signing transactions, messages and raw digests. Callers pass coins as integer ids,
 * and most entry points turn them into a CoinType through resolveCoinType. Protobuf signing takes
 * three steps. The caller's Base64 SigningInput is decoded, the key is written into that coin's
 * SigningInput message, and AnySigner's SigningOutput is unpacked into a raw transaction and an
 * optional hash. Methods that read key or seed bytes through data() or seed() zero those arrays in
 * finally blocks, and the only shared state is a thread-safe per-coin info cache.
 */
package com.privelor.wallet.nativebridge

import android.util.Base64
import com.google.protobuf.ByteString
import java.math.BigInteger
import java.nio.ByteBuffer
import java.util.Arrays
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import wallet.core.java.AnySigner
import wallet.core.jni.Base58
import wallet.core.jni.CoinType
import wallet.core.jni.Curve
import wallet.core.jni.EthereumMessageSigner
import wallet.core.jni.HDVersion
import wallet.core.jni.HDWallet
import wallet.core.jni.Hash
import wallet.core.jni.PrivateKey
import wallet.core.jni.proto.Aptos
import wallet.core.jni.proto.Bitcoin
import wallet.core.jni.proto.Cardano
import wallet.core.jni.proto.Cosmos
import wallet.core.jni.proto.Ethereum
import wallet.core.jni.proto.Solana
import wallet.core.jni.proto.Sui
import wallet.core.jni.proto.TheOpenNetwork
import wallet.core.jni.proto.Tron

object WalletCoreCryptoHelper {
    /**
     * Group order of secp256k1. deriveBip32XpubM43 reduces every child key modulo this value.
     */
    private val SECP256K1_N = BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEBAAEDCE6AF48A03BBFD25E8CD0364141", 16)
    /**
     * Keyed by coin id. Entries are only added with putIfAbsent and are never removed or replaced.
     */
    private val coinInfoCache = ConcurrentHashMap<Int, CoinInfoData>()

    /**
     * Throws UNSUPPORTED_COIN when the id maps to no CoinType, so the methods below fail on an
     * unknown id before any key material is read.
     */
    fun resolveCoinType(coinTypeId: Int): CoinType =
        CoinType.createFromValue(coinTypeId)
            ?: throw WalletCoreException("UNSUPPORTED_COIN", "Unsupported CoinType: $coinTypeId")

    fun getCoinInfo(coinTypeId: Int): CoinInfoData {
        coinInfoCache[coinTypeId]?.let { return it }
        val coinType = resolveCoinType(coinTypeId)
        val derivationPath = coinType.derivationPath()
        val curve = coinType.curve().value()
        // Records whether signTransactionJson will accept this coin.
        val supportsJSON = AnySigner.supportsJSON(coinType.value())
        val result = CoinInfoData(
            coinTypeId = coinTypeId,
            defaultDerivationPath = derivationPath,
            curve = curve,
            supportsJSON = supportsJSON,
        )
        // Two threads can miss the cache at the same time and both build a CoinInfoData.
        // putIfAbsent keeps the first stored value and the read on the next line returns it, so
        // every caller ends up with the same instance.
        coinInfoCache.putIfAbsent(coinTypeId, result)
        return coinInfoCache[coinTypeId] ?: result
    }

    /**
     * Always derives at the coin's default path, so the result reports accountIndex 0.
     */
    fun deriveAccount(wallet: HDWallet, coinTypeId: Int): DerivedAccountData {
        val coinType = resolveCoinType(coinTypeId)
        val derivationPath = coinType.derivationPath()
        val privateKey = wallet.getKey(coinType, derivationPath)
        // Copy of the key bytes, taken only so that the finally block can zero it. The key itself
        // is used through privateKey.
        val privateKeyData = privateKey.data()
        return try {
            val publicKey = privateKey.getPublicKeyByType(coinType.publicKeyType())
            val address = coinType.deriveAddress(privateKey)
            // Coins whose xpubVersion is NONE get no extended key. For the other coins, a thrown
            // error or an empty string both become null, so a missing xpub never fails the
            // derivation.
            val extendedPublicKey = if (coinType.xpubVersion() == HDVersion.NONE) {
                null
            } else {
                runCatching { wallet.getExtendedPublicKey(coinType.purpose(), coinType, coinType.xpubVersion()) }
                    .getOrNull()
                    ?.takeIf { it.isNotEmpty() }
            }
            DerivedAccountData(
                coinTypeId = coinTypeId,
                address = address,
                publicKeyHex = publicKey.data().toHex(),
                extendedPublicKey = extendedPublicKey,
                derivationPath = derivationPath,
                accountIndex = 0,
            )
        } finally {
            Arrays.fill(privateKeyData, 0)
        }
    }

    /**
     * Returns the same shape as deriveAccount for a single imported key. There is no HD chain, so
     * extendedPublicKey is null and derivationPath is just the coin's default path, not a path
     * that produced this key.
     */
    fun deriveAccountFromPrivateKey(privateKey: PrivateKey, coinTypeId: Int): DerivedAccountData {
        val coinType = resolveCoinType(coinTypeId)
        val publicKey = privateKey.getPublicKeyByType(coinType.publicKeyType())
        val address = coinType.deriveAddress(privateKey)
        return DerivedAccountData(
            coinTypeId = coinTypeId,
            address = address,
            publicKeyHex = publicKey.data().toHex(),
            extendedPublicKey = null,
            derivationPath = coinType.derivationPath(),
            accountIndex = 0,
        )
    }

    fun parseImportedPrivateKey(input: String, coinTypeId: Int): PrivateKey {
        val trimmed = input.trim()
        // Both prefix cases are removed for the hex test only. The Base58 branch decodes the
        // trimmed string, prefix included.
        val hexCandidate = trimmed.removePrefix("0x").removePrefix("0X")
        val keyBytes = when {
            // Exactly 64 hex digits, meaning 32 bytes, are read as hex. For example, "0x" followed
            // by 64 digits gives a 32-byte array. Any other length or character goes to Base58.
            hexCandidate.length == 64 && hexCandidate.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' } ->
                hexToBytes(hexCandidate)
            else -> {
                val decoded = Base58.decode(trimmed)
                when {
                    // A Base58 payload of 33 or 34 bytes loses its first byte, and the next 32
                    // bytes are kept. In the 34-byte case the trailing byte is dropped as well, so
                    // only bytes 1 through 32 remain.
                    decoded != null && (decoded.size == 33 || decoded.size == 34) -> decoded.copyOfRange(1, 33)
                    else -> null
                }
            }
        } ?: throw WalletCoreException("INVALID_PRIVATE_KEY", "Invalid private key format.")

        val coinType = resolveCoinType(coinTypeId)
        // Keys that the coin's curve does not accept are rejected, and the local buffer is zeroed
        // before the throw.
        if (!PrivateKey.isValid(keyBytes, coinType.curve())) {
            Arrays.fill(keyBytes, 0)
            throw WalletCoreException("INVALID_PRIVATE_KEY", "Private key is invalid for coin $coinTypeId.")
        }

        return PrivateKey(keyBytes).also { Arrays.fill(keyBytes, 0) }
    }

    /**
     * The identity xpub is computed from the raw seed and placed in the signed text next to the
     * nonce, so the signature binds the nonce to that xpub. The Ethereum key comes from the fixed
     * path m/43'/60'/0'/0/0, which sits under the same m/43'/60'/0' account that the xpub
     * describes.
     */
    fun signRegistrationChallenge(wallet: HDWallet, nonce: String): IdentityRegistrationData {
        val seedData = wallet.seed()
        try {
            val identityXpub = deriveBip32XpubM43(seedData)
            val signedMessage = "TrustWallet-WalletRegistration-v1:$nonce:$identityXpub"
            val ethPrivateKey = wallet.getKey(CoinType.ETHEREUM, "m/43'/60'/0'/0/0")
            val ethKeyData = ethPrivateKey.data()
            return try {
                val signatureHex = EthereumMessageSigner.signMessage(ethPrivateKey, signedMessage)
                // Rewrites the recovery byte into its 0 or 1 form; see
                // normalizeEthereumSignatureV.
                val normalizedSignature = normalizeEthereumSignatureV(signatureHex)
                IdentityRegistrationData(
                    identityXpub = identityXpub,
                    signatureHex = normalizedSignature,
                )
            } finally {
                Arrays.fill(ethKeyData, 0)
            }
        } finally {
            // The seed copy is zeroed even when derivation or signing throws.
            Arrays.fill(seedData, 0)
        }
    }

    /**
     * Bad Base64 and an empty plan both surface as PLAN_FAILED. The plan is returned as Base64
     * with no line breaks.
     */
    fun planTransactionProtobuf(coinTypeId: Int, signingInputBase64: String): String {
        val coinType = resolveCoinType(coinTypeId)
        val signingInputBytes = decodeBase64(signingInputBase64, "PLAN_FAILED")
        val planned = AnySigner.nativePlan(signingInputBytes, coinType.value())
        if (planned.isEmpty()) {
            throw WalletCoreException("PLAN_FAILED", "AnySigner.nativePlan returned empty output.")
        }
        return Base64.encodeToString(planned, Base64.NO_WRAP)
    }

    /**
     * Works only for coins that AnySigner reports as JSON-capable. The raw key bytes go to
     * signJSON as a separate argument, and the output string becomes rawTransaction with no hash.
     */
    fun signTransactionJson(coinTypeId: Int, signingInputJson: String, privateKey: PrivateKey): SignedTransactionData {
        val coinType = resolveCoinType(coinTypeId)
        if (!AnySigner.supportsJSON(coinType.value())) {
            throw WalletCoreException("UNSUPPORTED_COIN", "CoinType $coinTypeId does not support JSON signing.")
        }
        val keyData = privateKey.data()
        return try {
            val output = AnySigner.signJSON(signingInputJson, keyData, coinType.value())
            if (output.isEmpty()) {
                throw WalletCoreException("SIGNING_FAILED", "AnySigner.signJSON returned empty result.")
            }
            SignedTransactionData(rawTransaction = output, transactionHash = null, signingOutputBase64 = null)
        } finally {
            Arrays.fill(keyData, 0)
        }
    }

    /**
     * A WalletCoreException is rethrown unchanged so its code survives. Any other failure, such as
     * a protobuf parse error, becomes SIGNING_FAILED. signingOutputBase64 holds the whole serialized
     * SigningOutput.
     */
    fun signTransactionProtobuf(coinTypeId: Int, signingInputBase64: String, privateKey: PrivateKey): SignedTransactionData {
        val coinType = resolveCoinType(coinTypeId)
        // Bad Base64 fails with SIGNING_FAILED before any key bytes are read.
        val signingInputBytes = decodeBase64(signingInputBase64, "SIGNING_FAILED")
        val keyData = privateKey.data()
        return try {
            // Coins that injectPrivateKeyIntoProtobuf does not match reach nativeSign with the
            // caller's input unchanged.
            val injectedInput = injectPrivateKeyIntoProtobuf(coinType, signingInputBytes, keyData)
            val outputBytes = AnySigner.nativeSign(injectedInput, coinType.value())
            if (outputBytes.isEmpty()) {
                throw WalletCoreException("SIGNING_FAILED", "AnySigner.nativeSign returned empty output.")
            }
            // May itself throw SIGNING_FAILED when the SigningOutput carries an error message.
            val (rawTransaction, hash) = extractSigningOutput(coinType, outputBytes)
            SignedTransactionData(
                rawTransaction = rawTransaction,
                transactionHash = hash,
                signingOutputBase64 = Base64.encodeToString(outputBytes, Base64.NO_WRAP),
            )
        } catch (exception: WalletCoreException) {
            throw exception
        } catch (exception: Exception) {
            throw WalletCoreException("SIGNING_FAILED", exception.message ?: "Protobuf signing failed", exception)
        } finally {
            Arrays.fill(keyData, 0)
        }
    }

    /**
     * mode picks the signer. "eip155_message" signs with the given chain id, or 1 when chainId is
     * null. "eip712_typed_v4" treats message as typed-data JSON. Any other value, unknown ones
     * included, falls back to a plain personal message.
     */
    fun signEthereumMessage(privateKey: PrivateKey, message: String, mode: String, chainId: Int?): String {
        val keyData = privateKey.data()
        return try {
            val signatureHex = when (mode) {
                "eip155_message" -> {
                    // A 0x-prefixed hex message is turned into text first; any other message is
                    // signed as given.
                    val messageBytes = decodeMessageForPersonalSign(message)
                    EthereumMessageSigner.signMessageEip155(privateKey, messageBytes, chainId ?: 1)
                }
                "eip712_typed_v4" -> EthereumMessageSigner.signTypedMessage(privateKey, message)
                else -> {
                    val messageBytes = decodeMessageForPersonalSign(message)
                    EthereumMessageSigner.signMessage(privateKey, messageBytes)
                }
            }
            if (signatureHex.isEmpty()) {
                throw WalletCoreException("SIGNING_FAILED", "EthereumMessageSigner returned empty signature.")
            }
            // The result always starts with 0x, whether or not the signer added one.
            if (signatureHex.startsWith("0x")) signatureHex else "0x$signatureHex"
        } finally {
            Arrays.fill(keyData, 0)
        }
    }

    /**
     * The digest is signed as given, with no hashing here. A curveOverride id that createFromValue
     * does not know falls back to the coin's own curve instead of failing. The signature is
     * returned as Base64.
     */
    fun signDigest(coinTypeId: Int, digestBase64: String, curveOverride: Int?, privateKey: PrivateKey): String {
        val coinType = resolveCoinType(coinTypeId)
        val digestBytes = decodeBase64(digestBase64, "SIGNING_FAILED")
        val curve = if (curveOverride != null) {
            Curve.createFromValue(curveOverride) ?: coinType.curve()
        } else {
            coinType.curve()
        }
        val keyData = privateKey.data()
        return try {
            val signature = privateKey.sign(digestBytes, curve)
            if (signature == null || signature.isEmpty()) {
                throw WalletCoreException("SIGNING_FAILED", "PrivateKey.sign returned empty signature.")
            }
            Base64.encodeToString(signature, Base64.NO_WRAP)
        } finally {
            Arrays.fill(keyData, 0)
        }
    }

    fun exportPrivateKeyFormatted(coinTypeId: Int, format: String, privateKey: PrivateKey): String {
        val keyData = privateKey.data()
        return try {
            // Any format other than "wif" returns the key bytes as lower-case hex with no prefix.
            if (format == "wif") {
                // The version byte is chosen by coin id. Coins not listed here, Bitcoin among
                // them, use 0x80.
                val wifVersion: Byte = when (coinTypeId) {
                    CoinType.LITECOIN.value() -> 0xB0.toByte()
                    CoinType.DOGECOIN.value() -> 0x9E.toByte()
                    CoinType.DASH.value() -> 0xCC.toByte()
                    else -> 0x80.toByte()
                }
                // The payload is the version byte, then the key bytes, then 0x01. For a 32-byte
                // key that is 34 bytes.
                val payload = ByteArray(keyData.size + 2).apply {
                    this[0] = wifVersion
                    System.arraycopy(keyData, 0, this, 1, keyData.size)
                    this[lastIndex] = 0x01
                }
                try {
                    Base58.encode(payload)
                } finally {
                    // The payload holds the key bytes too, so it is zeroed once encoding is done.
                    Arrays.fill(payload, 0)
                }
            } else {
                keyData.toHex()
            }
        } finally {
            Arrays.fill(keyData, 0)
        }
    }

    /**
     * Each branch parses rawInput as that coin's SigningInput, sets the key and serializes it
     * again. Bitcoin and Cardano hold a repeated key list, so clearPrivateKey drops any keys the
     * caller sent and leaves exactly this one. A parse failure throws the protobuf exception,
     * which signTransactionProtobuf wraps as SIGNING_FAILED.
     */
    private fun injectPrivateKeyIntoProtobuf(coinType: CoinType, rawInput: ByteArray, rawKey: ByteArray): ByteArray {
        // ByteString.copyFrom makes its own copy, so zeroing rawKey afterwards does not clear
        // protoKey.
        val protoKey = ByteString.copyFrom(rawKey)
        return when {
            // This test runs first, so any coin that isEvmCoin matches takes the Ethereum message
            // even if a later branch would also match it.
            coinType.isEvmCoin() -> {
                Ethereum.SigningInput.parseFrom(rawInput)
                    .toBuilder()
                    .setPrivateKey(protoKey)
                    .build()
                    .toByteArray()
            }
            coinType.isBitcoinFamilyCoin() -> {
                Bitcoin.SigningInput.parseFrom(rawInput)
                    .toBuilder()
                    .clearPrivateKey()
                    .addPrivateKey(protoKey)
                    .build()
                    .toByteArray()
            }
            coinType == CoinType.SOLANA -> {
                Solana.SigningInput.parseFrom(rawInput)
                    .toBuilder()
                    .setPrivateKey(protoKey)
                    .build()
                    .toByteArray()
            }
            coinType == CoinType.TRON -> {
                Tron.SigningInput.parseFrom(rawInput)
                    .toBuilder()
                    .setPrivateKey(protoKey)
                    .build()
                    .toByteArray()
            }
            coinType.isCosmosFamilyCoin() -> {
                Cosmos.SigningInput.parseFrom(rawInput)
                    .toBuilder()
                    .setPrivateKey(protoKey)
                    .build()
                    .toByteArray()
            }
            coinType == CoinType.TON -> {
                TheOpenNetwork.SigningInput.parseFrom(rawInput)
                    .toBuilder()
                    .setPrivateKey(protoKey)
                    .build()
                    .toByteArray()
            }
            coinType == CoinType.SUI -> {
                Sui.SigningInput.parseFrom(rawInput)
                    .toBuilder()
                    .setPrivateKey(protoKey)
                    .build()
                    .toByteArray()
            }
            coinType == CoinType.APTOS -> {
                Aptos.SigningInput.parseFrom(rawInput)
                    .toBuilder()
                    .setPrivateKey(protoKey)
                    .build()
                    .toByteArray()
            }
            coinType == CoinType.CARDANO -> {
                Cardano.SigningInput.parseFrom(rawInput)
                    .toBuilder()
                    .clearPrivateKey()
                    .addPrivateKey(protoKey)
                    .build()
                    .toByteArray()
            }
            else -> rawInput
        }
    }

    /**
     * Every branch that parses an output throws SIGNING_FAILED when its errorMessage is non-empty.
     * Each then returns a raw transaction paired with a hash, or null where no hash is produced.
     * Formats differ by coin. Solana and TON pass their encoded string through, while Aptos and
     * Cardano return hex of their encoded bytes.
     */
    private fun extractSigningOutput(coinType: CoinType, outputBytes: ByteArray): Pair<String, String?> {
        return when {
            coinType.isEvmCoin() -> {
                val parsed = Ethereum.SigningOutput.parseFrom(outputBytes)
                if (parsed.errorMessage.isNotEmpty()) {
                    throw WalletCoreException("SIGNING_FAILED", parsed.errorMessage)
                }
                val rawTx = "0x" + parsed.encoded.toByteArray().toHex()
                // The EVM hash is keccak256 of the encoded bytes, computed here, and both values
                // get a 0x prefix.
                val hash = "0x" + Hash.keccak256(parsed.encoded.toByteArray()).toHex()
                rawTx to hash
            }
            coinType.isBitcoinFamilyCoin() -> {
                val parsed = Bitcoin.SigningOutput.parseFrom(outputBytes)
                if (parsed.errorMessage.isNotEmpty()) {
                    throw WalletCoreException("SIGNING_FAILED", parsed.errorMessage)
                }
                // An empty transactionId becomes null rather than an empty string. The Tron, TON
                // and Cardano id fields below follow the same rule.
                parsed.encoded.toByteArray().toHex() to parsed.transactionId.takeIf { it.isNotEmpty() }
            }
            coinType == CoinType.SOLANA -> {
                val parsed = Solana.SigningOutput.parseFrom(outputBytes)
                if (parsed.errorMessage.isNotEmpty()) {
                    throw WalletCoreException("SIGNING_FAILED", parsed.errorMessage)
                }
                parsed.encoded to null
            }
            coinType == CoinType.TRON -> {
                val parsed = Tron.SigningOutput.parseFrom(outputBytes)
                if (parsed.errorMessage.isNotEmpty()) {
                    throw WalletCoreException("SIGNING_FAILED", parsed.errorMessage)
                }
                // Tron returns its JSON form, or Base64 of the whole SigningOutput when json is
                // empty.
                val rawTx = parsed.json.ifEmpty { Base64.encodeToString(outputBytes, Base64.NO_WRAP) }
                rawTx to parsed.id.toByteArray().takeIf { it.isNotEmpty() }?.toHex()
            }
            coinType.isCosmosFamilyCoin() -> {
                val parsed = Cosmos.SigningOutput.parseFrom(outputBytes)
                if (parsed.errorMessage.isNotEmpty()) {
                    throw WalletCoreException("SIGNING_FAILED", parsed.errorMessage)
                }
                // Cosmos returns serialized when it is present, otherwise json, and no hash.
                val rawTx = parsed.serialized.ifEmpty { parsed.json }
                rawTx to null
            }
            coinType == CoinType.TON -> {
                val parsed = TheOpenNetwork.SigningOutput.parseFrom(outputBytes)
                if (parsed.errorMessage.isNotEmpty()) {
                    throw WalletCoreException("SIGNING_FAILED", parsed.errorMessage)
                }
                parsed.encoded to parsed.hash.toByteArray().takeIf { it.isNotEmpty() }?.toHex()
            }
            coinType == CoinType.SUI -> {
                val parsed = Sui.SigningOutput.parseFrom(outputBytes)
                if (parsed.errorMessage.isNotEmpty()) {
                    throw WalletCoreException("SIGNING_FAILED", parsed.errorMessage)
                }
                parsed.unsignedTx to null
            }
            coinType == CoinType.APTOS -> {
                val parsed = Aptos.SigningOutput.parseFrom(outputBytes)
                if (parsed.errorMessage.isNotEmpty()) {
                    throw WalletCoreException("SIGNING_FAILED", parsed.errorMessage)
                }
                parsed.encoded.toByteArray().toHex() to null
            }
            coinType == CoinType.CARDANO -> {
                val parsed = Cardano.SigningOutput.parseFrom(outputBytes)
                if (parsed.errorMessage.isNotEmpty()) {
                    throw WalletCoreException("SIGNING_FAILED", parsed.errorMessage)
                }
                parsed.encoded.toByteArray().toHex() to parsed.txId.toByteArray().takeIf { it.isNotEmpty() }?.toHex()
            }
            else -> {
                // Coins with no branch here get the whole serialized output as Base64 and no hash,
                // the same bytes the caller also receives in signingOutputBase64.
                Base64.encodeToString(outputBytes, Base64.NO_WRAP) to null
            }
        }
    }

    /**
     * Seven coins are listed by name. Any other coin also counts when it uses secp256k1, AnySigner
     * reports JSON support for it, and its default path begins with m/44'/60'.
     */
    private fun CoinType.isEvmCoin(): Boolean {
        return this == CoinType.ETHEREUM ||
            this == CoinType.SMARTCHAIN ||
            this == CoinType.POLYGON ||
            this == CoinType.ARBITRUM ||
            this == CoinType.OPTIMISM ||
            this == CoinType.BASE ||
            this == CoinType.AVALANCHECCHAIN ||
            (this.curve() == Curve.SECP256K1 && AnySigner.supportsJSON(this.value()) && this.derivationPath().startsWith("m/44'/60'"))
    }

    /**
     * A fixed list: coins outside it fall to the later per-coin branches or to the else case.
     */
    private fun CoinType.isBitcoinFamilyCoin(): Boolean {
        return this == CoinType.BITCOIN ||
            this == CoinType.LITECOIN ||
            this == CoinType.DOGECOIN ||
            this == CoinType.BITCOINCASH ||
            this == CoinType.DASH ||
            this == CoinType.ZCASH
    }

    /**
     * A fixed list. Only these five coins take the Cosmos SigningInput and SigningOutput branches.
     */
    private fun CoinType.isCosmosFamilyCoin(): Boolean {
        return this == CoinType.COSMOS ||
            this == CoinType.OSMOSIS ||
            this == CoinType.THORCHAIN ||
            this == CoinType.TIA ||
            this == CoinType.DYDX
    }

    // Derives the serialized xpub of m/43'/60'/0' from the seed via hardened BIP32 derivation.
    private fun deriveBip32XpubM43(seed: ByteArray): String {
        // BIP32 master key: HMAC-SHA512, keyed with this fixed string, is run over the seed. The
        // left 32 bytes become the key and the right 32 bytes the chain code.
        val hmacKey = "Bitcoin seed".toByteArray(Charsets.UTF_8)
        val hmacResult = hmacSha512(hmacKey, seed)
        var keyBytes = hmacResult.copyOfRange(0, 32)
        var chainCode = hmacResult.copyOfRange(32, 64)
        Arrays.fill(hmacResult, 0)

        // All three indices have the top bit set, so every step uses hardened derivation from the
        // private key. For example, 0x80000000 or 43 is 43'.
        val accountPath = intArrayOf(
            (0x80000000.toInt() or 43),
            (0x80000000.toInt() or 60),
            (0x80000000.toInt() or 0),
        )

        // Recomputed at the start of each step from the key being derived from. After the loop it
        // holds the fingerprint of m/43'/60', the parent of the final key.
        var parentFingerprint = ByteArray(4)

        try {
            for (index in accountPath) {
                val fpPrivateKey = PrivateKey(keyBytes)
                val fpPublicKey = fpPrivateKey.getPublicKeySecp256k1(true)
                val fpData = fpPublicKey.data()
                // The fingerprint is the first 4 bytes of SHA-256 then RIPEMD-160 over the
                // parent's compressed public key.
                parentFingerprint = Hash.sha256RIPEMD(fpData).copyOfRange(0, 4)

                // Hardened child data is 0x00, then the 32-byte parent key, then the 4-byte
                // big-endian index, 37 bytes in all. For example, 43' is written as 80 00 00 2B.
                val hardenedData = ByteArray(37).apply {
                    this[0] = 0x00
                    System.arraycopy(keyBytes, 0, this, 1, 32)
                    ByteBuffer.wrap(this, 33, 4).putInt(index)
                }
                val childHmac = hmacSha512(chainCode, hardenedData)
                // The child key is (left half + parent key) mod n, with both read as unsigned
                // big-endian numbers. The signum 1 stops a high first byte from making either
                // value negative.
                val childKeyInt = BigInteger(1, childHmac.copyOfRange(0, 32))
                    .add(BigInteger(1, keyBytes))
                    .mod(SECP256K1_N)
                // BigInteger may give fewer than 32 bytes, or 33 bytes with a sign byte, so the
                // result is resized to exactly 32.
                val childKeyBytes = toFixed32Bytes(childKeyInt)

                // The previous key, chain code and input are zeroed before the variables are
                // reassigned, since nothing reads them afterwards.
                Arrays.fill(keyBytes, 0)
                Arrays.fill(chainCode, 0)
                Arrays.fill(hardenedData, 0)

                chainCode = childHmac.copyOfRange(32, 64)
                Arrays.fill(childHmac, 0)
                keyBytes = childKeyBytes
            }

            // After the loop, keyBytes and chainCode belong to m/43'/60'/0'.
            val accountPrivateKey = PrivateKey(keyBytes)
            val accountPublicKey = accountPrivateKey.getPublicKeySecp256k1(true)
            val accountPubKeyData = accountPublicKey.data()

            // Standard 78-byte BIP32 layout: version, depth, parent fingerprint, child number,
            // chain code and compressed public key (4+1+4+4+32+33).
            val ser = ByteArray(4 + 1 + 4 + 4 + 32 + 33)
            val buf = ByteBuffer.wrap(ser)
            buf.putInt(HDVersion.XPUB.value())
            // Depth 3 matches the three steps in accountPath.
            buf.put(3.toByte())
            buf.put(parentFingerprint)
            // The child number is the last index, 0', with its hardened bit set.
            buf.putInt(accountPath.last())
            buf.put(chainCode)
            buf.put(accountPubKeyData)

            return Base58.encode(ser)
        } finally {
            // Runs on success and on failure, so the final key and chain code never outlive the
            // call.
            Arrays.fill(keyBytes, 0)
            Arrays.fill(chainCode, 0)
        }
    }

    private fun hmacSha512(key: ByteArray, data: ByteArray): ByteArray {
        // A new Mac is created on every call, so no instance is shared between threads.
        val mac = Mac.getInstance("HmacSHA512")
        mac.init(SecretKeySpec(key, "HmacSHA512"))
        return mac.doFinal(data)
    }

    /**
     * Expects a 65-byte signature as 130 hex characters: r and s fill the first 128, and v is the
     * last two. Any other length comes back with 0x added if it was missing. A v of 27 or 28
     * becomes 0 or 1, so a signature ending in 1c ends in 01. Values below 27 are kept as they
     * are.
     */
    private fun normalizeEthereumSignatureV(sig: String): String {
        val clean = sig.removePrefix("0x")
        if (clean.length != 130) return if (sig.startsWith("0x")) sig else "0x$sig"
        val vHex = clean.substring(128, 130)
        val v = vHex.toIntOrNull(16) ?: return "0x$clean"
        val normalizedV = if (v >= 27) v - 27 else v
        val rs = clean.substring(0, 128)
        return "0x$rs${"%02x".format(normalizedV)}"
    }

    /**
     * Only a 0x-prefixed string with an even count of hex digits is decoded, so "0x6869" becomes
     * "hi" and "0x" alone becomes an empty string. Odd lengths or non-hex characters return the
     * original text unchanged. The decoded bytes are read as UTF-8 because the signers take a
     * String.
     */
    private fun decodeMessageForPersonalSign(message: String): String {
        if (!message.startsWith("0x")) {
            return message
        }
        val hex = message.removePrefix("0x")
        if (hex.length % 2 != 0) {
            return message
        }
        if (!hex.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) {
            return message
        }
        return String(hexToBytes(hex), Charsets.UTF_8)
    }

    private fun decodeBase64(value: String, errorCode: String): ByteArray {
        return try {
            // Android's decoder throws IllegalArgumentException on bad input. It is rethrown with
            // the caller's code, so plan and sign failures keep their own codes.
            Base64.decode(value, Base64.DEFAULT)
        } catch (exception: IllegalArgumentException) {
            throw WalletCoreException(errorCode, "Invalid Base64 payload.", exception)
        }
    }

    /**
     * Short values are left-padded with zeros, and longer ones keep their low 32 bytes. For
     * example, a value with its top bit set arrives as 33 bytes with a leading 0x00, which is
     * dropped.
     */
    private fun toFixed32Bytes(value: BigInteger): ByteArray {
        val raw = value.toByteArray()
        return ByteArray(32).also { out ->
            when {
                raw.size == 32 -> System.arraycopy(raw, 0, out, 0, 32)
                raw.size > 32 -> System.arraycopy(raw, raw.size - 32, out, 0, 32)
                else -> System.arraycopy(raw, 0, out, 32 - raw.size, raw.size)
            }
        }
    }

    /**
     * Lower-case, two digits per byte, no prefix. Masking with 0xFF maps negative bytes to 0..255,
     * so -1 becomes "ff" and 10 becomes "0a".
     */
    private fun ByteArray.toHex(): String {
        val chars = "0123456789abcdef"
        return buildString(size * 2) {
            for (value in this@toHex) {
                val unsigned = value.toInt() and 0xFF
                append(chars[unsigned ushr 4])
                append(chars[unsigned and 0x0F])
            }
        }
    }

    /**
     * Reads two characters per byte, high nibble first, so "0aff" gives 0x0A then 0xFF. A
     * character that is not a hex digit throws with code INVALID_PRIVATE_KEY.
     */
    private fun hexToBytes(hex: String): ByteArray {
        val out = ByteArray(hex.length / 2)
        for (index in out.indices) {
            val high = Character.digit(hex[index * 2], 16)
            val low = Character.digit(hex[index * 2 + 1], 16)
            if (high < 0 || low < 0) {
                throw WalletCoreException("INVALID_PRIVATE_KEY", "Invalid hex character.")
            }
            out[index] = ((high shl 4) or low).toByte()
        }
        return out
    }
}
