// Part of a replacement for the wallet core library, written from the project's callers
// (WalletCoreBridgeModule.kt, WalletCoreCryptoHelper.kt) with only the members they call. Plain
// stand-ins: TON and Cardano addresses, non-EVM signing and Bitcoin-family planning; the rest is
// real, handed on to web3j and BouncyCastle.
package wallet.core.jni;

public enum Curve {
    SECP256K1(0),
    ED25519(1);

    private final int value;

    Curve(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /** Null when no curve has this value. */
    public static Curve createFromValue(int value) {
        for (Curve curve : values()) {
            if (curve.value == value) {
                return curve;
            }
        }
        return null;
    }
}
