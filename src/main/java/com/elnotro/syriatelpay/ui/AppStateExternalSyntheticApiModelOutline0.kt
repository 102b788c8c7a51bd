/*
 * Casts any object to TelephonyManager.UssdResponseCallback, throwing if it is null or another
 * type.
 */
package com.elnotro.syriatelpay.ui

import android.telephony.TelephonyManager

internal object AppStateExternalSyntheticApiModelOutline0 {
    fun asUssdResponseCallback(obj: Any?): TelephonyManager.UssdResponseCallback {
        return obj as TelephonyManager.UssdResponseCallback
    }
}
