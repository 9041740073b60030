package com.privelor.wallet.nativebridge

/**
 * A failure with a code that JavaScript can tell apart; the module hands [code] to promise.reject.
 */
class WalletCoreException(
    val code: String,
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
