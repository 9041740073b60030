// Part of a replacement for the wallet core library, written from the project's callers
// (WalletCoreBridgeModule.kt, WalletCoreCryptoHelper.kt) with only the members they call. Plain
// stand-ins: TON and Cardano addresses, non-EVM signing and Bitcoin-family planning; the rest is
// real, handed on to web3j and BouncyCastle.
package wallet.core.jni;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.Blake2bDigest;
import org.bouncycastle.crypto.digests.SHA3Digest;

public final class Hash {
    private Hash() {
    }

    public static byte[] keccak256(byte[] data) {
        return org.web3j.crypto.Hash.sha3(data);
    }

    /** RIPEMD-160 of SHA-256, the 20-byte hash160. */
    public static byte[] sha256RIPEMD(byte[] data) {
        return org.web3j.crypto.Hash.sha256hash160(data);
    }

    static byte[] sha256(byte[] data) {
        return org.web3j.crypto.Hash.sha256(data);
    }

    static byte[] sha3256(byte[] data) {
        return digest(new SHA3Digest(256), data);
    }

    static byte[] blake2b(byte[] data, int bits) {
        return digest(new Blake2bDigest(bits), data);
    }

    private static byte[] digest(Digest digest, byte[] data) {
        byte[] out = new byte[digest.getDigestSize()];
        digest.update(data, 0, data.length);
        digest.doFinal(out, 0);
        return out;
    }
}
