/*
 * Checks how sealed wallets behave at rest and when opened. It covers tampered or partly deleted
 * files, deletion of the files and key store entry, and passphrase wallets. It also covers
 * biometric wallets whose prompt succeeds, is cancelled, cannot be shown or is not needed.
 * deriveAccounts for Ethereum serves as the operation that has to open the vault.
 */
package com.privelor.wallet.nativebridge

import androidx.biometric.BiometricPrompt
import java.io.File
import java.security.KeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/** The vault's rules: sealed files, keys, passphrases and biometric wallets. */
class WalletCoreVaultRulesTest : BridgeTest() {
    /**
     * Sealed files sit under filesDir/aura_wallet_vault, one set per wallet id.
     */
    private fun vaultFile(name: String) = File(host.context.filesDir, "aura_wallet_vault/$name")

    private fun derive(walletId: String, answer: () -> Unit = ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully) =
        host.settle(answer) { module.deriveAccounts(walletId, host.map("c" to listOf(60)).getArray("c"), it) }

    @Test
    fun aTamperedEnvelopeIsReportedAsCorrupted() {
        val walletId = host.import(ABANDON_MNEMONIC).walletId()
        val envelope = vaultFile("$walletId.dat")
        // Flipping the lowest bit of the .dat file's last byte is enough to make opening fail as
        // VAULT_CORRUPTED.
        envelope.writeBytes(envelope.readBytes().also { it[it.size - 1] = (it.last().toInt() xor 1).toByte() })
        assertEquals("VAULT_CORRUPTED", derive(walletId).code)
    }

    @Test
    fun anUnknownIdOrAMissingSealedFileIsNotFound() {
        val walletId = host.import(ABANDON_MNEMONIC).walletId()
        assertEquals("WALLET_NOT_FOUND", derive("unknown").code)
        assertEquals("WALLET_NOT_FOUND", host.settle { module.renameWallet("unknown", "x", it) }.code)
        assertEquals("WALLET_NOT_FOUND", host.settle { module.markWalletBackedUp("unknown", it) }.code)
        // Removing just the .v2iv file makes an existing wallet unreadable, and this is reported
        // as not found rather than corrupted.
        vaultFile("$walletId.v2iv").delete()
        assertEquals("WALLET_NOT_FOUND", derive(walletId).code)
    }

    @Test
    fun deleteRemovesTheSealedFilesAndTheKey() {
        val walletId = host.import(ABANDON_MNEMONIC).walletId()
        host.settle { module.deleteWallet(walletId, it) }.resolved()
        assertEquals(emptyList<String>(), listOf(".v2", ".v2iv", ".dat").filter { vaultFile(walletId + it).exists() })
        // The wallet's key store alias is its id with _gcm appended.
        assertFalse(KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias("${walletId}_gcm"))
    }

    @Test
    fun aPassphraseWalletOpensToItsOwnAddresses() {
        // The passphrase changes the seed, so the addresses differ from the bare phrase's. Even
        // so, deriveAccounts reproduces them, and export returns the phrase alone.
        val imported = host.import(ABANDON_MNEMONIC, "passphrase" to "TREZOR", "initialCoinTypes" to listOf(60))
        assertNotEquals(listOf(ABANDON_ETH_ADDRESS), imported.addresses())
        assertEquals(imported.addresses(), derive(imported.walletId()).array().maps().map { it.getString("address") })
        assertEquals(ABANDON_MNEMONIC, host.settle { module.exportMnemonic(imported.walletId(), "Export", it) }.resolved())
    }

    @Test
    fun aBiometricWalletOpensOnlyAfterThePromptSucceeds() {
        val walletId = host.import(ABANDON_MNEMONIC, "requireBiometrics" to true).walletId()
        // Sealing a biometric wallet already asks once, and opening it for derivation asks again.
        assertEquals(1, host.promptsAnswered)
        assertEquals(ABANDON_ETH_ADDRESS, derive(walletId).array().getMap(0).getString("address"))
        assertEquals(2, host.promptsAnswered)
    }

    @Test
    fun aCancelledPromptRejectsAsCancelled() {
        val walletId = host.import(ABANDON_MNEMONIC, "requireBiometrics" to true).walletId()
        // The shadow reports a user cancellation, which both paths turn into BIOMETRIC_CANCELLED.
        val cancel = { ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_USER_CANCELED, "Cancelled") }
        assertEquals("BIOMETRIC_CANCELLED", derive(walletId, cancel).code)
        assertEquals("BIOMETRIC_CANCELLED", host.settle(cancel) { module.authenticateUser("Confirm", it) }.code)
    }

    @Test
    fun withoutAnActivityBiometricsAreNotAvailable() {
        val walletId = host.import(ABANDON_MNEMONIC, "requireBiometrics" to true).walletId()
        // Clearing the current activity makes both the vault and authenticateUser reject as
        // BIOMETRIC_NOT_AVAILABLE.
        host.context.onHostResume(null)
        assertEquals("BIOMETRIC_NOT_AVAILABLE", derive(walletId).code)
        assertEquals("BIOMETRIC_NOT_AVAILABLE", host.settle { module.authenticateUser("Confirm", it) }.code)
    }

    @Test
    fun withNoEnrolledAuthenticatorNothingPrompts() {
        val manager = host.activity.getSystemService(android.hardware.biometrics.BiometricManager::class.java)
        // With no authenticator available, authenticateUser resolves false instead of rejecting,
        // and export returns the phrase without any prompt.
        Shadow.extract<ShadowBiometricManager>(manager).setCanAuthenticate(false)
        assertEquals(false, host.settle { module.authenticateUser("Confirm", it) }.resolved())
        val walletId = host.import(ABANDON_MNEMONIC).walletId()
        assertEquals(ABANDON_MNEMONIC, host.settle { module.exportMnemonic(walletId, "Export", it) }.resolved())
        // The count stays 0 across both the import and the export.
        assertEquals(0, host.promptsAnswered)
    }
}
