// Stand-in for androidx.biometric's BiometricManager (not served here): adapts Android's own
// android.hardware.biometrics.BiometricManager, with only the members the vault calls.
package androidx.biometric;

import android.content.Context;

public final class BiometricManager {
    public static final int BIOMETRIC_SUCCESS = android.hardware.biometrics.BiometricManager.BIOMETRIC_SUCCESS;

    public interface Authenticators {
        int BIOMETRIC_STRONG = android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG;
        int DEVICE_CREDENTIAL = android.hardware.biometrics.BiometricManager.Authenticators.DEVICE_CREDENTIAL;
    }

    private final android.hardware.biometrics.BiometricManager platform;

    private BiometricManager(android.hardware.biometrics.BiometricManager platform) {
        this.platform = platform;
    }

    public static BiometricManager from(Context context) {
        return new BiometricManager(context.getSystemService(android.hardware.biometrics.BiometricManager.class));
    }

    /**
     * This calls the platform method straight through, and that method takes an authenticators
     * argument only from API 30; androidx also works below that.
     */
    public int canAuthenticate(int authenticators) {
        return platform.canAuthenticate(authenticators);
    }
}
