/*
 * Builds the single AppState at startup and wires Activity-bound callbacks into its hub: toasts,
 * rationale checks, activity launches and permission requests. It then sets the Compose content.
 * Results come back through the classic onActivityResult and onRequestPermissionsResult overrides
 * and are forwarded to the same hub by request code. Shared text is taken from the launch intent
 * and from any later intent. A separate thread loads the assistant index alongside all of this.
 */
package com.elnotro.syriatelpay

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.elnotro.syriatelpay.core.BrainIndex
import com.elnotro.syriatelpay.ui.AppState
import com.elnotro.syriatelpay.ui.HawwelhaTheme
import com.elnotro.syriatelpay.ui.rememberDark
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

/**
 * تتلقى نتائج الأنشطة الخارجية والصلاحيات وتُحوّلها إلى ResultHub، وتحمّل
 * فهرس المساعد من الأصول في خيط خلفي.
 */
class MainActivity : FragmentActivity() {

    /**
     * Latest shared text seen; it is also updated in onNewIntent even when no AppState exists to
     * receive it.
     */
    private var pendingSharedText: String? = null
    /**
     * Stays null when construction throws, so every later ?. call on it (results, new intents)
     * does nothing.
     */
    private var appState: AppState? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // تحميل فهرس المساعد في خيط خلفي: إسقاط ذاكرة مباشر من AssetFileDescriptor،
        // وعند فشله تُقرأ نسخة الملف كاملة بـ open().
        if (!BrainIndex.loaded) Thread {
            runCatching {
                // openFd gives the asset's offset and length inside the package file, so mapping
                // that range reads it without copying; it throws for compressed assets, which
                // sends control to the fallback.
                assets.openFd("assistant_brain.txt").use { fd ->
                    val map = FileInputStream(fd.fileDescriptor).channel.map(
                        FileChannel.MapMode.READ_ONLY, fd.startOffset, fd.declaredLength,
                    )
                    BrainIndex.loadBuffer(map)
                }
            }.onFailure {
                runCatching {
                    // The fallback copies the whole asset onto the heap; a failure here is
                    // swallowed by this inner runCatching.
                    val bytes = assets.open("assistant_brain.txt").use { it.readBytes() }
                    BrainIndex.loadBuffer(ByteBuffer.wrap(bytes))
                }
            }
            // فشل التحميل يُترك صامتاً — لا نُطلق استثناءً من هذا الخيط
        }.start()

        // نص مشارَك عبر ACTION_SEND في Intent الإقلاع
        pendingSharedText = sharedTextFrom(intent)

        // إن فشل إنشاء AppState تُعرض شاشة خطأ الإقلاع بدل الواجهة
        val state = runCatching {
            AppState(applicationContext, lifecycleScope).also { s ->
                appState = s
                // Runs before setContent, so the first composition already sees the launch text.
                s.sharedText = pendingSharedText
            }
        }.getOrNull()
        // ربط ما يحتاج [android.app.Activity] بـ ResultHub هنا فقط
        if (state != null) {
            // All these lambdas capture this Activity and are set only here, so without a state
            // nothing can launch activities or request permissions.
            val hub = state.hub
            hub.toast = { msg, error -> state.showToast(msg, error, 5_000L) }
            state.shouldShowRationale = { permission ->
                ActivityCompat.shouldShowRequestPermissionRationale(this, permission)
            }
            // startActivityForResult routes results to onActivityResult below, which forwards them
            // to the hub under the same code.
            hub.activityStarter = { intent, code -> startActivityForResult(intent, code) }
            hub.permissionRequester = { permissions, code ->
                ActivityCompat.requestPermissions(this, permissions, code)
            }
        }

        setContent {
            if (state == null) {
                // إعادة إنشاء النشاط لمحاولة الإقلاع من جديد
                StartupErrorScreen({ recreate() })
            } else {
                // قراءة themeTick تجعل المحتوى يُعاد تركيبه عند تغيّرها
                state.themeTick
                // Takes both the follow-system setting and the stored dark flag; the result drives
                // both the theme and the shell.
                val dark = rememberDark(state.settings.followSystemTheme, state.dark)
                HawwelhaTheme(dark) {
                    AppShell(state, dark, this@MainActivity)
                }
            }
        }
    }

    /**
     * نص مشارَك جديد يصل بعد الإقلاع: يُحفظ ويُمرَّر إلى [AppState] مع
     * الانتقال إلى التبويب 1.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Only non-blank ACTION_SEND text acts here; other intents leave the state and tab
        // untouched.
        sharedTextFrom(intent)?.let {
            pendingSharedText = it
            appState?.apply {
                sharedText = it
                tab = 1
            }
        }
    }

    @Deprecated("Classic dispatch with small ActivityCodes; see ResultHub.")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarded after super so fragment dispatch runs first; if startup failed there is no hub
        // and the result is dropped.
        appState?.hub?.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        appState?.hub?.handlePermissionResult(requestCode, permissions, grantResults)
    }

    /**
     * نص [Intent.EXTRA_TEXT] من Intent بالإجراء [Intent.ACTION_SEND]، أو null
     * إن لم يوجد أو كان فارغاً.
     */
    private fun sharedTextFrom(intent: Intent?): String? =
        intent?.takeIf { it.action == Intent.ACTION_SEND }
            ?.getStringExtra(Intent.EXTRA_TEXT)
            ?.takeIf { it.isNotBlank() }
}
