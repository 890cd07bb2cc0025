/*
 * Requests an integrity token and gathers local device risk signals, and also acts as a TimeMark
 * shifted by a nanosecond offset. The context constructor lazily builds one process-wide
 * ContextHolder under a lock and takes its TokenManager as state, while the TimeMark constructor
 * wraps another mark, which is how plus chains checkers. requestIntegrityToken2 builds a request
 * with a fresh nonce, checks the Play Store install, posts a service call on the integrity
 * manager's handler and reports the outcome through IntegrityCallbackAdapter. The companion
 * functions run shell commands and read preferences without any instance.
 */
package com.renvorio.doforms.android.utilities

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.preference.PreferenceManager
import android.util.Base64
import android.util.Log
import com.google.gson.Gson
import component.ContextHolder
import encoding.Base64Decoder
import integrity.IntegrityError
import integrity.SharedHolder
import integrity.TokenManager
import integrity.TokenRequestBuilder
import integrity.TokenRequestCall
import integrity.TokenRequestData
import app.service.PlayStoreUtils
import app.service.ProviderHolder
import app.service.ServiceConnectTask
import tasks.CompletionSource
import tasks.DefaultExecutors
import java.io.BufferedReader
import java.io.InputStreamReader
import java.security.SecureRandom
import kotlin.time.Duration
import kotlin.time.Duration.Companion.nanoseconds
import kotlin.time.TimeMark

class IntegrityChecker : TimeMark {
    /**
     * Holds a TokenManager for token requests or a TimeMark for timing, depending on the
     * constructor; each use casts it to the type it needs.
     */
    @JvmField
    val state: Any
    @JvmField
    val offset: Long

    constructor(context: Context, offset: Long) {
        // Locking on the SharedHolder class makes concurrent first calls create only one
        // ContextHolder; later calls reuse it whatever context they pass.
        val holder = synchronized(SharedHolder::class.java) {
            if (SharedHolder.holder == null) {
                val applicationContext = context.applicationContext
                // The application context is used when non-null, so the shared holder is not tied
                // to the caller's own context.
                val appContext = applicationContext ?: context
                SharedHolder.holder = ContextHolder(appContext, 12)
            }
            return@synchronized SharedHolder.holder
        }
        this.state = (holder.provider as ProviderHolder<*>).get() as TokenManager
        this.offset = offset
    }

    constructor(mark: TimeMark, offset: Long) {
        this.state = mark
        this.offset = offset
    }


    fun requestIntegrityToken2(callback: IntegrityCallback?) {
        // Random bytes sent as a URL-safe base64 nonce
        val bytes = ByteArray(16)
        val secureRandom = SecureRandom()

        secureRandom.nextBytes(bytes)

        // The 16 bytes encode to 24 characters, two of them '=' padding, since NO_WRAP drops only
        // line breaks and URL_SAFE swaps '+' and '/' for '-' and '_'.
        val nonce = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP)

        val integrityTokenRequest = TokenRequestBuilder()
        // The offset must be set before build so the request carries it; the service call later
        // reads it back as request1.offset.
        integrityTokenRequest.offset = offset
        integrityTokenRequest.setNonce(nonce)
        val request = integrityTokenRequest.build()

        val task = with((state as TokenManager).client) {
            // Without an integrity manager the task is the n_2.k result for IntegrityError(-2),
            // and no package lookup happens.
            if (integrityManager != null) {
                val packageInfo: PackageInfo? = try {
                    // A missing Play Store package is caught and treated the same as an unusable
                    // one.
                    context.packageManager.getPackageInfo("com.android.vending", PackageManager.GET_SIGNATURES)
                } catch (e: PackageManager.NameNotFoundException) {
                    null
                }
                val applicationInfo = packageInfo?.applicationInfo
                // The real version code is used only when the store app exists, is enabled and has
                // a signature accepted by PlayStoreUtils; any other case gives 0, which fails the
                // next check.
                val versionCode =
                    if (packageInfo != null && applicationInfo != null && applicationInfo.enabled &&
                        PlayStoreUtils.hasValidSignature(packageInfo.signatures)
                    ) {
                        packageInfo.versionCode
                    } else {
                        0
                    }

                // Anything below 82380000, including the 0 fallback, ends with IntegrityError(-14)
                // and no service call.
                if (versionCode >= 82380000) {
                    val nonceDecoded: ByteArray
                    try {
                        // The nonce is decoded back to bytes with the same flags used to encode
                        // it; a decode failure yields IntegrityError(-13) carrying the exception.
                        nonceDecoded = Base64.decode((request as TokenRequestData).nonce, Base64.URL_SAFE or Base64.NO_WRAP)
                    } catch (e: IllegalArgumentException) {
                        return@with kotlin.reflect.n_2.k(IntegrityError(-13, e))
                    }

                    val request1 = request as TokenRequestData
                    val args = arrayOf<Any>(request1)
                    logger.log("requestIntegrityToken(%s)", args)

                    // One CompletionSource is handed to both the listener and the posted task, and
                    // its task is what this branch returns, so whichever completes it drives the
                    // callbacks.
                    val resultCompletionSource = CompletionSource<Any?>()

                    val listener = TokenRequestCall(
                        this,
                        resultCompletionSource,
                        nonceDecoded,
                        request1.offset,
                        resultCompletionSource,
                        request1
                    )

                    val task =
                        ServiceConnectTask(integrityManager, resultCompletionSource, resultCompletionSource, listener)
                    // The work is posted to the integrity manager's handler, so this method
                    // returns before any result arrives.
                    integrityManager.getHandler().post(task)
                    resultCompletionSource.task
                } else {
                    kotlin.reflect.n_2.k(IntegrityError(-14, null))
                }
            } else {
                kotlin.reflect.n_2.k(IntegrityError(-2, null))
            }
        }

        // Success and failure each go to a new IntegrityCallbackAdapter wrapping the same
        // callback, which may be null, run on DefaultExecutors.executor.
        task.addOnSuccessListener(DefaultExecutors.executor, IntegrityCallbackAdapter(callback))
        task.addOnFailureListener(DefaultExecutors.executor, IntegrityCallbackAdapter(callback))
    }

    override operator fun plus(duration: Duration): TimeMark {
        // Adding a duration moves the mark later by growing the offset, e.g. offset 0 plus 2
        // seconds gives 2,000,000,000; state is cast to TimeMark here.
        return IntegrityChecker(state as TimeMark, offset + duration.inWholeNanoseconds)
    }

    override fun elapsedNow(): Duration {
        // With offset 2,000,000,000 and 5 seconds elapsed on the wrapped mark, this returns 3
        // seconds.
        return (state as TimeMark).elapsedNow() - offset.nanoseconds
    }

    companion object {

        // Collects root, debug build, Magisk, SELinux, boot state and emulator indicators
        fun computeRiskFlags(): String {
            // The first of these su paths found adds 3 and replaces the "*" marker with "%"; the
            // loop stops at that hit.
            val paths = arrayOf(
                "/system/bin/su",
                "/system/xbin/su",
                "/sbin/su",
                "/vendor/bin/su"
            )

            // score sums weighted checks (su 3, debuggable or insecure 3, test-keys 2, at most 8),
            // while the other markers only append characters.
            var score = 0
            var flags = "*"

            for (p in paths) {
                if (android.device.StringHelpers.fileExists(p)) {
                    score += 3
                    flags = "%"
                    break
                }
            }

            if ("1" == getSystemProperty("ro.debuggable") ||
                "0" == getSystemProperty("ro.secure")
            ) {
                score += 3
                flags += "#"
            }

            Build.TAGS?.let { tags ->
                if (tags.contains("test-keys")) {
                    score += 2
                    flags += "$"
                }
            }

            try {
                // A first line of the SELinux context containing "magisk" adds "!"; any exception,
                // such as a missing command, is ignored.
                val process = Runtime.getRuntime().exec("id -Z")
                val br = BufferedReader(InputStreamReader(process.inputStream))
                val line = br.readLine()
                if (line != null && line.contains("magisk")) {
                    flags += "!"
                }
            } catch (e: Exception) {
                // ignore
            }

            if (android.device.StringHelpers.fileExists("/sbin/.magisk") || android.device.StringHelpers.fileExists("/data/adb/magisk")) {
                flags += ">"
            }

            val isPermissive: Boolean = try {
                val process1 = Runtime.getRuntime().exec("getenforce")
                val br1 = BufferedReader(InputStreamReader(process1.inputStream))
                val line1 = br1.readLine()
                // A null first line counts as not permissive.
                line1?.equals("Permissive", ignoreCase = true) ?: false
            } catch (e: Exception) {
                false
            }

            if (isPermissive) {
                flags += "<"
            }

            if ("orange" == getSystemProperty("ro.boot.verifiedbootstate")) {
                flags += "~"
            }

            var isEmulator = Build.FINGERPRINT.startsWith("generic")
                    || Build.MODEL.contains("sdk")
                    || Build.PRODUCT.contains("sdk")

            // An emulator build keeps its markers but resets the score to 0, so an emulator with
            // test-keys returns "0*$@".
            if (isEmulator) {
                flags += "@"
                score = 0
            }

            Log.i("IntegrityChecker", "getHighRisk $score$flags")

            // A clean device gives "0*", and a non-emulator with su and test-keys gives "5%$".
            return "$score$flags"
        }

        fun getSystemProperty(property: String): String? {
            return try {
                // Returns the first output line, null when getprop prints nothing, or "" when the
                // command cannot run; callers compare against constants, so neither value breaks
                // them.
                val process = Runtime.getRuntime().exec("getprop $property")
                val br = BufferedReader(InputStreamReader(process.inputStream))
                br.readLine()
            } catch (e: Exception) {
                ""
            }
        }

        fun loadSecureState(context: Context): SecureState? {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val encoded = prefs.getString("scr_stt", null)

            // No stored entry means there is no state and nothing to clean up.
            if (encoded == null) {
                return null
            }

            return try {
                val gson = Gson()
                val state = gson
                    .c(SecureState::class.java, Base64Decoder.decode(encoded)) as? SecureState
                // A result that is not a SecureState, or any exception while decoding or parsing,
                // removes "scr_stt" so later loads return null at once.
                if (state == null) {
                    prefs.edit().remove("scr_stt").apply()
                }
                state
            } catch (e: Exception) {

                prefs.edit().remove("scr_stt").apply()
                null
            }
        }
    }
}
