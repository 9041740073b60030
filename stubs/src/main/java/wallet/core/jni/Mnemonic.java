// Part of a replacement for the wallet core library, written from the project's callers
// (WalletCoreBridgeModule.kt, WalletCoreCryptoHelper.kt) with only the members they call. Plain
// stand-ins: TON and Cardano addresses, non-EVM signing and Bitcoin-family planning; the rest is
// real, handed on to web3j and BouncyCastle.
package wallet.core.jni;

import java.util.List;
import java.util.stream.Collectors;
import org.web3j.crypto.MnemonicUtils;

/** BIP-39 with the English word list. */
public final class Mnemonic {
    private static final List<String> WORDS = MnemonicUtils.getWords();

    private Mnemonic() {
    }

    /** 12, 15, 18, 21 or 24 list words joined by single spaces, with a matching checksum. */
    public static boolean isValid(String mnemonic) {
        if (mnemonic == null) {
            return false;
        }
        String[] words = mnemonic.split(" ", -1);
        for (String word : words) {
            if (!isValidWord(word)) {
                return false;
            }
        }
        try {
            return words.length % 3 == 0 && words.length >= 12 && words.length <= 24
                && MnemonicUtils.validateMnemonic(mnemonic);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Exact, case-sensitive match with a list word. */
    public static boolean isValidWord(String word) {
        return word != null && WORDS.contains(word);
    }

    /** The list words that start with the prefix, space-separated; "" for none and for an empty prefix. */
    public static String suggest(String prefix) {
        if (prefix == null || prefix.isEmpty()) {
            return "";
        }
        return WORDS.stream().filter(word -> word.startsWith(prefix)).collect(Collectors.joining(" "));
    }
}
