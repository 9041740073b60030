// Stand-in for React Native's bridge API (React Native itself cannot run on a JVM): only the
// members that the wallet module, its package and the example host call.
package com.facebook.react.bridge;

/**
 * This stub has only getName; React Native's interface also has initialize and invalidate.
 */
public interface NativeModule {
    String getName();
}
