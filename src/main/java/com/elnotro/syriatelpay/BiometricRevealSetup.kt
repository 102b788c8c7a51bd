/*
 * Sets the shared state's biometricReveal action, which asks the user for a weak biometric or the
 * device credential before balances are revealed. The outcome goes to BiometricAuthCallback, which
 * works on the same state.
 */
package com.elnotro.syriatelpay

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.elnotro.syriatelpay.ui.AppState

fun biometricRevealSetup(state: AppState, context: Context, activity: FragmentActivity) {
    state.biometricReveal = {
        try {
            val authenticators = BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL
            // Support is checked first, so a device that cannot authenticate gets a PIN hint
            // instead of a prompt.
            if (BiometricManager.from(context).canAuthenticate(authenticators) != BiometricManager.BIOMETRIC_SUCCESS) {
                state.showToast("البصمة غير متاحة، استخدم رمز PIN", error = true)
            } else {
                val prompt = BiometricPrompt(activity, ContextCompat.getMainExecutor(context), BiometricAuthCallback(state))
                val info = BiometricPrompt.PromptInfo.Builder()
                    .setTitle("إظهار الرصيد")
                    .setSubtitle("استخدم بصمتك لإظهار الأرصدة والأرباح")
                    .setAllowedAuthenticators(authenticators)
                    .build()
                prompt.authenticate(info)
            }
        } catch (_: Exception) {
            // Any exception while building or showing the prompt ends in the same PIN hint as the
            // unsupported case.
            state.showToast("البصمة غير متاحة، استخدم رمز PIN", error = true)
        }
    }
}
