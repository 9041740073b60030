/*
 * Registers the bridge with React Native. Each context gets exactly one new WalletCoreBridgeModule
 * and no view managers, which is why the test host can take the module with single().
 */
package com.privelor.wallet.nativebridge

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** The package React Native asks for this app's native modules. */
class WalletCoreBridgePackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(WalletCoreBridgeModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager> = emptyList()
}
