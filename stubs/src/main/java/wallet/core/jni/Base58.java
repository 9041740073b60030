// Part of a replacement for the wallet core library, written from the project's callers
// (WalletCoreBridgeModule.kt, WalletCoreCryptoHelper.kt) with only the members they call. Plain
// stand-ins: TON and Cardano addresses, non-EVM signing and Bitcoin-family planning; the rest is
// real, handed on to web3j and BouncyCastle.
package wallet.core.jni;

import java.math.BigInteger;
import java.util.Arrays;

/** Base58 of the Bitcoin alphabet; the public members add and check a 4-byte double-SHA-256 checksum. */
public final class Base58 {
    private static final String ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
    private static final BigInteger BASE = BigInteger.valueOf(58);

    private Base58() {
    }

    public static String encode(byte[] data) {
        byte[] withChecksum = Arrays.copyOf(data, data.length + 4);
        System.arraycopy(checksum(data), 0, withChecksum, data.length, 4);
        return encodeNoCheck(withChecksum);
    }

    /** Null when the text is not Base58 or the checksum does not match. */
    public static byte[] decode(String text) {
        byte[] raw = decodeNoCheck(text);
        if (raw == null || raw.length < 4) {
            return null;
        }
        byte[] data = Arrays.copyOf(raw, raw.length - 4);
        return Arrays.equals(checksum(data), Arrays.copyOfRange(raw, data.length, raw.length)) ? data : null;
    }

    /**
     * Package-private in this stub, unlike Wallet Core, where encodeNoCheck and decodeNoCheck are
     * public.
     */
    static String encodeNoCheck(byte[] data) {
        StringBuilder out = new StringBuilder();
        BigInteger number = new BigInteger(1, data);
        while (number.signum() > 0) {
            BigInteger[] divided = number.divideAndRemainder(BASE);
            out.append(ALPHABET.charAt(divided[1].intValue()));
            number = divided[0];
        }
        for (int i = 0; i < data.length && data[i] == 0; i++) {
            out.append('1');
        }
        return out.reverse().toString();
    }

    /** Null when the text is empty or holds a character outside the alphabet. */
    static byte[] decodeNoCheck(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        BigInteger number = BigInteger.ZERO;
        int zeros = 0;
        for (int i = 0; i < text.length(); i++) {
            int digit = ALPHABET.indexOf(text.charAt(i));
            if (digit < 0) {
                return null;
            }
            if (number.signum() == 0 && digit == 0) {
                zeros++;
            }
            number = number.multiply(BASE).add(BigInteger.valueOf(digit));
        }
        byte[] magnitude = number.signum() == 0 ? new byte[0] : number.toByteArray();
        int skip = magnitude.length > 0 && magnitude[0] == 0 ? 1 : 0;
        byte[] out = new byte[zeros + magnitude.length - skip];
        System.arraycopy(magnitude, skip, out, zeros, magnitude.length - skip);
        return out;
    }

    private static byte[] checksum(byte[] data) {
        return Arrays.copyOf(Hash.sha256(Hash.sha256(data)), 4);
    }
}
