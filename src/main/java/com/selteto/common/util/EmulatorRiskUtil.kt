/*
 * Scores how likely the running device is an emulator by summing weighted heuristic signals from
 * Build fields, system properties, /proc and /sys files, network interfaces and, when a Context is
 * given, sensors, cameras, telephony and process names. Each computation builds a fresh
 * RiskCalculator whose check methods all report through addIf, which appends hits, records detail
 * strings and adds weights to a running score; buildResult then clips the score to 0..100 and maps
 * it to a level, or forces the hard score when a hard signal fired. The default-config entry
 * points cache one context-free and one with-Context result in two volatile fields. A with-Context
 * request reuses a cached context-free result by running only the Context checks and merging.
 * Config-bearing entry points never touch the caches, and the asynchronous variants compute on a
 * new thread and deliver through a main-looper Handler.
 */
package com.selteto.common.util

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import com.selteto.common.util.log.SDKLog
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.NetworkInterface
import java.util.Collections

/**
 * 模拟器风险评分与信号检测工具。
 *
 * 通过多维信号综合评分输出风险等级。
 */
object EmulatorRiskUtil {

    /** 风险等级 */
    enum class RiskLevel {
        /**
         * Chosen by comparing the clipped score with mediumThreshold and highThreshold; a
         * hard-signal hit yields HIGH whatever the weighted score.
         */
        LOW,
        MEDIUM,
        HIGH
    }

    /** 风险评分结果 */
    data class RiskResult(
        val score: Int,
        val level: RiskLevel,
        val hitSignals: List<String>,
        val details: Map<String, String>
    )

    /**
     * 风险评估配置。
     * 未提供字段自动回退默认值。
     *
     * @param weights 信号权重映射
     * @param hardSignals 硬信号集合（命中可直接判高风险）
     * @param highThreshold 高风险阈值
     * @param mediumThreshold 中风险阈值
     * @param hardScore 硬信号直接评分（默认 100）
     * @param highMinScore 高风险最低分数
     */
    data class RiskConfig(
        val weights: Map<String, Int> = DEFAULT_WEIGHTS,
        val hardSignals: Set<String> = DEFAULT_HARD_SIGNALS,
        val highThreshold: Int = DEFAULT_HIGH_THRESHOLD,
        val mediumThreshold: Int = DEFAULT_MEDIUM_THRESHOLD,
        val hardScore: Int = DEFAULT_HARD_SCORE,
        val highMinScore: Int = DEFAULT_HIGH_MIN_SCORE
    )

    /**
     * Invoked on the main thread; when a cached result exists and the caller is already on the
     * main thread, it runs synchronously before getEmulatorRiskResultAsync returns.
     */
    interface RiskCallback {
        fun onRiskResult(result: RiskResult)
    }

    /**
     * Default-config result computed without Context; it is also the base that a later
     * with-Context request extends with context-only checks.
     */
    @Volatile
    private var cachedEmulatorRiskResult: RiskResult? = null

    /**
     * Default-config result with a Context; filled by the first such call and returned for every
     * later call, whichever Context is passed. The fields are not locked, so simultaneous first
     * calls may each compute, and the last write is the one kept.
     */
    @Volatile
    private var cachedEmulatorRiskResultWithContext: RiskResult? = null

    /**
     * Points added per signal name in addIf; a signal absent from the map adds 0. Example: a
     * device hitting model_emulator_pattern (30), product_emulator_pattern (25) and
     * hardware_emulator (30) scores 85, which is HIGH under the default threshold of 70.
     */
    private val DEFAULT_WEIGHTS = mapOf(
        "fingerprint_generic_prefix" to 20,
        "fingerprint_generic_contains" to 15,
        "fingerprint_unknown" to 10,
        "model_emulator_pattern" to 30,
        "brand_device_generic" to 15,
        "product_emulator_pattern" to 25,
        "manufacturer_genymotion_unknown" to 20,
        "hardware_emulator" to 30,
        "board_emulator" to 15,
        "bootloader_unknown" to 3,
        "host_buildhost" to 6,
        "abi_x86" to 8,
        "build_tags_test_keys" to 6,
        "build_keywords_hit" to 6,

        "qemu_kernel" to 20,
        "qemu_boot" to 18,
        "hardware_qemu" to 12,
        "build_characteristics_emulator" to 8,
        "build_flavor_emulator" to 5,
        "qemu_gles" to 3,
        "prop_keywords_hit" to 10,
        // 雷电/夜神 关键词单独高权重
        "leidian_keywords_hit" to 35,
        "nox_keywords_hit" to 35,
        "serial_emulator_unknown" to 2,

        "emulator_files_hit" to 35,
        "translation_lib_hit" to 45,
        "network_sysfs_hit" to 8,
        "network_interface_hit" to 8,
        "wlan_missing" to 1,
        "tty_drivers_emulator" to 8,
        "wifi_mac_invalid" to 1,

        "pkgproc_keywords_hit" to 20,
        "missing_sensor_accelerometer" to 8,
        "missing_sensor_gyroscope" to 6,
        "missing_sensor_proximity" to 2,
        "missing_sensor_light" to 2,
        "sensor_count_low" to 3,
        "camera_missing" to 6,
        "camera_count_zero" to 6,
        "telephony_none" to 4,

        "cpuinfo_keywords_hit" to 25,
        "cpuinfo_arch_mismatch" to 35,
        "cpuinfo_core_abnormal" to 6
    )

    /**
     * A hit on any of these skips weighted scoring: buildResult returns hardScore (100 by default)
     * with level HIGH, so an x86 ABI or a mapped translation library alone rates the device HIGH.
     */
    private val DEFAULT_HARD_SIGNALS = setOf(
        "abi_x86",
        "translation_lib_hit"
    )

    /**
     * With these defaults, scores from 70 to 100 are HIGH, 40 to 69 MEDIUM and below 40 LOW;
     * mergeResults always uses these values, not a caller's config.
     */
    private const val DEFAULT_HIGH_THRESHOLD = 70
    private const val DEFAULT_MEDIUM_THRESHOLD = 40
    private const val DEFAULT_HARD_SCORE = 100
    /**
     * Floor for a HIGH score. Under the default thresholds a HIGH score is already at least 70, so
     * it only matters when a config lowers highThreshold, e.g. threshold 30 and raw 35 reports 50.
     */
    private const val DEFAULT_HIGH_MIN_SCORE = 50

    /**
     * Used by the cached entry points; caller-supplied configs go through normalizeConfig instead.
     */
    private val DEFAULT_CONFIG = RiskConfig()

    /**
     * Probed with File.exists in checkFiles; one or more existing paths fire emulator_files_hit
     * (35) once, and every match is listed in matched_files.
     */
    private val EMULATOR_FILES = listOf(
        // QEMU & Goldfish
        "/dev/qemu_pipe",            // QEMU Pipe (Host-Guest communication)
        "/dev/socket/qemud",         // QEMU Daemon socket
        "/dev/goldfish_pipe",        // Goldfish Pipe
        "/dev/qemu_trace",           // QEMU Trace
        "/system/lib/libc_malloc_debug_qemu.so", // QEMU hook lib
        "/sys/qemu_trace",           // QEMU Trace
        "/sys/devices/virtual/misc/android_adb", // Virtual ADB device
        "/system/bin/qemu-props",    // QEMU property tool

        // VirtualBox
        "/system/lib/libvboxguest.so", // Virtual Box Guest Additions
        "/system/lib/libvboxsf.so",    // Shared Folders
        "/system/lib/libvbox.so",      // VirtualBox lib
        "/system/bin/vboxservice",     // VirtualBox Daemon
        "/system/bin/vboxsf",          // Shared folder daemon
        "/system/bin/ldinit",
        "/system/bin/ldbox",

        // Nox / MEmu
        "/system/bin/nox-prop",
        "/system/bin/noxd",
        "/system/bin/noxservice",
        "/system/bin/noxcore",
        "/system/lib/libnox.so",
        "/system/lib/libnoxd.so",
        "/system/bin/microvirtd",
        "/system/lib/libmicrovirt.so",
        "/system/bin/memu",
        "/system/bin/memud",

        // Genymotion specific
        "/dev/socket/genyd",
        "/dev/socket/baseband_genyd",
        "/system/bin/qemud"
    )

    // Network related files
    private val NETWORK_FILES = listOf(
        "/sys/class/net/eth0",
        "/sys/class/net/vboxnet0",
        "/sys/class/net/virbr0",
        "/sys/class/net/qemu",
        "/sys/class/net/virtio"
    )

    // 翻译层库关键词（用于快速检测证据）
    private val TRANSLATION_LIB_KEYWORDS = listOf(
        "libhoudini",
        "libndk_translation"
    )

    /**
     * 获取模拟器风险评分结果（同步）。
     *
     * 注意：该方法可能会执行较重的 I/O 操作，请避免在主线程调用。
     *
     * @param context 可选的上下文，用于增强检测（如传感器、应用特征）。
     */
    fun getEmulatorRiskResult(context: Context? = null): RiskResult {
        // Pick the cache matching whether a Context was supplied; a with-Context call never
        // returns the context-free result unchanged.
        val cached = if (context == null) {
            cachedEmulatorRiskResult
        } else {
            cachedEmulatorRiskResultWithContext
        }
        if (cached != null) {
            return cached
        }

        // With a Context and a context-free result already cached, only the Context checks run and
        // are added to it, so Build fields, files, /proc and the network are not scanned again.
        val base = cachedEmulatorRiskResult
        if (context != null && base != null) {
            val merged = mergeResults(
                base,
                RiskCalculator(context, DEFAULT_CONFIG).calculateContextOnly()
            )
            cachedEmulatorRiskResultWithContext = merged
            return merged
        }

        // Nothing usable is cached: run the full check list (Context checks included when context
        // is non-null) and store the result in the matching cache.
        val result = calculateEmulatorRisk(context, DEFAULT_CONFIG)
        if (context == null) {
            cachedEmulatorRiskResult = result
        } else {
            cachedEmulatorRiskResultWithContext = result
        }
        return result
    }

    /**
     * 获取模拟器风险评分结果（同步，带配置）。
     *
     * 说明：使用传入配置覆盖默认阈值/权重/硬信号。
     */
    fun getEmulatorRiskResult(config: RiskConfig): RiskResult {
        // Runs without a Context; the result is not cached.
        return getEmulatorRiskResult(null, config)
    }

    /**
     * 获取模拟器风险评分结果（同步，带配置）。
     *
     * 注意：该方法可能会执行较重的 I/O 操作，请避免在主线程调用。
     *
     * @param context 可选的上下文，用于增强检测（如传感器、应用特征）。
     * @param config 检测配置
     */
    fun getEmulatorRiskResult(context: Context?, config: RiskConfig): RiskResult {
        // Always recomputed and never cached, because the result depends on the supplied config.
        return calculateEmulatorRisk(context, normalizeConfig(config))
    }

    /**
     * 获取模拟器风险评分结果（异步）。
     *
     * 结果将通过 Handler 在主线程回调。
     *
     * @param context 可选的上下文，用于增强检测（如传感器、应用特征）。
     * @param callback 结果回调
     */
    fun getEmulatorRiskResultAsync(context: Context? = null, callback: RiskCallback) {
        // Cache hit: deliver on the main thread without starting a worker thread.
        val cached = if (context == null) {
            cachedEmulatorRiskResult
        } else {
            cachedEmulatorRiskResultWithContext
        }
        if (cached != null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                callback.onRiskResult(cached)
            } else {
                Handler(Looper.getMainLooper()).post { callback.onRiskResult(cached) }
            }
            return
        }

        // Cache miss: each call starts its own thread; getEmulatorRiskResult checks the caches
        // again there, so a result stored meanwhile by another call is reused.
        Thread {
            val result = getEmulatorRiskResult(context)
            Handler(Looper.getMainLooper()).post {
                callback.onRiskResult(result)
            }
        }.start()
    }

    /**
     * 获取模拟器风险评分结果（异步，带配置）。
     *
     * 结果将通过 Handler 在主线程回调。
     *
     * @param context 可选的上下文，用于增强检测（如传感器、应用特征）。
     * @param config 检测配置
     * @param callback 结果回调
     */
    fun getEmulatorRiskResultAsync(context: Context? = null, config: RiskConfig, callback: RiskCallback) {
        // No cache is read or written here; every call starts a thread and runs the full
        // calculation.
        Thread {
            val result = calculateEmulatorRisk(context, normalizeConfig(config))
            Handler(Looper.getMainLooper()).post {
                callback.onRiskResult(result)
            }
        }.start()
    }

    private fun normalizeConfig(config: RiskConfig): RiskConfig {
        // Map addition lets caller entries override defaults key by key while omitted signals keep
        // their default weight. Example: weights = mapOf("abi_x86" to 0) stops that signal adding
        // points, but it still forces HIGH while it stays in hardSignals. Only weights are merged;
        // the other fields are used as given.
        return config.copy(weights = DEFAULT_WEIGHTS + config.weights)
    }

    private fun mergeResults(base: RiskResult, extra: RiskResult): RiskResult {
        // Scores are summed and clipped, e.g. base 60 plus context-only 16 gives 76 (HIGH), and 90
        // plus 18 gives 100. Hit lists are concatenated, and on a duplicate detail key the
        // context-only value wins.
        val score = (base.score + extra.score).coerceIn(0, 100)
        val hits = base.hitSignals + extra.hitSignals
        val details = base.details + extra.details
        // 合并后按默认阈值重新计算等级
        val level = when {
            score >= DEFAULT_HIGH_THRESHOLD -> RiskLevel.HIGH
            score >= DEFAULT_MEDIUM_THRESHOLD -> RiskLevel.MEDIUM
            else -> RiskLevel.LOW
        }
        val adjustedScore = if (level == RiskLevel.HIGH) maxOf(score, DEFAULT_HIGH_MIN_SCORE) else score
        return RiskResult(adjustedScore, level, hits, details)
    }

    private fun calculateEmulatorRisk(context: Context?, config: RiskConfig): RiskResult {
        // Only logs a warning; the calculation still runs on the main thread and blocks it until
        // done.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            SDKLog.w(
                "EmulatorRiskManager",
                "Warning: Emulator risk calculation is heavy and running on Main Thread! Please use getEmulatorRiskResultAsync() or call this in a background thread."
            )
        }
        return RiskCalculator(context, config).calculate()
    }

    /**
     * The reflective lookup runs once. If it fails, the null is kept and every readSystemProp returns
     * null for the life of the process.
     */
    private val systemPropertiesGetMethod by lazy {
        // Reflection is used because SystemProperties is a hidden platform class not exposed in
        // the public SDK.
        try {
            val clazz = Class.forName("android.os.SystemProperties")
            clazz.getMethod("get", String::class.java)
        } catch (t: Throwable) {
            null
        }
    }

    /** 读取系统属性（通过反射 SystemProperties.get）。 */
    private fun readSystemProp(name: String): String? {
        // Any failure yields null, and non-null values are trimmed; callers treat null like an
        // empty string, so a property that cannot be read never matches a pattern.
        return try {
            systemPropertiesGetMethod?.invoke(null, name) as? String
        } catch (t: Throwable) {
            null
        }?.trim()
    }

    /**
     * 安全读取文件内容，发生异常时返回空字符串；文件过大时只读取开头部分。
     *
     * @param path 文件路径
     */
    private fun safeReadFile(path: String): String {
        // Any exception returns an empty string, which every caller treats as no evidence.
        return try {
            val file = File(path)
            // Files reporting at most 1 MiB, which includes /proc pseudo-files that report a
            // length of 0, take the readText branch and are read whole.
            if (file.length() > 1024 * 1024) {
                BufferedReader(InputStreamReader(file.inputStream(), Charsets.UTF_8)).use { reader ->
                    val sb = StringBuilder()
                    val buffer = CharArray(1024)
                    var read: Int
                    var total = 0
                    while (reader.read(buffer).also { read = it } != -1) {
                        sb.append(buffer, 0, read)
                        total += read
                        // Reading stops once at least 20 480 chars are gathered; since each read
                        // adds at most 1024, the returned prefix stays under 21 504 chars.
                        if (total >= 1024 * 20) {
                            break
                        }
                    }
                    sb.toString()
                }
            } else {
                file.inputStream().bufferedReader().use { it.readText() }
            }
        } catch (t: Throwable) {
            ""
        }
    }

    /**
     * 读取 /proc/self/maps 检测翻译层库。
     *
     * 返回命中的库名关键词列表。
     */
    private fun getTranslationLibMatches(): List<String> {
        // Each line of this process's memory map is lowercased and tested against every keyword;
        // the LinkedHashSet keeps each keyword once, in first-seen order. An unreadable maps file
        // gives an empty list, meaning no hit.
        return try {
            val matches = LinkedHashSet<String>()
            File("/proc/self/maps").inputStream().bufferedReader().useLines { lines ->
                lines.forEach { line ->
                    val lower = line.lowercase()
                    for (keyword in TRANSLATION_LIB_KEYWORDS) {
                        if (lower.contains(keyword)) {
                            matches.add(keyword)
                        }
                    }
                }
            }
            matches.toList()
        } catch (t: Throwable) {
            emptyList()
        }
    }

    /** 风险评分核心实现（内部使用）。 */
    private class RiskCalculator(
        private val context: Context?,
        private val config: RiskConfig
    ) {
        /**
         * Accumulators filled by addIf during one calculate or calculateContextOnly run; running a
         * second pass on the same instance would count every signal again.
         */
        private var score = 0
        private val hits = ArrayList<String>()
        /**
         * The hits that are also in config.hardSignals; when non-empty, buildResult switches to
         * the hard score.
         */
        private val hardHits = ArrayList<String>()
        /**
         * Insertion-ordered; when several signals share a key, such as fingerprint or
         * camera_count, the later write replaces the earlier value.
         */
        private val details = LinkedHashMap<String, String>()

        /**
         * Carries the three cpuinfo verdicts back to checkCpu; each detail string is empty when
         * its flag is false.
         */
        private data class CpuInfoCheckResult(
            val keywordHits: List<String>,
            val archMismatch: Boolean,
            val archMismatchDetail: String,
            val coreAbnormal: Boolean,
            val coreAbnormalDetail: String
        )

        /**
         * Read at most once per calculator and shared by checkCpuX86 and checkCpuInfoAnomaly; an
         * unreadable file becomes an empty string.
         */
        private val cpuInfo: String by lazy { safeReadFile("/proc/cpuinfo") }
        private val cpuInfoLower: String by lazy { cpuInfo.lowercase() }

        /**
         * Runs only the Context checks; with a null context nothing fires and the result is score
         * 0, LOW.
         */
        fun calculateContextOnly(): RiskResult {
            checkContextRelated()
            return buildResult()
        }

        /**
         * Score is a plain sum, so call order affects only the order of hits and details and which
         * write wins on a shared detail key.
         */
        fun calculate(): RiskResult {
            checkBuildManifest()
            checkCpu()
            checkSystemProperties()
            checkKeywordsInDeviceInfo()
            checkFiles()
            checkNetwork()
            checkContextRelated()

            return buildResult()
        }

        private fun buildResult(): RiskResult {
            // Any hard hit overrides the weighted total: e.g. a raw score of 12 with abi_x86 hit
            // returns hardScore 100 and HIGH, while hits still lists every signal that fired.
            if (hardHits.isNotEmpty()) {
                details["hard_hit_signals"] = hardHits.joinToString(",")
                return RiskResult(
                    score = config.hardScore.coerceIn(0, 100),
                    level = RiskLevel.HIGH,
                    hitSignals = hits,
                    details = details
                )
            }

            // Clip before comparing with thresholds, e.g. a raw 143 becomes 100.
            val finalScore = score.coerceIn(0, 100)
            val highMin = config.highMinScore.coerceIn(0, 100)
            val level = when {
                finalScore >= config.highThreshold -> RiskLevel.HIGH
                finalScore >= config.mediumThreshold -> RiskLevel.MEDIUM
                else -> RiskLevel.LOW
            }
            // Raise a HIGH score to at least highMin; MEDIUM and LOW scores are reported
            // unchanged.
            val adjustedScore = if (level == RiskLevel.HIGH) {
                maxOf(finalScore, highMin)
            } else {
                finalScore
            }
            return RiskResult(
                score = adjustedScore,
                level = level,
                hitSignals = hits,
                details = details
            )
        }

        /**
         * Every check reports here. A true condition records the signal in hits, and also in
         * hardHits if configured as hard; it adds the weight only when the weight is positive, and
         * stores a detail only when both key and value are given. A false condition changes
         * nothing, and a signal fired twice is listed and weighted twice.
         */
        private fun addIf(
            condition: Boolean,
            signal: String,
            detailKey: String? = null,
            detailValue: String? = null
        ) {
            if (!condition) {
                return
            }
            hits.add(signal)
            if (config.hardSignals.contains(signal)) {
                hardHits.add(signal)
            }
            val weight = config.weights[signal] ?: 0
            if (weight > 0) {
                score += weight
            }
            if (detailKey != null && detailValue != null) {
                details[detailKey] = detailValue
            }
        }

        /**
         * 基于 Build 清单信息的启发式检测。
         *
         * 覆盖指纹、品牌设备、硬件板型、构建标签等常见模拟器特征。
         */
        private fun checkBuildManifest() {
            // Null Build fields become empty strings and never match; tests are case-insensitive
            // substring checks on lowercased copies, while details keep the original text.
            val fingerprint = Build.FINGERPRINT?.lowercase() ?: ""
            val model = Build.MODEL?.lowercase() ?: ""
            val brand = Build.BRAND?.lowercase() ?: ""
            val device = Build.DEVICE?.lowercase() ?: ""
            val product = Build.PRODUCT?.lowercase() ?: ""
            val manufacturer = Build.MANUFACTURER?.lowercase() ?: ""
            val hardware = Build.HARDWARE?.lowercase() ?: ""
            val board = Build.BOARD?.lowercase() ?: ""
            val bootloader = Build.BOOTLOADER?.lowercase() ?: ""
            val host = Build.HOST?.lowercase() ?: ""
            val tags = Build.TAGS?.lowercase() ?: ""

            val fingerprintGenericPrefix = fingerprint.startsWith("generic")
            addIf(fingerprintGenericPrefix, "fingerprint_generic_prefix", "fingerprint", Build.FINGERPRINT ?: "")

            // Prefix and contains are exclusive: "generic/sdk_x86/..." scores 20 via the prefix
            // and "google/generic_x86/..." 15 via contains; fingerprint_unknown can add 10 on top,
            // and all three write the same fingerprint detail.
            val fingerprintGeneric = !fingerprintGenericPrefix && fingerprint.contains("generic")
            addIf(fingerprintGeneric, "fingerprint_generic_contains", "fingerprint", Build.FINGERPRINT ?: "")

            val fingerprintUnknown = fingerprint.contains("unknown")
            addIf(fingerprintUnknown, "fingerprint_unknown", "fingerprint", Build.FINGERPRINT ?: "")

            // 模拟器常见型号特征
            val modelEmulator = model.contains("google_sdk") || model.contains("emulator") || model.contains("android sdk built for")
            addIf(modelEmulator, "model_emulator_pattern", "model", Build.MODEL ?: "")

            // Brand and device must both start with generic; one of them alone does not fire.
            val genericBrandDevice = brand.startsWith("generic") && device.startsWith("generic")
            addIf(genericBrandDevice, "brand_device_generic", "brand_device", "${Build.BRAND}/${Build.DEVICE}")

            // 模拟器常见 product 特征，如 sdk_gphone
            val productEmulator = product.contains("sdk") || product.contains("emulator") || product.contains("simulator") || product.contains("google_sdk") || product.contains("sdk_gphone")
            // The "sdk" test alone already matches google_sdk and sdk_gphone, so any product name
            // containing sdk fires this 25-point signal.
            addIf(productEmulator, "product_emulator_pattern", "product", Build.PRODUCT ?: "")

            // manufacturer 为 Genymotion 或 unknown
            val manufacturerGenymotion = manufacturer.contains("genymotion") || manufacturer.contains("unknown")
            addIf(manufacturerGenymotion, "manufacturer_genymotion_unknown", "manufacturer", Build.MANUFACTURER ?: "")

            val hardwareEmulator = hardware.contains("goldfish") || hardware.contains("ranchu") || hardware.contains("vbox86") || hardware.contains("vbox86p")
            addIf(hardwareEmulator, "hardware_emulator", "hardware", Build.HARDWARE ?: "")

            val boardEmulator = board.contains("goldfish") || board.contains("ranchu") || board.contains("vbox86") || board.contains("vbox86p")
            addIf(boardEmulator, "board_emulator", "board", Build.BOARD ?: "")

            val bootloaderUnknown = bootloader.contains("unknown")
            addIf(bootloaderUnknown, "bootloader_unknown", "bootloader", Build.BOOTLOADER ?: "")

            val hostSuspicious = host.contains("android-build") || host.contains("buildhost")
            addIf(hostSuspicious, "host_buildhost", "host", Build.HOST ?: "")

            val testKeys = tags.contains("test-keys")
            addIf(testKeys, "build_tags_test_keys", "tags", Build.TAGS ?: "")
        }

        /**
         * CPU 与指令集检测。
         */
        private fun checkCpu() {
            // abi_x86 is a default hard signal, so x86 ABIs or x86-looking cpuinfo make the result
            // HIGH regardless of the other checks.
            val hasX86 = checkCpuX86()

            // CPU Info 深度检测
            val cpuInfoResult = checkCpuInfoAnomaly()

            addIf(hasX86, "abi_x86", "abi", Build.SUPPORTED_ABIS?.joinToString(",") ?: "")
            addIf(
                cpuInfoResult.keywordHits.isNotEmpty(),
                "cpuinfo_keywords_hit",
                "cpuinfo_keywords",
                cpuInfoResult.keywordHits.joinToString(",")
            )
            addIf(
                cpuInfoResult.archMismatch,
                "cpuinfo_arch_mismatch",
                "cpuinfo_arch_mismatch",
                cpuInfoResult.archMismatchDetail
            )
            addIf(
                cpuInfoResult.coreAbnormal,
                "cpuinfo_core_abnormal",
                "cpuinfo_core_abnormal",
                cpuInfoResult.coreAbnormalDetail
            )
        }

        /**
         * 系统属性检测（qemu/build props）。
         */
        private fun checkSystemProperties() {
            // Only an exact "1" counts for the three qemu flags; an absent property or failed
            // reflection reads as null and does not.
            val qemuKernel = readSystemProp("ro.kernel.qemu") == "1"
            val qemuBoot = readSystemProp("ro.boot.qemu") == "1"
            val qemuHardware = readSystemProp("ro.hardware.qemu") == "1"
            val characteristics = readSystemProp("ro.build.characteristics")?.lowercase() ?: ""
            val flavor = readSystemProp("ro.build.flavor")?.lowercase() ?: ""
            val gles = readSystemProp("qemu.gles")?.lowercase() ?: ""
            val serial = readSystemProp("ro.serialno")?.lowercase() ?: ""

            addIf(qemuKernel, "qemu_kernel", "qemu_kernel", "true")
            addIf(qemuBoot, "qemu_boot", "qemu_boot", "true")
            addIf(qemuHardware, "hardware_qemu", "hardware_qemu", "true")
            // Detail values are read again without lowercasing so the details show the raw
            // property text.
            addIf(
                characteristics.contains("emulator"),
                "build_characteristics_emulator",
                "build_characteristics",
                readSystemProp("ro.build.characteristics") ?: ""
            )
            addIf(
                flavor.contains("vbox") || flavor.contains("sdk") || flavor.contains("emulator"),
                "build_flavor_emulator",
                "build_flavor",
                readSystemProp("ro.build.flavor") ?: ""
            )
            // qemu.gles fires on any non-empty value.
            addIf(gles.isNotEmpty(), "qemu_gles", "qemu_gles", readSystemProp("qemu.gles") ?: "")
            // A null serial becomes empty, so an absent or unreadable ro.serialno fires
            // serial_emulator_unknown (2 points).
            addIf(
                serial.isEmpty() || serial == "unknown" || serial.contains("emulator"),
                "serial_emulator_unknown",
                "serial",
                readSystemProp("ro.serialno") ?: ""
            )
        }

        /**
         * 设备信息关键词检测（Build + Props）。
         */
        private fun checkKeywordsInDeviceInfo() {
            // Null fields are dropped, and the rest are lowercased and joined with spaces, so
            // checkKeywordHit matches substrings across the whole text; any field containing sdk
            // or x86 is enough.
            val fields = listOfNotNull(
                Build.FINGERPRINT,
                Build.MODEL,
                Build.MANUFACTURER,
                Build.BRAND,
                Build.DEVICE,
                Build.PRODUCT,
                Build.HARDWARE,
                Build.BOARD,
                Build.BOOTLOADER,
                Build.HOST,
                Build.TAGS
            ).map { it.lowercase() }
            val fieldHit = checkKeywordHit(fields.joinToString(" "))
            // No detail is recorded for this signal, only the hit and its 6 points.
            addIf(fieldHit, "build_keywords_hit")

            val propSamples = listOf(
                "ro.product.manufacturer",
                "ro.product.model",
                "ro.product.device",
                "ro.product.name",
                "ro.product.brand",
                "ro.hardware",
                "ro.boot.hardware",
                "ro.board.platform",
                "ro.build.host",
                "ro.bootloader",
                "ro.build.flavor",
                "ro.serialno"
            ).mapNotNull { key -> readSystemProp(key)?.lowercase() }
            // Properties reading as null are skipped; the joined text is stored as the props_text
            // detail while only the boolean match is scored.
            val propText = propSamples.joinToString(" ")
            val propHit = checkKeywordHit(propText)
            addIf(propHit, "prop_keywords_hit", "props_text", propText)

            // 雷电/夜神 关键词单独统计
            val combined = fields + propSamples
            val leidianKeywords = listOf("ldplayer", "leidian", "changzhi")
            val noxKeywords = listOf("nox", "noxplayer", "bignox")
            addIf(
                combined.any { value -> leidianKeywords.any { value.contains(it) } },
                "leidian_keywords_hit"
            )
            addIf(
                combined.any { value -> noxKeywords.any { value.contains(it) } },
                "nox_keywords_hit"
            )
        }

        /**
         * 文件特征检测（调试节点、QEMU、VBox 等）。
         */
        private fun checkFiles() {
            val filesHit = EMULATOR_FILES.filter { path -> File(path).exists() }
            addIf(filesHit.isNotEmpty(), "emulator_files_hit", "matched_files", filesHit.joinToString(","))

            // translation_lib_hit is a default hard signal, so a houdini or ndk-translation
            // mapping alone yields HIGH.
            val translationHit = getTranslationLibMatches()
            addIf(translationHit.isNotEmpty(), "translation_lib_hit", "translation_libs", translationHit.joinToString(","))
        }

        /**
         * 网络特征检测（接口、虚拟设备、sysfs）。
         */
        private fun checkNetwork() {
            // Existing NETWORK_FILES entries such as eth0 fire network_sysfs_hit; interface names
            // are checked separately below, so a device with eth0 can score both 8-point signals.
            val netSysfsHit = NETWORK_FILES.filter { path -> File(path).exists() }
            addIf(netSysfsHit.isNotEmpty(), "network_sysfs_hit", "matched_net_sysfs", netSysfsHit.joinToString(","))

            val netifsHit = getNetworkInterfaceMatches()
            addIf(netifsHit.isNotEmpty(), "network_interface_hit", "matched_netifs", netifsHit.joinToString(","))

            // Absence of the wlan0 sysfs entry adds 1 point.
            addIf(!File("/sys/class/net/wlan0").exists(), "wlan_missing")

            // Read through safeReadFile, so an unreadable /proc/tty/drivers yields no hit rather
            // than an error.
            val ttyDrivers = safeReadFile("/proc/tty/drivers").lowercase()
            val ttyHit = listOf("goldfish", "qemu", "ranchu").filter { ttyDrivers.contains(it) }
            addIf(ttyHit.isNotEmpty(), "tty_drivers_emulator", "tty_drivers_hit", ttyHit.joinToString(","))
        }

        /**
         * 需要 Context 的补充检测（包名/进程特征、传感器、相机、电话）。
         */
        private fun checkContextRelated() {
            // Without a Context every check here is skipped. Each probe below runs in its own
            // runCatching, so an exception ends only that probe, and signals it added before
            // throwing remain counted.
            val ctx = context ?: return

            // App 应用特征检测
            val pkgProcHits = getPackageProcessHitKeywords(ctx)
            addIf(pkgProcHits.isNotEmpty(), "pkgproc_keywords_hit", "pkgproc_hits", pkgProcHits.joinToString(","))

            // Sensors 检测（缺少关键传感器或传感器数量偏低）
            runCatching {
                // A null SensorManager gives count 0 and marks all four sensors missing, 8+6+2+2 =
                // 18 points; a count of 0 does not fire sensor_count_low, which needs 1 to 5
                // sensors.
                val sensorManager = ctx.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
                val sensorCount = sensorManager?.getSensorList(Sensor.TYPE_ALL)?.size ?: 0
                val missing = mutableListOf<String>()
                val required = mapOf(
                    Sensor.TYPE_ACCELEROMETER to "accelerometer",
                    Sensor.TYPE_GYROSCOPE to "gyroscope",
                    Sensor.TYPE_PROXIMITY to "proximity",
                    Sensor.TYPE_LIGHT to "light"
                )
                required.forEach { (type, key) ->
                    val hasSensor = sensorManager?.getDefaultSensor(type) != null
                    if (!hasSensor) {
                        missing.add(key)
                        addIf(true, "missing_sensor_$key")
                    }
                }
                if (missing.isNotEmpty()) {
                    details["missing_sensors"] = missing.joinToString(",")
                }
                // sensor_count is always recorded; a low count writes the same value again through
                // addIf.
                details["sensor_count"] = sensorCount.toString()
                if (sensorCount in 1..5) {
                    addIf(true, "sensor_count_low", "sensor_count", sensorCount.toString())
                }
            }

            // Camera 特征检测（无摄像头或 camera 列表为空）
            runCatching {
                // camera_missing and camera_count_zero are exclusive (6 points each): the feature
                // flag decides which branch runs.
                val hasCamera = ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
                if (!hasCamera) {
                    addIf(true, "camera_missing", "camera_count", "0")
                } else {
                    val cameraManager = ctx.getSystemService(Context.CAMERA_SERVICE) as? CameraManager
                    // A failure listing camera IDs counts as zero cameras.
                    val cameraCount = runCatching { cameraManager?.cameraIdList?.size ?: 0 }.getOrDefault(0)
                    details["camera_count"] = cameraCount.toString()
                    if (cameraCount == 0) {
                        addIf(true, "camera_count_zero", "camera_count", "0")
                    }
                }
            }

            // Telephony 特征检测（Wi-Fi-only 或 telephony 缺失）
            runCatching {
                val hasTelephonyFeature = ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
                val telephony = ctx.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                // A phone needs the telephony feature and a phone type other than PHONE_TYPE_NONE;
                // with the feature present but no TelephonyManager, null differs from
                // PHONE_TYPE_NONE, so the device still counts as a phone.
                val isPhone = hasTelephonyFeature && telephony?.phoneType != TelephonyManager.PHONE_TYPE_NONE
                if (!isPhone) {
                    addIf(true, "telephony_none", "telephony", "none")
                } else {
                    details["telephony"] = "present"
                }
            }
        }

        /** 关键词命中检测（不区分大小写）。 */
        private fun checkKeywordHit(text: String): Boolean {
            // Plain substring tests on text the callers have already lowercased, so short keywords
            // match inside longer words, e.g. "x86" inside "x86_64" and "sdk" inside any name
            // containing it.
            val keywords = listOf(
                "generic",
                "sdk",
                "emulator",
                "goldfish",
                "ranchu",
                "x86",
                "genymotion",
                "vbox",
                "vbox86p",
                "nox",
                "noxplayer",
                "bignox",
                "bluestacks",
                "ldplayer",
                "leidian",
                "changzhi",
                "microvirt",
                "memu",
                "droid4x",
                "andy",
                "duos"
            )
            return keywords.any { text.contains(it) }
        }

        /** 包名与进程关键词检测。 */
        private fun getPackageProcessHitKeywords(context: Context): List<String> {
            // Keywords are matched as substrings of the space-joined, lowercased names of the
            // running app processes that ActivityManager returns; a failure or null manager gives
            // empty text and no hits.
            val keywords = listOf(
                "ldplayer",
                "leidian",
                "changzhi",
                "nox",
                "noxplayer",
                "bignox",
                "bluestacks",
                "genymotion",
                "vbox",
                "microvirt",
                "memu",
                "droid4x",
                "andy",
                "duos"
            )
            val hits = ArrayList<String>()

            val processText = runCatching {
                val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                am?.runningAppProcesses?.joinToString(" ") { it.processName?.lowercase() ?: "" } ?: ""
            }.getOrDefault("")

            // 包名文本当前为空，仅进程名参与匹配
            val packageText = ""

            keywords.forEach { key ->
                if ((packageText.isNotEmpty() && packageText.contains(key)) || processText.contains(key)) {
                    hits.add(key)
                }
            }

            return hits
        }

        /** 网络接口命中特征检测。 */
        private fun getNetworkInterfaceMatches(): List<String> {
            // A null enumeration or any exception means no hits; names starting with eth or
            // containing a listed virtual-adapter marker, such as eth0 or vboxnet0, are returned.
            return try {
                val interfaces = NetworkInterface.getNetworkInterfaces() ?: return emptyList()
                Collections.list(interfaces)
                    .mapNotNull { it.name?.lowercase() }
                    .filter { name ->
                        name.startsWith("eth") ||
                            name.contains("vbox") ||
                            name.contains("qemu") ||
                            name.contains("virtio") ||
                            name.contains("vmnet") ||
                            name.contains("vnic")
                    }
            } catch (t: Throwable) {
                emptyList()
            }
        }

        /** 读取 wlan0 MAC（优先 sysfs，其次 NetworkInterface）。 */
        private fun getWlanMacAddress(): String {
            val sysMac = safeReadFile("/sys/class/net/wlan0/address").trim()
            if (sysMac.isNotEmpty()) {
                return sysMac
            }
            return try {
                val iface = NetworkInterface.getByName("wlan0") ?: return ""
                val bytes = iface.hardwareAddress ?: return ""
                bytes.joinToString(":") { String.format("%02X", it) }
            } catch (t: Throwable) {
                ""
            }
        }

        /** 模拟器或无效 MAC 地址特征判断。 */
        private fun isInvalidMac(mac: String): Boolean {
            if (mac.isBlank()) return true
            val lower = mac.lowercase()
            if (lower == "02:00:00:00:00:00") return true
            if (lower == "00:90:4c:11:22:33") return true
            return lower.all { it == '0' || it == ':' }
        }

        /** CPU 指令集/厂商特征检测（如 x86）。 */
        private fun checkCpuX86(): Boolean {
            // Any supported ABI containing x86 is enough; otherwise cpuinfo mentioning intel, amd
            // or x86 anywhere also counts, so with a blank cpuinfo only the ABI list decides.
            val abis = Build.SUPPORTED_ABIS?.joinToString(",") ?: ""
            val abisLower = abis.lowercase()
            if (abisLower.contains("x86")) return true
            return cpuInfoLower.contains("intel") || cpuInfoLower.contains("amd") || cpuInfoLower.contains("x86")
        }

        /**
         * CPU Info 深度检测。
         *
         * @return CPU 检测结果
         */
        private fun checkCpuInfoAnomaly(): CpuInfoCheckResult {
            // An empty or unreadable cpuinfo turns off all three cpuinfo signals.
            if (cpuInfo.isBlank()) {
                return CpuInfoCheckResult(
                    keywordHits = emptyList(),
                    archMismatch = false,
                    archMismatchDetail = "",
                    coreAbnormal = false,
                    coreAbnormalDetail = ""
                )
            }

            // Hits keep this order; "virtual" also matches wherever "virtualbox" does, so such
            // text reports both keywords.
            val keywordHits = listOf(
                "goldfish",
                "ranchu",
                "qemu",
                "virtualbox",
                "virtual",
                "intel",
                "amd",
                "x86"
            ).filter { cpuInfoLower.contains(it) }

            val abis = Build.SUPPORTED_ABIS?.joinToString(",") ?: ""
            val abisLower = abis.lowercase()
            val abiHasArm = abisLower.contains("armeabi") || abisLower.contains("arm64")
            val abiHasX86 = abisLower.contains("x86")
            val cpuInfoHasArm = cpuInfoLower.contains("arm") || cpuInfoLower.contains("aarch64")
            val cpuInfoHasX86 = cpuInfoLower.contains("intel") ||
                cpuInfoLower.contains("amd") ||
                cpuInfoLower.contains("x86")
            // Example: ABIs "arm64-v8a,armeabi-v7a" with cpuinfo containing "GenuineIntel" sets
            // abiHasArm and cpuInfoHasX86, giving detail "abis=arm64-v8a,armeabi-v7a;cpuinfo=x86";
            // when cpuinfo shows both families, the detail says x86.
            val archMismatch = (abiHasArm && cpuInfoHasX86) || (abiHasX86 && cpuInfoHasArm)
            val archMismatchDetail = if (archMismatch) {
                "abis=$abisLower;cpuinfo=${if (cpuInfoHasX86) "x86" else "arm"}"
            } else {
                ""
            }

            // Counts lines such as "processor : 3" at line start; when none match, the runtime's
            // available processor count is used instead.
            val processorMatches = Regex("(?m)^\\s*processor\\s*:\\s*\\d+").findAll(cpuInfo).count()
            val coreCount = if (processorMatches > 0) processorMatches else Runtime.getRuntime().availableProcessors()
            // A count of 16 or more, or one that is not positive, is abnormal: 8 processor lines
            // pass, while 16 fire cpuinfo_core_abnormal for 6 points.
            val coreAbnormal = coreCount <= 0 || coreCount >= 16
            val coreAbnormalDetail = if (coreAbnormal) {
                "cores=$coreCount"
            } else {
                ""
            }

            return CpuInfoCheckResult(
                keywordHits = keywordHits,
                archMismatch = archMismatch,
                archMismatchDetail = archMismatchDetail,
                coreAbnormal = coreAbnormal,
                coreAbnormalDetail = coreAbnormalDetail
            )
        }
    }
}
