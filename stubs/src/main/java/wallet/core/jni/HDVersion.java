// Part of a replacement for the wallet core library, written from the project's callers
// (WalletCoreBridgeModule.kt, WalletCoreCryptoHelper.kt) with only the members they call. Plain
// stand-ins: TON and Cardano addresses, non-EVM signing and Bitcoin-family planning; the rest is
// real, handed on to web3j and BouncyCastle.
package wallet.core.jni;

/** The version bytes of a serialized extended public key; NONE for coins without one. */
public enum HDVersion {
    NONE(0),
    XPUB(0x0488B21E),
    ZPUB(0x04B24746);

    private final int value;

    HDVersion(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
