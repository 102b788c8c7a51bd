/*
 * Installs a process-wide handler at startup that writes an uncaught throwable's stack trace to
 * disk before handing the crash on.
 */
package com.elnotro.syriatelpay

import android.app.Application
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

/**
 * يسجّل فاحص أعطال يحفظ آخر خطأ غير ملتقط في last_crash.txt داخل ملفات
 * التطبيق، ثم يمرّره إلى الفاحص السابق.
 */
class HawwelhaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Captured before replacing it so the chain is kept; if it is null, the trace is only
        // written and nothing further runs.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                val trace = StringWriter().also { throwable.printStackTrace(PrintWriter(it)) }
                // writeText overwrites the file, so only the latest crash survives: epoch millis
                // on the first line, then the trace.
                File(filesDir, "last_crash.txt")
                    .writeText("${System.currentTimeMillis()}\n${trace}")
            } catch (_: Throwable) { // لا نفشل داخل فاحص الأعطال نفسه
            }
            previous?.uncaughtException(thread, throwable) // دع النظام يُكمل مسار الإغلاق الطبيعي
        }
    }
}
