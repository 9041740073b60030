/*
 * Derives dkLen key bytes from a password and salt by passing every argument unchanged to Bouncy
 * Castle's scrypt.
 */
package com.privelor.wallet.nativebridge

import org.bouncycastle.crypto.generators.SCrypt

object ScryptKdf {
    /** scrypt with cost [n], block size [r] and parallelism [p], giving [dkLen] bytes. */
    fun deriveKey(password: ByteArray, salt: ByteArray, n: Int, r: Int, p: Int, dkLen: Int): ByteArray =
        SCrypt.generate(password, salt, n, r, p, dkLen)
}
