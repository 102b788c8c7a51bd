/*
 * Loads the bundled index.html in a hidden WebView with JavaScript and DOM storage on, and exposes
 * a callback named "AndroidMigration" that receives the page's data as JSON and imports it into
 * AppState. The finished flag is shared with the watchdog job that this function returns, which is
 * launched in state.scope.
 * runLocalStorageMigration is the splash's entry: it waits until the data came or the watchdog gave up.
 */
package com.elnotro.syriatelpay

import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.FragmentActivity
import com.elnotro.syriatelpay.ui.AppState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.atomic.AtomicBoolean

// Loads the bundled page in a hidden WebView so that it can hand its localStorage over to "AndroidMigration" once.
internal fun startLocalStorageMigration(activity: FragmentActivity, state: AppState, finished: AtomicBoolean): Job {
    val migrationWebView = WebView(activity).apply {
        layoutParams = ViewGroup.LayoutParams(1, 1)
        settings.javaScriptEnabled = true
        // DOM storage must be on, or the page would have no localStorage to read.
        settings.domStorageEnabled = true
        @Suppress("DEPRECATION")
        settings.allowFileAccess = true
        addJavascriptInterface(object {
            @JavascriptInterface
            fun onData(json: String) {
                // The flag is checked and set before any work starts, so a second onData call does
                // nothing.
                if (finished.get()) return
                finished.set(true)
                state.scope.launch(Dispatchers.IO) {
                    // An exception during import counts as not imported, so no toast is shown, but
                    // migrationDone is still set.
                    val imported = try {
                        state.applyLocalStorageMigration(json)
                    } catch (e: Exception) {
                        false
                    }
                    state.settings.migrationDone = true
                    // The WebView is destroyed on the main thread, because WebView methods must
                    // run on the UI thread.
                    withContext(Dispatchers.Main) {
                        try {
                            destroy()
                        } catch (e: Exception) {
                        }
                        if (imported) state.showToast("✅ تم نقل بياناتك من النسخة السابقة تلقائياً", durationMs = 6000L)
                    }
                }
            }
        }, "AndroidMigration")
        webViewClient = LocalStorageMigrationClient()
        loadUrl("file:///android_asset/index.html")
    }
    return state.scope.launch(block = localStorageMigrationWatchdog(finished, state, migrationWebView))
}

/** How long the page gets to hand over its data before the watchdog marks the migration done. */
private const val MIGRATION_TIMEOUT_MS = 4_000L

/** Runs the one-time migration and suspends until the page's data came or the watchdog fired. */
suspend fun runLocalStorageMigration(activity: FragmentActivity, state: AppState) {
    startLocalStorageMigration(activity, state, AtomicBoolean()).join()
}

/** Once the page has loaded, reads the old version's localStorage keys and hands them to AndroidMigration. */
class LocalStorageMigrationClient : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        view.evaluateJavascript(
            "(function(){var o={};" +
                "['user_logs','customers','v_db','settings_password','settings_distributor_code','theme'].forEach(function(k){" +
                "var v=localStorage.getItem(k);if(v!==null)o[k]=v;});" +
                "AndroidMigration.onData(JSON.stringify(o));})();",
            null,
        )
    }
}

/**
 * The watchdog: it ends as soon as the data came; when none came within the timeout, the
 * migration counts as done (it is not tried again) and the WebView is destroyed on the main thread.
 */
fun localStorageMigrationWatchdog(finished: AtomicBoolean, state: AppState, webView: WebView): suspend CoroutineScope.() -> Unit = {
    withTimeoutOrNull(MIGRATION_TIMEOUT_MS) { while (!finished.get()) delay(100) }
    if (!finished.get()) {
        finished.set(true)
        state.settings.migrationDone = true
        withContext(Dispatchers.Main) {
            try {
                webView.destroy()
            } catch (e: Exception) {
            }
        }
    }
}
