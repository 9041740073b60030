// Part of a replacement for the wallet core library, written from the project's callers
// (WalletCoreBridgeModule.kt, WalletCoreCryptoHelper.kt) with only the members they call. Plain
// stand-ins: TON and Cardano addresses, non-EVM signing and Bitcoin-family planning; the rest is
// real, handed on to web3j and BouncyCastle.
package wallet.core.jni;

import java.math.BigInteger;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.web3j.crypto.ECKeyPair;
import org.web3j.crypto.Sign;

/** A 32-byte private key on either curve; the curve is chosen by each call. */
public final class PrivateKey {
    private static final BigInteger SECP256K1_N = Sign.CURVE_PARAMS.getN();

    private final byte[] data;

    /** Copies the bytes; throws unless there are exactly 32. */
    public PrivateKey(byte[] data) {
        if (data == null || data.length != 32) {
            throw new IllegalArgumentException("A private key has 32 bytes.");
        }
        this.data = data.clone();
    }

    /** A copy of the key bytes. */
    public byte[] data() {
        return data.clone();
    }

    /** 32 bytes, and for secp256k1 a number between 0 and the group order n, both excluded. */
    public static boolean isValid(byte[] data, Curve curve) {
        if (data == null || data.length != 32 || curve == null) {
            return false;
        }
        if (curve == Curve.ED25519) {
            return true;
        }
        BigInteger k = new BigInteger(1, data);
        return k.signum() > 0 && k.compareTo(SECP256K1_N) < 0;
    }

    /**
     * Unlike Wallet Core, which also derives nist256p1, curve25519 and Cardano ed25519 keys, this
     * stub handles only the three key types its own PublicKeyType lists.
     */
    public PublicKey getPublicKeyByType(PublicKeyType type) {
        return switch (type) {
            case SECP256K1 -> getPublicKeySecp256k1(true);
            case SECP256K1EXTENDED -> getPublicKeySecp256k1(false);
            case ED25519 -> new PublicKey(new Ed25519PrivateKeyParameters(data, 0).generatePublicKey().getEncoded());
        };
    }

    /** Throws when the bytes are not a valid secp256k1 key. */
    public PublicKey getPublicKeySecp256k1(boolean compressed) {
        return new PublicKey(Sign.publicPointFromPrivate(secp256k1Scalar()).getEncoded(compressed));
    }

    /**
     * secp256k1: a 32-byte digest signed as is, giving r, s (low s) and the recovery id 0 or 1, 65
     * bytes. ed25519: the 64-byte signature of the given bytes. Null when the key or the digest does
     * not fit the curve.
     */
    public byte[] sign(byte[] digest, Curve curve) {
        if (digest == null || !isValid(data, curve)) {
            return null;
        }
        if (curve == Curve.ED25519) {
            Ed25519Signer signer = new Ed25519Signer();
            signer.init(true, new Ed25519PrivateKeyParameters(data, 0));
            signer.update(digest, 0, digest.length);
            return signer.generateSignature();
        }
        if (digest.length != 32) {
            return null;
        }
        Sign.SignatureData signature = Sign.signMessage(digest, secp256k1KeyPair(), false);
        byte[] out = new byte[65];
        System.arraycopy(signature.getR(), 0, out, 0, 32);
        System.arraycopy(signature.getS(), 0, out, 32, 32);
        out[64] = (byte) (signature.getV()[0] - 27);
        return out;
    }

    BigInteger secp256k1Scalar() {
        if (!isValid(data, Curve.SECP256K1)) {
            throw new IllegalArgumentException("Not a valid secp256k1 private key.");
        }
        return new BigInteger(1, data);
    }

    ECKeyPair secp256k1KeyPair() {
        return ECKeyPair.create(secp256k1Scalar());
    }
}
