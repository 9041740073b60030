// Part of a replacement for the wallet core library, written from the project's callers
// (WalletCoreBridgeModule.kt, WalletCoreCryptoHelper.kt) with only the members they call. Plain
// stand-ins: TON and Cardano addresses, non-EVM signing and Bitcoin-family planning; the rest is
// real, handed on to web3j and BouncyCastle.
package wallet.core.jni;

public final class PublicKey {
    private final byte[] data;

    /**
     * This constructor is package-private and takes no key type here, while Wallet Core's
     * constructor is public and takes a PublicKeyType.
     */
    PublicKey(byte[] data) {
        this.data = data.clone();
    }

    /** A copy of the key bytes. */
    public byte[] data() {
        return data.clone();
    }
}
