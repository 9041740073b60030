// Part of a replacement for the wallet core library, written from the project's callers
// (WalletCoreBridgeModule.kt, WalletCoreCryptoHelper.kt) with only the members they call. Plain
// stand-ins: TON and Cardano addresses, non-EVM signing and Bitcoin-family planning; the rest is
// real, handed on to web3j and BouncyCastle.
package wallet.core.jni;

import java.nio.charset.StandardCharsets;
import org.web3j.crypto.Sign;
import org.web3j.crypto.StructuredDataEncoder;
import org.web3j.utils.Numeric;

/** Ethereum message signatures as hex r ‖ s ‖ v without a 0x prefix; "" when signing fails. */
public final class EthereumMessageSigner {
    private EthereumMessageSigner() {
    }

    /** EIP-191 personal sign of the UTF-8 message, v 27 or 28. */
    public static String signMessage(PrivateKey privateKey, String message) {
        try {
            return toHex(Sign.getEthereumMessageHash(message.getBytes(StandardCharsets.UTF_8)), privateKey, -1);
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** The personal-sign hash with v = recovery id + 35 + 2 * chainId, as minimal big-endian bytes. */
    public static String signMessageEip155(PrivateKey privateKey, String message, int chainId) {
        try {
            return toHex(Sign.getEthereumMessageHash(message.getBytes(StandardCharsets.UTF_8)), privateKey, chainId);
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** The EIP-712 hash of typed-data JSON, v 27 or 28. */
    public static String signTypedMessage(PrivateKey privateKey, String json) {
        try {
            return toHex(new StructuredDataEncoder(json).hashStructuredData(), privateKey, -1);
        } catch (Exception e) {
            return "";
        }
    }

    /** Signs the 32-byte hash; a negative chain id gives v 27/28. */
    private static String toHex(byte[] hash, PrivateKey privateKey, long chainId) {
        Sign.SignatureData signature = Sign.signMessage(hash, privateKey.secp256k1KeyPair(), false);
        long v = signature.getV()[0] & 0xFF;
        if (chainId >= 0) {
            v = v - 27 + 35 + 2 * chainId;
        }
        String vHex = Long.toHexString(v);
        return Numeric.toHexStringNoPrefix(signature.getR()) + Numeric.toHexStringNoPrefix(signature.getS())
            + (vHex.length() % 2 == 0 ? vHex : "0" + vHex);
    }
}
