/*
 * Handles biometric prompt results. Success calls revealMoney on the state, and an error only
 * shows a toast that points the user to the PIN.
 */
package com.elnotro.syriatelpay

import androidx.biometric.BiometricPrompt
import com.elnotro.syriatelpay.ui.AppState

class BiometricAuthCallback(private val state: AppState) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) { state.revealMoney() }
    override fun onAuthenticationError(code: Int, msg: CharSequence) { state.showToast("تعذّرت البصمة، استخدم رمز PIN", true) }
}
