// Part of a replacement for the wallet core library, written from the project's callers
// (WalletCoreBridgeModule.kt, WalletCoreCryptoHelper.kt) with only the members they call. Plain
// stand-ins: TON and Cardano addresses, non-EVM signing and Bitcoin-family planning; the rest is
// real, handed on to web3j and BouncyCastle.
package wallet.core.jni;

import java.util.Arrays;
import java.util.Locale;
import org.web3j.crypto.Keys;
import org.web3j.utils.Numeric;

/** The coins the project names, each with its BIP-44 value, default path, curve and address scheme. */
public enum CoinType {
    ETHEREUM(60, "m/44'/60'/0'/0/0", Scheme.EVM),
    SMARTCHAIN(20000714, "m/44'/60'/0'/0/0", Scheme.EVM),
    POLYGON(966, "m/44'/60'/0'/0/0", Scheme.EVM),
    ARBITRUM(10042221, "m/44'/60'/0'/0/0", Scheme.EVM),
    OPTIMISM(10000070, "m/44'/60'/0'/0/0", Scheme.EVM),
    BASE(8453, "m/44'/60'/0'/0/0", Scheme.EVM),
    AVALANCHECCHAIN(10009000, "m/44'/60'/0'/0/0", Scheme.EVM),
    BITCOIN(0, "m/84'/0'/0'/0/0", Scheme.SEGWIT, "bc"),
    LITECOIN(2, "m/84'/2'/0'/0/0", Scheme.SEGWIT, "ltc"),
    DOGECOIN(3, "m/44'/3'/0'/0/0", Scheme.BASE58, 0x1E),
    DASH(5, "m/44'/5'/0'/0/0", Scheme.BASE58, 0x4C),
    ZCASH(133, "m/44'/133'/0'/0/0", Scheme.BASE58, 0x1CB8),
    /**
     * Bitcoin Cash comes out here as a legacy Base58Check address with version 0, and validate
     * accepts only that form. Wallet Core instead derives and expects CashAddr addresses with the
     * bitcoincash prefix.
     */
    BITCOINCASH(145, "m/44'/145'/0'/0/0", Scheme.BASE58, 0x00),
    TRON(195, "m/44'/195'/0'/0/0", Scheme.TRON),
    COSMOS(118, "m/44'/118'/0'/0/0", Scheme.BECH32, "cosmos"),
    OSMOSIS(10000118, "m/44'/118'/0'/0/0", Scheme.BECH32, "osmo"),
    THORCHAIN(931, "m/44'/931'/0'/0/0", Scheme.BECH32, "thor"),
    TIA(50000118, "m/44'/118'/0'/0/0", Scheme.BECH32, "celestia"),
    DYDX(22000118, "m/44'/118'/0'/0/0", Scheme.BECH32, "dydx"),
    SOLANA(501, "m/44'/501'/0'/0'", Scheme.SOLANA),
    SUI(784, "m/44'/784'/0'/0'/0'", Scheme.SUI),
    APTOS(637, "m/44'/637'/0'/0'/0'", Scheme.APTOS),
    TON(607, "m/44'/607'/0'", Scheme.TON),
    CARDANO(1815, "m/1852'/1815'/0'/0/0", Scheme.CARDANO, "addr");

    /** How an address is made from a key; TON and CARDANO are plain stand-ins. */
    private enum Scheme {
        EVM, SEGWIT, BASE58, TRON, BECH32, SOLANA, SUI, APTOS, TON, CARDANO
    }

    private final int value;
    private final String derivationPath;
    private final Scheme scheme;
    private final String hrp;
    private final int version;

    CoinType(int value, String derivationPath, Scheme scheme) {
        this(value, derivationPath, scheme, null, 0);
    }

    CoinType(int value, String derivationPath, Scheme scheme, String hrp) {
        this(value, derivationPath, scheme, hrp, 0);
    }

    CoinType(int value, String derivationPath, Scheme scheme, int version) {
        this(value, derivationPath, scheme, null, version);
    }

    CoinType(int value, String derivationPath, Scheme scheme, String hrp, int version) {
        this.value = value;
        this.derivationPath = derivationPath;
        this.scheme = scheme;
        this.hrp = hrp;
        this.version = version;
    }

    /** Null when no coin has this value. */
    public static CoinType createFromValue(int value) {
        for (CoinType coin : values()) {
            if (coin.value == value) {
                return coin;
            }
        }
        return null;
    }

    public int value() {
        return value;
    }

    public String derivationPath() {
        return derivationPath;
    }

    public Curve curve() {
        return switch (scheme) {
            // Cardano is on plain ED25519 in this stub, and its key type below is plain ED25519
            // too. Wallet Core uses its own extended Cardano curve and Cardano public-key type for
            // it.
            case SOLANA, SUI, APTOS, TON, CARDANO -> Curve.ED25519;
            default -> Curve.SECP256K1;
        };
    }

    public PublicKeyType publicKeyType() {
        return switch (scheme) {
            case EVM, TRON -> PublicKeyType.SECP256K1EXTENDED;
            case SEGWIT, BASE58, BECH32 -> PublicKeyType.SECP256K1;
            default -> PublicKeyType.ED25519;
        };
    }

    public Purpose purpose() {
        int first = HDWallet.parsePath(derivationPath)[0] & 0x7FFFFFFF;
        for (Purpose purpose : Purpose.values()) {
            if (purpose.value() == first) {
                return purpose;
            }
        }
        throw new IllegalStateException("No purpose " + first);
    }

    public HDVersion xpubVersion() {
        return switch (scheme) {
            case SEGWIT -> HDVersion.ZPUB;
            case BASE58 -> HDVersion.XPUB;
            default -> HDVersion.NONE;
        };
    }

    /** Throws when the key does not fit the coin's curve. */
    public String deriveAddress(PrivateKey privateKey) {
        byte[] key = privateKey.getPublicKeyByType(publicKeyType()).data();
        return switch (scheme) {
            case EVM -> Keys.toChecksumAddress(Numeric.toHexString(evmHash(key)));
            case SEGWIT -> Bech32.encode(hrp,
                concat(new byte[] {0}, Bech32.convertBits(Hash.sha256RIPEMD(key), 8, 5, true)));
            case BECH32 -> Bech32.encode(hrp, Bech32.convertBits(Hash.sha256RIPEMD(key), 8, 5, true));
            case BASE58 -> Base58.encode(concat(versionBytes(), Hash.sha256RIPEMD(key)));
            case TRON -> Base58.encode(concat(new byte[] {0x41}, evmHash(key)));
            case SOLANA -> Base58.encodeNoCheck(key);
            case SUI -> Numeric.toHexString(Hash.blake2b(concat(new byte[] {0}, key), 256));
            case APTOS -> Numeric.toHexString(Hash.sha3256(concat(key, new byte[] {0})));
            // TON here is a raw 0: form over the SHA-256 of the key. Wallet Core derives the
            // address from the wallet contract's state and gives the user-friendly base64 form.
            case TON -> "0:" + Numeric.toHexStringNoPrefix(Hash.sha256(key));
            // Cardano yields an enterprise address (header 0x61) from the hash of the payment key
            // alone. Wallet Core gives a base address that also carries a staking key.
            case CARDANO -> Bech32.encode(hrp,
                Bech32.convertBits(concat(new byte[] {0x61}, Hash.blake2b(key, 224)), 8, 5, true));
        };
    }

    /** Whether the text is a well-formed address of this coin's scheme, checksum included. */
    public boolean validate(String address) {
        if (address == null) {
            return false;
        }
        return switch (scheme) {
            case EVM -> validateEvm(address);
            // Only version-0 witness programs pass in this stub, so legacy Base58 and taproot
            // Bitcoin or Litecoin addresses fail here, while Wallet Core accepts them.
            case SEGWIT -> {
                Bech32.Decoded decoded = decodeBech32(address);
                byte[] program = decoded == null || decoded.data().length == 0 || decoded.data()[0] != 0 ? null
                    : Bech32.convertBits(Arrays.copyOfRange(decoded.data(), 1, decoded.data().length), 5, 8, false);
                yield program != null && (program.length == 20 || program.length == 32);
            }
            case BECH32 -> hasLength(bech32Bytes(address), 20);
            case CARDANO -> {
                byte[] data = bech32Bytes(address);
                yield hasLength(data, 29) && data[0] == 0x61;
            }
            case BASE58 -> {
                byte[] data = Base58.decode(address);
                byte[] prefix = versionBytes();
                yield hasLength(data, prefix.length + 20) && Arrays.equals(prefix, Arrays.copyOf(data, prefix.length));
            }
            case TRON -> {
                byte[] data = Base58.decode(address);
                yield hasLength(data, 21) && data[0] == 0x41;
            }
            case SOLANA -> hasLength(Base58.decodeNoCheck(address), 32);
            case SUI, APTOS -> address.matches("0x[0-9a-fA-F]{64}");
            case TON -> address.matches("0:[0-9a-fA-F]{64}");
        };
    }

    /** keccak256 of the uncompressed key without its 0x04 prefix, last 20 bytes. */
    private static byte[] evmHash(byte[] uncompressedKey) {
        return Keys.getAddress(Arrays.copyOfRange(uncompressedKey, 1, uncompressedKey.length));
    }

    /** All-lowercase and all-uppercase hex pass; mixed case must be the EIP-55 checksum. */
    private static boolean validateEvm(String address) {
        if (!address.matches("0x[0-9a-fA-F]{40}")) {
            return false;
        }
        String hex = address.substring(2);
        if (hex.equals(hex.toLowerCase(Locale.ROOT)) || hex.equals(hex.toUpperCase(Locale.ROOT))) {
            return true;
        }
        return Keys.toChecksumAddress(address).equals(address);
    }

    private Bech32.Decoded decodeBech32(String address) {
        Bech32.Decoded decoded = Bech32.decode(address);
        return decoded != null && decoded.hrp().equals(hrp) ? decoded : null;
    }

    private byte[] bech32Bytes(String address) {
        Bech32.Decoded decoded = decodeBech32(address);
        return decoded == null ? null : Bech32.convertBits(decoded.data(), 5, 8, false);
    }

    private byte[] versionBytes() {
        return version > 0xFF ? new byte[] {(byte) (version >>> 8), (byte) version} : new byte[] {(byte) version};
    }

    private static boolean hasLength(byte[] data, int length) {
        return data != null && data.length == length;
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] out = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, out, first.length, second.length);
        return out;
    }
}
