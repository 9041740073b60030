// Part of a replacement for the wallet core library, written from the project's callers
// (WalletCoreBridgeModule.kt, WalletCoreCryptoHelper.kt) with only the members they call. Plain
// stand-ins: TON and Cardano addresses, non-EVM signing and Bitcoin-family planning; the rest is
// real, handed on to web3j and BouncyCastle.
package wallet.core.jni;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.web3j.crypto.Bip32ECKeyPair;
import org.web3j.crypto.MnemonicUtils;
import org.web3j.utils.Numeric;

/**
 * A BIP-39 wallet. secp256k1 keys follow BIP-32; ed25519 keys follow SLIP-10, where every level is
 * hardened whether or not the path marks it so.
 */
public final class HDWallet {
    private static final int HARDENED = 0x80000000;

    private final String mnemonic;
    private final byte[] seed;
    private final Bip32ECKeyPair master;

    /** Throws unless the entropy has 16, 20, 24, 28 or 32 bytes. */
    public HDWallet(byte[] entropy, String passphrase) {
        this(MnemonicUtils.generateMnemonic(entropy), passphrase);
    }

    /** Throws when the mnemonic is not valid. */
    public HDWallet(String mnemonic, String passphrase) {
        if (!Mnemonic.isValid(mnemonic)) {
            throw new IllegalArgumentException("Invalid mnemonic.");
        }
        this.mnemonic = mnemonic;
        this.seed = MnemonicUtils.generateSeed(mnemonic, passphrase == null ? "" : passphrase);
        this.master = Bip32ECKeyPair.generateKeyPair(seed);
    }

    public String mnemonic() {
        return mnemonic;
    }

    /** A copy of the 64-byte seed. */
    public byte[] seed() {
        return seed.clone();
    }

    /** The key at a path such as m/44'/60'/0'/0/0, on the coin's curve; throws for a malformed path. */
    public PrivateKey getKey(CoinType coin, String path) {
        int[] indexes = parsePath(path);
        // Cardano also takes this SLIP-10 branch over the BIP-39 seed. Wallet Core derives Cardano
        // keys from the mnemonic's entropy on its extended Cardano curve, so the keys and
        // addresses differ.
        if (coin.curve() == Curve.ED25519) {
            return new PrivateKey(slip10Ed25519(indexes));
        }
        return new PrivateKey(Numeric.toBytesPadded(Bip32ECKeyPair.deriveKeyPair(master, indexes).getPrivateKey(), 32));
    }

    public PrivateKey getKeyForCoin(CoinType coin) {
        return getKey(coin, coin.derivationPath());
    }

    public String getAddressForCoin(CoinType coin) {
        return coin.deriveAddress(getKeyForCoin(coin));
    }

    /**
     * The Base58Check BIP-32 serialization of the account m/purpose'/coin'/0', where coin is the
     * second level of the coin's path. "" for HDVersion.NONE and for ed25519 coins.
     */
    public String getExtendedPublicKey(Purpose purpose, CoinType coin, HDVersion version) {
        if (version == HDVersion.NONE || coin.curve() != Curve.SECP256K1) {
            return "";
        }
        int coinIndex = parsePath(coin.derivationPath())[1];
        int[] accountPath = {purpose.value() | HARDENED, coinIndex, HARDENED};
        Bip32ECKeyPair account = Bip32ECKeyPair.deriveKeyPair(master, accountPath);
        ByteBuffer serialized = ByteBuffer.allocate(78)
            .putInt(version.value())
            .put((byte) account.getDepth())
            .putInt(account.getParentFingerprint())
            .putInt(account.getChildNumber())
            .put(account.getChainCode())
            .put(account.getPublicKeyPoint().getEncoded(true));
        return Base58.encode(serialized.array());
    }

    static int[] parsePath(String path) {
        String[] levels = path == null ? new String[0] : path.trim().split("/");
        if (levels.length < 2 || !levels[0].equals("m")) {
            throw new IllegalArgumentException("Invalid derivation path: " + path);
        }
        int[] indexes = new int[levels.length - 1];
        for (int i = 1; i < levels.length; i++) {
            boolean hardened = levels[i].endsWith("'");
            String number = hardened ? levels[i].substring(0, levels[i].length() - 1) : levels[i];
            if (!number.matches("\\d{1,10}") || Long.parseLong(number) > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("Invalid derivation path: " + path);
            }
            indexes[i - 1] = Integer.parseInt(number) | (hardened ? HARDENED : 0);
        }
        return indexes;
    }

    private byte[] slip10Ed25519(int[] indexes) {
        byte[] node = org.web3j.crypto.Hash.hmacSha512("ed25519 seed".getBytes(StandardCharsets.US_ASCII), seed);
        for (int index : indexes) {
            ByteBuffer data = ByteBuffer.allocate(37).put((byte) 0).put(node, 0, 32).putInt(index | HARDENED);
            node = org.web3j.crypto.Hash.hmacSha512(Arrays.copyOfRange(node, 32, 64), data.array());
        }
        return Arrays.copyOf(node, 32);
    }
}
