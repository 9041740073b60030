/*
 * Declares the contract that a concrete native module must fulfill to expose wallet-core
 * operations to React Native JavaScript under the name "WalletCoreBridge". Each operation is an
 * abstract method with a @ReactMethod annotation, so a subclass supplies the logic while React
 * Native handles the bridging. Three calling styles are mixed. Blocking synchronous methods return
 * a value straight to JavaScript. Promise-taking methods report their result later by resolving or
 * rejecting. Void methods without a Promise give JavaScript no result or error at all.
 */
package com.privelor.wallet.nativebridge;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class NativeWalletCoreBridgeSpec extends ReactContextBaseJavaModule implements TurboModule {
    /**
     * JavaScript looks the module up by this exact string, so renaming it breaks every caller on
     * the JavaScript side.
     */
    public static final String NAME = "WalletCoreBridge";

    public NativeWalletCoreBridgeSpec(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
   	@Nonnull
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public abstract void getNativePaymentCapabilities(Promise promise);

    /**
     * A blocking synchronous method runs on the JavaScript thread and stalls it until it returns,
     * so implementations must stay quick.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public abstract String readFromClipboard();

    @ReactMethod(isBlockingSynchronousMethod = true)
    public abstract WritableArray suggestMnemonicWords(String input);

    @ReactMethod(isBlockingSynchronousMethod = true)
    public abstract boolean isValidMnemonicWord(String input);

    @ReactMethod(isBlockingSynchronousMethod = true)
    public abstract boolean isValidMnemonic(String input);

    /**
     * Coin type ids arrive as double because JavaScript numbers cross the bridge as doubles, so
     * implementations convert them to an integer coin type themselves.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public abstract WritableMap getCoinInfo(double coinTypeId);

    /**
     * Promise-based methods return immediately; the implementation must eventually resolve or
     * reject the promise, otherwise the awaiting JavaScript call never settles.
     */
    @ReactMethod
    public abstract void listWallets(Promise promise);

    @ReactMethod
    public abstract void createWallet(ReadableMap requestMap, Promise promise);

    @ReactMethod
    public abstract void importWallet(ReadableMap requestMap, Promise promise);

    @ReactMethod
    public abstract void deriveAccounts(String walletId, ReadableArray coinTypeIds, Promise promise);

    @ReactMethod
    public abstract void renameWallet(String walletId, String name, Promise promise);

    @ReactMethod
    public abstract void deleteWallet(String walletId, Promise promise);

    @ReactMethod
    public abstract void markWalletBackedUp(String walletId, Promise promise);

    /**
     * No Promise is taken here, so JavaScript cannot learn whether the change succeeded.
     */
    @ReactMethod
    public abstract void setScreenCaptureBlocked(boolean blocked);

    @ReactMethod
    public abstract void copyToClipboard(String value);

    @ReactMethod
    public abstract void authenticateUser(String promptMessage, Promise promise);

    @ReactMethod
    public abstract void signRegistrationChallenge(String walletId, String nonce, Promise promise);

    @ReactMethod(isBlockingSynchronousMethod = true)
    public abstract boolean validateAddress(double coinTypeId, String address);

    @ReactMethod
    public abstract void exportMnemonic(String walletId, String authPrompt, Promise promise);

    @ReactMethod
    public abstract void exportPrivateKey(String walletId, double coinTypeId, String format, String authPrompt, Promise promise);

    @ReactMethod
    public abstract void signTransactionProtobuf(ReadableMap requestMap, Promise promise);

    @ReactMethod
    public abstract void signTransactionJson(ReadableMap requestMap, Promise promise);

    /**
     * The signing input is passed as a Base64 string because raw bytes cannot cross the bridge
     * directly.
     */
    @ReactMethod
    public abstract void planTransactionProtobuf(double coinTypeId, String signingInputBase64, Promise promise);

    @ReactMethod
    public abstract void signEthereumMessage(ReadableMap requestMap, Promise promise);

    /**
     * curveOverride is a boxed Double so JavaScript may pass null.
     */
    @ReactMethod
    public abstract void signDigest(String walletId, double coinTypeId, String digestBase64, @Nullable Double curveOverride, Promise promise);
}
