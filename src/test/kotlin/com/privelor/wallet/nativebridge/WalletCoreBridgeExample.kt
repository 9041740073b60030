/*
 * A manual demonstration that drives the module through BridgeHost as JavaScript would. It creates
 * a three-coin wallet, lists wallets and signs a personal message with the new wallet, printing
 * each settled result without asserting anything.
 */
package com.privelor.wallet.nativebridge

import com.facebook.react.bridge.ReadableMap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The example host: calls the module as JavaScript would and prints what comes back. Its name
 * keeps it out of the default test run; start it with `mvn -B -q test -Dtest=WalletCoreBridgeExample`.
 */
@RunWith(RobolectricTestRunner::class)
class WalletCoreBridgeExample {
    @Test
    fun run() {
        val host = BridgeHost()
        val module = host.module
        val created = host.settle { module.createWallet(host.map("name" to "Example", "initialCoinTypes" to listOf(60, 0, 501)), it) }
        println("createWallet -> $created")
        // This is null when creation was rejected. host.map then drops the walletId key, so the
        // signing call shows what the module answers to a request without one.
        val walletId = (created.value as? ReadableMap)?.getMap("wallet")?.getString("walletId")
        println("listWallets -> ${host.settle { module.listWallets(it) }}")
        val signature = host.settle {
            module.signEthereumMessage(host.map("walletId" to walletId, "message" to "Hello from JavaScript", "mode" to "personal_sign"), it)
        }
        println("signEthereumMessage -> $signature")
    }
}
