// Stand-in for androidx.biometric's BiometricPrompt (not served here): adapts Android's own
// android.hardware.biometrics.BiometricPrompt, with only the members the vault calls. A success
// hands back the CryptoObject that was given, an error hands on its code and message, and the
// negative button reports ERROR_NEGATIVE_BUTTON.
package androidx.biometric;

import android.hardware.biometrics.BiometricPrompt.Builder;
import android.os.CancellationSignal;
import androidx.fragment.app.FragmentActivity;
import java.util.concurrent.Executor;
import javax.crypto.Cipher;

public class BiometricPrompt {
    public static final int ERROR_HW_UNAVAILABLE = android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE;
    public static final int ERROR_CANCELED = android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_CANCELED;
    public static final int ERROR_LOCKOUT = android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT;
    public static final int ERROR_LOCKOUT_PERMANENT = android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT;
    public static final int ERROR_USER_CANCELED = android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED;
    public static final int ERROR_NO_BIOMETRICS = android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS;
    public static final int ERROR_HW_NOT_PRESENT = android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_HW_NOT_PRESENT;
    public static final int ERROR_NEGATIVE_BUTTON = android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_NEGATIVE_BUTTON;
    public static final int ERROR_NO_DEVICE_CREDENTIAL = android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_NO_DEVICE_CREDENTIAL;

    private final FragmentActivity activity;
    private final Executor executor;
    private final AuthenticationCallback callback;

    public BiometricPrompt(FragmentActivity activity, Executor executor, AuthenticationCallback callback) {
        this.activity = activity;
        this.executor = executor;
        this.callback = callback;
    }

    public void authenticate(PromptInfo info) {
        authenticate(info, null);
    }

    public void authenticate(PromptInfo info, CryptoObject crypto) {
        Builder builder = new Builder(activity)
                .setTitle(info.title)
                .setSubtitle(info.subtitle)
                .setAllowedAuthenticators(info.allowedAuthenticators);
        if (info.negativeButtonText != null) {
            builder.setNegativeButton(info.negativeButtonText, executor,
                    (dialog, which) -> callback.onAuthenticationError(ERROR_NEGATIVE_BUTTON, info.negativeButtonText));
        }
        android.hardware.biometrics.BiometricPrompt.AuthenticationCallback platformCallback =
                new android.hardware.biometrics.BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(android.hardware.biometrics.BiometricPrompt.AuthenticationResult result) {
                        // The result carries only the CryptoObject that was given, whereas
                        // androidx's result also reports the authentication type.
                        callback.onAuthenticationSucceeded(new AuthenticationResult(crypto));
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        callback.onAuthenticationError(errorCode, errString);
                    }
                };
        android.hardware.biometrics.BiometricPrompt prompt = builder.build();
        if (crypto == null) {
            // The CancellationSignal is not kept, so this stub has no cancelAuthentication as
            // androidx does.
            prompt.authenticate(new CancellationSignal(), executor, platformCallback);
        } else {
            prompt.authenticate(new android.hardware.biometrics.BiometricPrompt.CryptoObject(crypto.getCipher()),
                    new CancellationSignal(), executor, platformCallback);
        }
    }

    /**
     * There is no onAuthenticationFailed here, so the platform's rejected attempts are not passed
     * on; androidx's callback reports each rejected attempt through it.
     */
    public abstract static class AuthenticationCallback {
        public void onAuthenticationError(int errorCode, CharSequence errString) {
        }

        public void onAuthenticationSucceeded(AuthenticationResult result) {
        }
    }

    public static class AuthenticationResult {
        private final CryptoObject cryptoObject;

        AuthenticationResult(CryptoObject cryptoObject) {
            this.cryptoObject = cryptoObject;
        }

        public CryptoObject getCryptoObject() {
            return cryptoObject;
        }
    }

    public static class CryptoObject {
        private final Cipher cipher;

        public CryptoObject(Cipher cipher) {
            this.cipher = cipher;
        }

        public Cipher getCipher() {
            return cipher;
        }
    }

    public static class PromptInfo {
        final CharSequence title;
        final CharSequence subtitle;
        final CharSequence negativeButtonText;
        final int allowedAuthenticators;

        PromptInfo(Builder builder) {
            title = builder.title;
            subtitle = builder.subtitle;
            negativeButtonText = builder.negativeButtonText;
            allowedAuthenticators = builder.allowedAuthenticators;
        }

        public static class Builder {
            private CharSequence title;
            private CharSequence subtitle;
            private CharSequence negativeButtonText;
            /**
             * The default here is BIOMETRIC_STRONG, whereas androidx treats an unset value as
             * BIOMETRIC_WEAK.
             */
            private int allowedAuthenticators = BiometricManager.Authenticators.BIOMETRIC_STRONG;

            public Builder setTitle(CharSequence title) {
                this.title = title;
                return this;
            }

            public Builder setSubtitle(CharSequence subtitle) {
                this.subtitle = subtitle;
                return this;
            }

            public Builder setNegativeButtonText(CharSequence text) {
                negativeButtonText = text;
                return this;
            }

            public Builder setAllowedAuthenticators(int authenticators) {
                allowedAuthenticators = authenticators;
                return this;
            }

            /**
             * build does no checks here. androidx throws IllegalArgumentException for an empty
             * title, for a missing negative text when device credential is not allowed, and for a
             * negative text set alongside DEVICE_CREDENTIAL.
             */
            public PromptInfo build() {
                return new PromptInfo(this);
            }
        }
    }
}
