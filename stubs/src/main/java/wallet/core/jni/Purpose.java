// Part of a replacement for the wallet core library, written from the project's callers
// (WalletCoreBridgeModule.kt, WalletCoreCryptoHelper.kt) with only the members they call. Plain
// stand-ins: TON and Cardano addresses, non-EVM signing and Bitcoin-family planning; the rest is
// real, handed on to web3j and BouncyCastle.
package wallet.core.jni;

/** The first level of a coin's derivation path. */
public enum Purpose {
    BIP44(44),
    /**
     * Wallet Core also defines BIP49 (49) between these two, which this stub omits.
     */
    BIP84(84),
    BIP1852(1852);

    private final int value;

    Purpose(int value) {
        this.value = value;
    }

    int value() {
        return value;
    }
}
