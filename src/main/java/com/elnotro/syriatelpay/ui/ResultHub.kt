/*
 * Routes save pickers, open pickers, other activities and permission prompts through launcher
 * lambdas that the host supplies, and keeps one pending callback for each kind of request. Each
 * request stores its callback before launching. If the launch throws, the callback is cleared and
 * the caller's onFailure or a toast runs instead. The host must wire activityStarter and
 * permissionRequester first, then forward its result callbacks into the handle methods. A second
 * request of the same kind replaces the earlier pending callback.
 */
package com.elnotro.syriatelpay.ui

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.result.ActivityResult
import com.elnotro.syriatelpay.core.ActivityCodes

/**
 * مركزية نتائج الشاشات الأصلية (ملفات/إعدادات/إلخ)،
 * وإثارة طلبات الأذونات. يستدعي الـHost دوالّه عند وصول النتائج، ثم يبلغ المستدعي.
 */
class ResultHub {
    // ردود النداء المعلّقة لكل طلب؛ تُفرَّغ عند وصول النتيجة أو فشل الطلب.
    var onCreateDoc: ((Uri?) -> Unit)? = null
    var onOpenDoc: ((Uri?) -> Unit)? = null
    var onActivity: ((ActivityResult) -> Unit)? = null
    var onPermissions: ((Map<String, Boolean>) -> Unit)? = null
    // أداة إثارة الطلبات — تُربط من الـHost.
    var activityStarter: ((Intent, Int) -> Unit)? = null
    var permissionRequester: ((Array<String>, Int) -> Unit)? = null
    var toast: (String, Boolean) -> Unit = { _, _ -> }

    /**
     * The callback is stored before the requester runs; a missing requester throws through error,
     * which takes the same cleanup path as a failed launch.
     */
    fun requestPermissions(perms: Array<String>, callback: (Map<String, Boolean>) -> Unit) {
        onPermissions = callback
        runCatching {
            permissionRequester?.invoke(perms, REQ_PERMISSIONS)
                ?: error("permission requester not wired")
        }.onFailure {
            onPermissions = null
            toast("تعذّر إظهار طلب الإذن. فعّله من إعدادات الهاتف > التطبيقات > حوّلها > الأذونات", true)
        }
    }

    fun createDocument(fileName: String, onFailure: (() -> Unit)? = null, callback: (Uri?) -> Unit) {
        onCreateDoc = callback
        val i = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE); type = "application/json"
            putExtra(Intent.EXTRA_TITLE, fileName)
        }
        runCatching { start(i, REQ_CREATE_DOC) }.onFailure {
            onCreateDoc = null
            // The toast runs only when no onFailure was passed, because onFailure?.invoke() is
            // null only in that case.
            onFailure?.invoke() ?: toast("تعذّر فتح اختيار مكان الحفظ. جرّب النسخ كنص", true)
        }
    }

    fun openDocument(mimeTypes: Array<String>, onFailure: (() -> Unit)? = null, callback: (Uri?) -> Unit) {
        onOpenDoc = callback
        val i = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE); type = if (mimeTypes.size == 1) mimeTypes[0] else "*/*"
            if (mimeTypes.isNotEmpty() && mimeTypes[0] != "*/*") putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        runCatching { start(i, REQ_OPEN_DOC) }.onFailure {
            onOpenDoc = null
            onFailure?.invoke() ?: toast("تعذّر فتح اختيار الملف. جرّب لصق النص", true)
        }
    }

    fun startActivityForResult(intent: Intent, onFailure: (() -> Unit)? = null, callback: (ActivityResult) -> Unit) {
        onActivity = callback
        runCatching { start(intent, REQ_ACTIVITY) }.onFailure {
            onActivity = null
            onFailure?.invoke() ?: toast("تعذّر فتح الشاشة المطلوبة على هذا الهاتف", true)
        }
    }

    /**
     * Every launch passes through here; require throws when ActivityCodes.isValid rejects the
     * code, and each caller's runCatching turns that into its failure path.
     */
    private fun start(intent: Intent, requestCode: Int) {
        require(ActivityCodes.isValid(requestCode)) {
            "requestCode must fit lower 16 bits: $requestCode"
        }
        activityStarter?.invoke(intent, requestCode) ?: error("activity starter not wired")
    }

    /** يُستدعى من الـHost عند onActivityResult. يعيد true إذا كان رمزاً يخصّنا. */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = when (requestCode) {
        // Each branch reads and then clears its callback before invoking it, so a callback that
        // starts a new request of the same kind keeps the new one; exceptions from callbacks are
        // swallowed and true is still returned.
        REQ_CREATE_DOC -> { val cb = onCreateDoc; onCreateDoc = null; runCatching { cb?.invoke(data?.data) }; true }
        REQ_OPEN_DOC -> { val cb = onOpenDoc; onOpenDoc = null; runCatching { cb?.invoke(data?.data) }; true }
        REQ_ACTIVITY -> { val cb = onActivity; onActivity = null; runCatching { cb?.invoke(ActivityResult(resultCode, data)) }; true }
        else -> false
    }

    /** يُستدعى من الـHost عند onRequestPermissionsResult. يعيد true إذا كان الطلب يخصّنا. */
    fun handlePermissionResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean {
        if (requestCode != REQ_PERMISSIONS) return false
        val cb = onPermissions; onPermissions = null
        // Permissions are paired with grant entries by index, and a missing entry counts as
        // denied; for example, ["CAMERA"] with [PERMISSION_GRANTED] gives {CAMERA=true}.
        val result = permissions.indices.associate { permissions[it] to (grantResults.getOrNull(it) == PackageManager.PERMISSION_GRANTED) }
        runCatching { cb?.invoke(result) }
        return true
    }

    /** يفتح شاشة إعدادات التطبيق لمنح الأذونات. */
    fun openAppSettings(context: Context) {
        runCatching {
            // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the settings screen.
            val i = Intent(
                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:${context.packageName}")
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(i)
        }.onFailure { toast("افتح إعدادات الهاتف > التطبيقات > حوّلها > الأذونات وفعّل إذن الهاتف", true) }
    }

    /**
     * The codes are distinct, so the handle methods can match each result to its own pending
     * callback.
     */
    companion object {
        private const val REQ_ACTIVITY = 1004
        private const val REQ_PERMISSIONS = 1001
        private const val REQ_CREATE_DOC = 1002
        private const val REQ_OPEN_DOC = 1003
    }
}
