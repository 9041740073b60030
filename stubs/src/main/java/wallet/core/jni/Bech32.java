// Part of a replacement for the wallet core library, written from the project's callers
// (WalletCoreBridgeModule.kt, WalletCoreCryptoHelper.kt) with only the members they call. Plain
// stand-ins: TON and Cardano addresses, non-EVM signing and Bitcoin-family planning; the rest is
// real, handed on to web3j and BouncyCastle.
package wallet.core.jni;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Locale;

/** Bech32 (the original checksum constant 1) with 8-to-5 bit conversion, for addresses only. */
final class Bech32 {
    private static final String CHARSET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l";
    private static final int[] GENERATOR = {0x3b6a57b2, 0x26508e6d, 0x1ea119fa, 0x3d4233dd, 0x2a1462b3};

    /** A decoded string: its human-readable part and its 5-bit data without the checksum. */
    record Decoded(String hrp, byte[] data) {
    }

    private Bech32() {
    }

    static String encode(String hrp, byte[] data) {
        byte[] values = Arrays.copyOf(data, data.length + 6);
        int polymod = polymod(expandHrp(hrp), values) ^ 1;
        StringBuilder out = new StringBuilder(hrp).append('1');
        for (int i = 0; i < values.length; i++) {
            int value = i < data.length ? data[i] : (polymod >>> (5 * (5 - (i - data.length)))) & 31;
            out.append(CHARSET.charAt(value));
        }
        return out.toString();
    }

    /** Null for mixed case, a bad character, a missing separator or a wrong checksum. */
    static Decoded decode(String text) {
        if (text == null) {
            return null;
        }
        String lower = text.toLowerCase(Locale.ROOT);
        if (!text.equals(lower) && !text.equals(text.toUpperCase(Locale.ROOT))) {
            return null;
        }
        int separator = lower.lastIndexOf('1');
        if (separator < 1 || separator + 7 > lower.length()) {
            return null;
        }
        byte[] values = new byte[lower.length() - separator - 1];
        for (int i = 0; i < values.length; i++) {
            int value = CHARSET.indexOf(lower.charAt(separator + 1 + i));
            if (value < 0) {
                return null;
            }
            values[i] = (byte) value;
        }
        String hrp = lower.substring(0, separator);
        if (polymod(expandHrp(hrp), values) != 1) {
            return null;
        }
        return new Decoded(hrp, Arrays.copyOf(values, values.length - 6));
    }

    /** Regroups bits; null when, without padding, leftover bits are too many or not zero. */
    static byte[] convertBits(byte[] data, int fromBits, int toBits, boolean pad) {
        int accumulator = 0;
        int bits = 0;
        int maxValue = (1 << toBits) - 1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte b : data) {
            accumulator = (accumulator << fromBits) | (b & 0xFF);
            bits += fromBits;
            while (bits >= toBits) {
                bits -= toBits;
                out.write((accumulator >>> bits) & maxValue);
            }
        }
        if (pad && bits > 0) {
            out.write((accumulator << (toBits - bits)) & maxValue);
        } else if (!pad && (bits >= fromBits || ((accumulator << (toBits - bits)) & maxValue) != 0)) {
            return null;
        }
        return out.toByteArray();
    }

    private static byte[] expandHrp(String hrp) {
        byte[] out = new byte[hrp.length() * 2 + 1];
        for (int i = 0; i < hrp.length(); i++) {
            out[i] = (byte) (hrp.charAt(i) >>> 5);
            out[i + hrp.length() + 1] = (byte) (hrp.charAt(i) & 31);
        }
        return out;
    }

    private static int polymod(byte[] hrp, byte[] values) {
        int checksum = 1;
        for (byte[] part : new byte[][] {hrp, values}) {
            for (byte value : part) {
                int top = checksum >>> 25;
                checksum = ((checksum & 0x1ffffff) << 5) ^ value;
                for (int i = 0; i < 5; i++) {
                    if (((top >>> i) & 1) != 0) {
                        checksum ^= GENERATOR[i];
                    }
                }
            }
        }
        return checksum;
    }
}
