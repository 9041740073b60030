// Part of a replacement for the wallet core library, written from the project's callers
// (WalletCoreBridgeModule.kt, WalletCoreCryptoHelper.kt) with only the members they call. Plain
// stand-ins: TON and Cardano addresses, non-EVM signing and Bitcoin-family planning; the rest is
// real, handed on to web3j and BouncyCastle.
package wallet.core.java;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.google.protobuf.util.JsonFormat;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import org.web3j.crypto.Credentials;
import org.web3j.crypto.ECKeyPair;
import org.web3j.crypto.RawTransaction;
import org.web3j.crypto.TransactionEncoder;
import org.web3j.utils.Numeric;
import wallet.core.jni.CoinType;
import wallet.core.jni.Curve;
import wallet.core.jni.PrivateKey;
import wallet.core.jni.proto.Aptos;
import wallet.core.jni.proto.Bitcoin;
import wallet.core.jni.proto.Cardano;
import wallet.core.jni.proto.Cosmos;
import wallet.core.jni.proto.Ethereum;
import wallet.core.jni.proto.Solana;
import wallet.core.jni.proto.Sui;
import wallet.core.jni.proto.TheOpenNetwork;
import wallet.core.jni.proto.Tron;

/**
 * Signing and planning by coin value. EVM coins get real EIP-155 legacy transactions. The other
 * families are a plain stand-in: the SigningInput with its key field(s) cleared (unknown fields
 * kept) is the payload, signed on the coin's curve (secp256k1 over SHA-256 of the payload, 65
 * bytes; ed25519 over the payload); the output holds payload ‖ signature and, in its hash/id field,
 * SHA-256 of that.
 */
public final class AnySigner {
    private AnySigner() {
    }

    public static boolean supportsJSON(int coin) {
        return family(CoinType.createFromValue(coin)) == Family.EVM;
    }

    /** Hex of the signed transaction from Ethereum.SigningInput JSON; "" on any failure. */
    public static String signJSON(String json, byte[] key, int coin) {
        if (!supportsJSON(coin)) {
            return "";
        }
        try {
            Ethereum.SigningInput.Builder input = Ethereum.SigningInput.newBuilder();
            JsonFormat.parser().merge(json, input);
            Ethereum.SigningOutput output = signEthereum(input.setPrivateKey(ByteString.copyFrom(key)).build());
            return output.getErrorMessage().isEmpty()
                ? Numeric.toHexStringNoPrefix(output.getEncoded().toByteArray()) : "";
        } catch (Exception e) {
            return "";
        }
    }

    /** The family's SigningOutput; empty bytes for an unknown coin or an unparseable input. */
    public static byte[] nativeSign(byte[] input, int coin) {
        CoinType type = CoinType.createFromValue(coin);
        try {
            return switch (family(type)) {
                case EVM -> signEthereum(Ethereum.SigningInput.parseFrom(input)).toByteArray();
                case BITCOIN -> {
                    Bitcoin.SigningInput in = Bitcoin.SigningInput.parseFrom(input);
                    StandIn s = standIn(type, first(in.getPrivateKeyList()), in.toBuilder().clearPrivateKey().build());
                    Bitcoin.SigningOutput.Builder out = Bitcoin.SigningOutput.newBuilder();
                    yield (s.failed() ? out.setErrorMessage(s.error())
                        : out.setEncoded(s.signed()).setTransactionId(Numeric.toHexStringNoPrefix(s.hash())))
                        .build().toByteArray();
                }
                case SOLANA -> {
                    // Wallet Core's Solana encoded field defaults to Base58, whereas this stub
                    // always gives Base64.
                    Solana.SigningInput in = Solana.SigningInput.parseFrom(input);
                    StandIn s = standIn(type, in.getPrivateKey(), in.toBuilder().clearPrivateKey().build());
                    Solana.SigningOutput.Builder out = Solana.SigningOutput.newBuilder();
                    yield (s.failed() ? out.setErrorMessage(s.error())
                        : out.setEncoded(s.base64())).build().toByteArray();
                }
                case TRON -> {
                    Tron.SigningInput in = Tron.SigningInput.parseFrom(input);
                    StandIn s = standIn(type, in.getPrivateKey(), in.toBuilder().clearPrivateKey().build());
                    Tron.SigningOutput.Builder out = Tron.SigningOutput.newBuilder();
                    yield (s.failed() ? out.setErrorMessage(s.error())
                        : out.setJson(s.json()).setId(ByteString.copyFrom(s.hash()))).build().toByteArray();
                }
                case COSMOS -> {
                    Cosmos.SigningInput in = Cosmos.SigningInput.parseFrom(input);
                    StandIn s = standIn(type, in.getPrivateKey(), in.toBuilder().clearPrivateKey().build());
                    Cosmos.SigningOutput.Builder out = Cosmos.SigningOutput.newBuilder();
                    // Wallet Core puts a JSON body holding base64 tx_bytes in serialized, whereas
                    // this stub puts bare Base64 there.
                    yield (s.failed() ? out.setErrorMessage(s.error())
                        : out.setSerialized(s.base64())).build().toByteArray();
                }
                case TON -> {
                    TheOpenNetwork.SigningInput in = TheOpenNetwork.SigningInput.parseFrom(input);
                    StandIn s = standIn(type, in.getPrivateKey(), in.toBuilder().clearPrivateKey().build());
                    TheOpenNetwork.SigningOutput.Builder out = TheOpenNetwork.SigningOutput.newBuilder();
                    yield (s.failed() ? out.setErrorMessage(s.error())
                        : out.setEncoded(s.base64()).setHash(ByteString.copyFrom(s.hash()))).build().toByteArray();
                }
                case SUI -> {
                    Sui.SigningInput in = Sui.SigningInput.parseFrom(input);
                    StandIn s = standIn(type, in.getPrivateKey(), in.toBuilder().clearPrivateKey().build());
                    Sui.SigningOutput.Builder out = Sui.SigningOutput.newBuilder();
                    // Wallet Core's Sui output keeps unsigned_tx and the signature apart, whereas
                    // this stub puts payload and signature together, in Base64, into unsigned_tx.
                    yield (s.failed() ? out.setErrorMessage(s.error())
                        : out.setUnsignedTx(s.base64())).build().toByteArray();
                }
                case APTOS -> {
                    Aptos.SigningInput in = Aptos.SigningInput.parseFrom(input);
                    StandIn s = standIn(type, in.getPrivateKey(), in.toBuilder().clearPrivateKey().build());
                    Aptos.SigningOutput.Builder out = Aptos.SigningOutput.newBuilder();
                    yield (s.failed() ? out.setErrorMessage(s.error())
                        : out.setEncoded(s.signed())).build().toByteArray();
                }
                case CARDANO -> {
                    Cardano.SigningInput in = Cardano.SigningInput.parseFrom(input);
                    // Only the first key signs here, and all of the keys are cleared from the
                    // payload; Wallet Core signs with each key that the inputs need.
                    StandIn s = standIn(type, first(in.getPrivateKeyList()), in.toBuilder().clearPrivateKey().build());
                    Cardano.SigningOutput.Builder out = Cardano.SigningOutput.newBuilder();
                    yield (s.failed() ? out.setErrorMessage(s.error())
                        : out.setEncoded(s.signed()).setTxId(ByteString.copyFrom(s.hash()))).build().toByteArray();
                }
                case NONE -> new byte[0];
            };
        } catch (InvalidProtocolBufferException e) {
            return new byte[0];
        }
    }

    /**
     * Plain stand-in for Bitcoin-family planning; other coins and unparseable inputs give empty bytes.
     * UTXOs with a positive amount are taken largest first until they cover amount + fee, where
     * fee = byte_fee * (10 + 68 * inputs + 31 * 2 outputs). A plan always carries available_amount
     * (the sum of those UTXOs). A zero or negative amount, a negative byte_fee, no UTXOs, or UTXOs
     * that can't cover it give a plan with only available_amount and a non-empty error.
     */
    public static byte[] nativePlan(byte[] input, int coin) {
        CoinType type = CoinType.createFromValue(coin);
        if (family(type) != Family.BITCOIN) {
            return new byte[0];
        }
        Bitcoin.SigningInput in;
        try {
            in = Bitcoin.SigningInput.parseFrom(input);
        } catch (InvalidProtocolBufferException e) {
            return new byte[0];
        }
        List<Bitcoin.UnspentTransaction> utxos = new ArrayList<>();
        long available = 0;
        for (Bitcoin.UnspentTransaction utxo : in.getUtxoList()) {
            if (utxo.getAmount() > 0) {
                utxos.add(utxo);
                available += utxo.getAmount();
            }
        }
        utxos.sort(Comparator.comparingLong(Bitcoin.UnspentTransaction::getAmount).reversed());
        Bitcoin.TransactionPlan.Builder plan = Bitcoin.TransactionPlan.newBuilder()
            .setAvailableAmount(available);
        if (in.getAmount() <= 0 || in.getByteFee() < 0) {
            return plan.setError("invalid amount or byte fee").build().toByteArray();
        }
        long selected = 0;
        for (int count = 1; count <= utxos.size(); count++) {
            selected += utxos.get(count - 1).getAmount();
            // Wallet Core estimates the size from each script type and handles dust. Here the byte
            // counts are fixed, so with byte_fee 10 and two inputs the fee is 10 * (10 + 136 + 62)
            // = 2080.
            long fee = in.getByteFee() * (10 + 68L * count + 31 * 2);
            if (selected >= in.getAmount() + fee) {
                return plan.setAmount(in.getAmount()).setFee(fee).setChange(selected - in.getAmount() - fee)
                    .addAllUtxos(utxos.subList(0, count)).build().toByteArray();
            }
        }
        return plan.setError("insufficient funds").build().toByteArray();
    }

    private enum Family {
        NONE, EVM, BITCOIN, SOLANA, TRON, COSMOS, TON, SUI, APTOS, CARDANO
    }

    private static Family family(CoinType coin) {
        if (coin == null) {
            return Family.NONE;
        }
        return switch (coin) {
            case ETHEREUM, SMARTCHAIN, POLYGON, ARBITRUM, OPTIMISM, BASE, AVALANCHECCHAIN -> Family.EVM;
            case BITCOIN, LITECOIN, DOGECOIN, DASH, ZCASH, BITCOINCASH -> Family.BITCOIN;
            case COSMOS, OSMOSIS, THORCHAIN, TIA, DYDX -> Family.COSMOS;
            case SOLANA -> Family.SOLANA;
            case TRON -> Family.TRON;
            case TON -> Family.TON;
            case SUI -> Family.SUI;
            case APTOS -> Family.APTOS;
            case CARDANO -> Family.CARDANO;
        };
    }

    /**
     * A legacy transaction signed with EIP-155 for the input's chain id (chain id 0 signs without
     * replay protection, v 27/28). Numbers are unsigned big-endian bytes, empty meaning 0.
     */
    private static Ethereum.SigningOutput signEthereum(Ethereum.SigningInput input) {
        // This always builds a plain value transfer to to_address, whereas Wallet Core also signs
        // EIP-1559, token and contract-call transactions.
        Ethereum.SigningOutput.Builder output = Ethereum.SigningOutput.newBuilder();
        byte[] key = input.getPrivateKey().toByteArray();
        if (!PrivateKey.isValid(key, Curve.SECP256K1)) {
            return output.setErrorMessage("missing or invalid private key").build();
        }
        if (!CoinType.ETHEREUM.validate(input.getToAddress())) {
            return output.setErrorMessage("invalid to_address").build();
        }
        try {
            RawTransaction transaction = RawTransaction.createEtherTransaction(number(input.getNonce()),
                number(input.getGasPrice()), number(input.getGasLimit()), input.getToAddress(),
                number(input.getAmount()));
            long chainId = number(input.getChainId()).longValueExact();
            Credentials credentials = Credentials.create(ECKeyPair.create(key));
            byte[] signed = chainId == 0 ? TransactionEncoder.signMessage(transaction, credentials)
                : TransactionEncoder.signMessage(transaction, chainId, credentials);
            return output.setEncoded(ByteString.copyFrom(signed)).build();
        } catch (RuntimeException e) {
            return output.setErrorMessage("signing failed: " + e.getMessage()).build();
        }
    }

    private static ByteString first(List<ByteString> keys) {
        return keys.isEmpty() ? ByteString.EMPTY : keys.get(0);
    }

    private static BigInteger number(ByteString bytes) {
        return new BigInteger(1, bytes.toByteArray());
    }

    /** The stand-in signature; error is set instead when the key is missing or invalid. */
    private record StandIn(String error, byte[] payload, byte[] signature) {
        boolean failed() {
            return error != null;
        }

        ByteString signed() {
            return ByteString.copyFrom(payload).concat(ByteString.copyFrom(signature));
        }

        String base64() {
            return Base64.getEncoder().encodeToString(signed().toByteArray());
        }

        String json() {
            return "{\"payload\":\"" + Numeric.toHexStringNoPrefix(payload) + "\",\"signature\":\""
                + Numeric.toHexStringNoPrefix(signature) + "\"}";
        }

        byte[] hash() {
            return sha256(signed().toByteArray());
        }
    }

    private static StandIn standIn(CoinType coin, ByteString key, MessageLite clearedInput) {
        byte[] keyBytes = key.toByteArray();
        if (!PrivateKey.isValid(keyBytes, coin.curve())) {
            return new StandIn(keyBytes.length == 0 ? "missing private key" : "invalid private key", null, null);
        }
        byte[] payload = clearedInput.toByteArray();
        byte[] message = coin.curve() == Curve.SECP256K1 ? sha256(payload) : payload;
        return new StandIn(null, payload, new PrivateKey(keyBytes).sign(message, coin.curve()));
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
