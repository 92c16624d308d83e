/*
 * Registers a process-wide instance in the companion, creates the files and cache directories,
 * then runs libbox setup on a background coroutine and only logs a failure. A mutex and a
 * completion flag let concurrent or repeated callers share one successful Libbox.setup call, and
 * ensureLibbox simply delegates to it.
 */
package com.quavero.accel

import android.app.Application
import android.util.Log
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.SetupOptions
import java.io.File
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** 进程级全局初始化：在后台初始化 libbox。 */
class AccelApp : Application() {

    private var workingDir: File? = null
    /**
     * Set only after Libbox.setup returns normally, so a thrown setup leaves it false and a later
     * ensureLibbox call retries.
     */
    private var setupCompleted = false
    private val setupAccess = Mutex()

    override fun onCreate() {
        super.onCreate()
        app = this
        filesDir.mkdirs()
        cacheDir.mkdirs()

        // libbox 初始化放到 GlobalScope 的协程里执行，失败只记录日志。
        @OptIn(DelicateCoroutinesApi::class)
        GlobalScope.launch {
            runCatching { setupLibbox() }
                .onFailure { error -> Log.w("AccelApp", "setup libbox: ${error.message}") }
        }
    }

    /**
     * Caches the app-specific external files directory; when storage is unavailable it returns
     * null and caches nothing, so the next call looks again.
     */
    private fun installWorkingDir(): File? {
        workingDir?.let { return it }
        return getExternalFilesDir(null)?.also { dir ->
            dir.mkdirs()
            workingDir = dir
        }
    }

    /** 加锁初始化 libbox，只执行一次；外部存储不可用时抛出异常。 */
    suspend fun setupLibbox() {
        setupAccess.withLock {
            // Callers that waited on the lock see the flag and skip a second setup.
            if (setupCompleted) return
            val dir = installWorkingDir() ?: error("外部存储不可用")
            val options = SetupOptions().apply {
                basePath = filesDir.path
                workingPath = dir.path
                tempPath = cacheDir.path
                fixAndroidStack = false
                logMaxLines = 3000
                debug = false
                crashReportSource = "AccelApp"
                appVersion = BuildConfig.VERSION_CODE.toString()
                appMarketingVersion = BuildConfig.VERSION_NAME
            }
            Libbox.setup(options)
            setupCompleted = true
        }
    }

    /** 确保 libbox 已完成初始化。 */
    suspend fun ensureLibbox() = setupLibbox()

    companion object {
        // Assigned in onCreate; reading it before then throws
        // UninitializedPropertyAccessException.
        lateinit var app: AccelApp
            private set
    }
}
