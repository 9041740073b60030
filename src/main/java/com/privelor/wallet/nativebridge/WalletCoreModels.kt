/*
 * Plain value types that carry wallet records, derived accounts, coin details, identity
 * registration results and signed transactions between the module and JavaScript. They hold no
 * logic of their own, and the record's fields are the ones listed to JavaScript.
 */
package com.privelor.wallet.nativebridge

/** A wallet's metadata, as saved in wallets.json and handed to JavaScript. */
data class StoredWalletRecord(
    val walletId: String,
    val name: String,
    val type: String,
    val isBackedUp: Boolean,
    val createdAtMs: Long,
    val defaultAddress: String?,
    val requireBiometrics: Boolean,
    val coinTypeForPrivateKey: Int?,
    val hasPassphrase: Boolean,
)

data class DerivedAccountData(
    val coinTypeId: Int,
    val address: String,
    val publicKeyHex: String,
    val extendedPublicKey: String?,
    val derivationPath: String,
    val accountIndex: Int,
)

data class CoinInfoData(
    val coinTypeId: Int,
    val defaultDerivationPath: String,
    val curve: Int,
    val supportsJSON: Boolean,
)

data class IdentityRegistrationData(
    val identityXpub: String,
    val signatureHex: String,
)

data class SignedTransactionData(
    val rawTransaction: String,
    val transactionHash: String?,
    val signingOutputBase64: String?,
)
