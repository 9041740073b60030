// Part of a replacement for the wallet core library, written from the project's callers
// (WalletCoreBridgeModule.kt, WalletCoreCryptoHelper.kt) with only the members they call. Plain
// stand-ins: TON and Cardano addresses, non-EVM signing and Bitcoin-family planning; the rest is
// real, handed on to web3j and BouncyCastle.
package wallet.core.jni;

/** SECP256K1: compressed, 33 bytes; SECP256K1EXTENDED: uncompressed, 65 bytes; ED25519: 32 bytes. */
public enum PublicKeyType {
    SECP256K1,
    SECP256K1EXTENDED,
    /**
     * Wallet Core's enum also lists nist256p1, curve25519 and Cardano types, which this stub
     * omits.
     */
    ED25519
}
