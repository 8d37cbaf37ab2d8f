/*
 * Loads the app_info asset once, turns it into a key/value AppInfo, and keeps it in a process-wide
 * cache that the static accessors read. Loading goes from readRaw to either the caller's Decryptor
 * or the built-in Base64 + AES-CBC decrypt (with a plain-text fallback), then to parse. Any
 * failure along that path yields an empty AppInfo rather than an exception. The cache is a
 * volatile field written under cacheLock: init always replaces it, read fills it only when empty,
 * and clearCache resets it. The game_info builders merge cached values with AppConfig and package
 * fallbacks, and the encrypt helpers pass results to RequestParamEncryptor, turning failures into
 * an empty string.
 */
package com.selteto.common.util

import android.content.Context
import android.util.Base64
import com.selteto.common.AppConfig
import com.selteto.common.Common
import com.selteto.common.helper.PackageHelper
import com.selteto.common.model.DeviceInfo
import com.selteto.common.net.RequestParamEncryptor
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

object AppInfoUtil {

    @Volatile
    private var cachedAppInfo: AppInfo? = null
    private val cacheLock = Any()

    /**
     * 解密回调 — 实现方对 app_info 文件的原始字节完成解密，将明文 content（KEY=VALUE 串）返回。
     */
    fun interface Decryptor {
        /** @return 解密后的明文 content，例如 `KEY1=VALUE1,KEY2,KEY3=`；返回 null 时改用默认解密，抛异常时结果为空 AppInfo */
        fun decrypt(bytes: ByteArray): String?
    }

    /** app_info 内的常用 Key 常量 **/
    const val KEY_BUILD_ID = "build_id"
    const val KEY_REGION = "region"
    const val KEY_ENV = "env"
    const val KEY_CHANNEL = "channel"
    const val KEY_CLIENT_VERSION = "client_version"
    const val KEY_UWA = "UWA"
    const val KEY_GAME_ID = "game_id"
    const val KEY_CONFIG_URL = "config_url"
    const val KEY_FEEDBACK_URL = "feedback_url"

    /**
     * 解析后的 app_info 内容容器。
     * [values] 是按 KEY=VALUE 切分后的映射，[rawContent] 是解密后的原始字符串，都可能为空。
     */
    data class AppInfo(
        val values: Map<String, String> = emptyMap(),
        val rawContent: String = ""
    ) {
        /**
         * Each shortcut goes through get, so a missing key reads as an empty string, never null.
         */
        val buildId: String get() = get(KEY_BUILD_ID)
        val region: String get() = get(KEY_REGION)
        val env: String get() = get(KEY_ENV)
        val channel: String get() = get(KEY_CHANNEL)
        val clientVersion: String get() = get(KEY_CLIENT_VERSION)
        val uwa: String get() = get(KEY_UWA)
        val gameId: String get() = get(KEY_GAME_ID)
        val configUrl: String get() = get(KEY_CONFIG_URL)
        val feedbackUrl: String get() = get(KEY_FEEDBACK_URL)

        /**
         * Returns true when parsing kept no pair, which is also the result of a missing asset, a
         * throwing decryptor or blank content.
         */
        fun isEmpty(): Boolean = values.isEmpty()
        /** 取不到时返回 ""，不会抛异常，结构上稳定 */
        operator fun get(key: String): String = values[key].orEmpty()
        /** 取不到时返回 null，方便调用方区分"空串"与"无此 Key" */
        fun getOrNull(key: String): String? = values[key]
    }

    /** 读取 assets/app_info 并解密后写入缓存；[decryptor] 为空时走默认解密 */
    @JvmStatic
    @JvmOverloads
    fun init(context: Context, decryptor: Decryptor? = null): AppInfo {
        // Load runs outside the lock, so two concurrent init calls both read the asset and the
        // last writer wins; unlike read, this replaces any existing cache.
        val info = load(context, decryptor)
        synchronized(cacheLock) { cachedAppInfo = info }
        return info
    }

    /**
     * 便捷读取入口：取不到 app_info（未 init / 读失败 / 解析失败）时一律返回空串，
     * 不会抛异常。常量类型固定是 String，调用方不需要做 null 处理。
     *
     * 使用示例：
     * ```
     * val region = AppInfoUtil.get(AppInfoUtil.KEY_REGION)
     * ```
     */
    @JvmStatic
    fun get(key: String): String = read().get(key)

    /** 同 [get]，但取不到时返回 null，无此 Key 与"值为空"可区分 */
    @JvmStatic
    fun getOrNull(key: String): String? = read().getOrNull(key)

    /**
     * 优先读缓存；缓存未建立时用 [context] 读取并写入缓存：
     * 资源读取走 [context.applicationContext]，不污染调用方持有的 ctx；
     * 解密按 Base64+AES-CBC+PKCS7 默认解密，失败则按明文处理。
     *
     * 建议在 SDK 初始化完成后第一时间调用 `AppInfoUtil.init(context, decryptor)`，
     * 之后所有地方再调用 `AppInfoUtil.get(key)` / `AppInfoUtil.current()` 即可，
     * 不必每次都传 context。
     */
    @JvmStatic
    fun get(context: Context, key: String): String = read(context).get(key)

    /** 返回当前缓存的 [AppInfo]；缓存未建立时退化为 [read] */
    @JvmStatic
    fun current(): AppInfo = read()

    /** 返回当前 AppInfo 的解密明文 content */
    @JvmStatic
    fun getDecryptedAppInfoContent(): String = read().rawContent

    /** 返回当前解密明文 content 加密后的 URL 编码形式，失败时返回空串 */
    @JvmStatic
    fun getUrlEncodedDecryptedAppInfoContent(): String {
        return encryptUrlEncoded("game_info_string", getDecryptedAppInfoContent())
    }

    /** 返回当前设备 ID 加密后的 URL 编码形式，失败时返回空串 */
    @JvmStatic
    fun getUrlEncodedDeviceId(): String {
        return encryptUrlEncoded("did", resolveDeviceId())
    }

    /**
     * 构建 game_info JSON：字段名固定，值取 app_info 已解密内容，取不到时使用上下文兜底。
     * 同名字段 target_platform/region/env/channel/game_id/client_version。
     */
    @JvmStatic
    fun buildGameInfo(): JSONObject {
        val cfg = AppConfig.getInstance()
        return buildGameInfo(fallbackGameId = cfg.appId, fallbackChannel = resolveChannel())
    }

    /**
     * 构建 game_info JSON，调用方可显式传入兜底 gameId / channel，
     * 用于 app_info 未覆盖该字段时由业务侧提供默认值。
     */
    @JvmStatic
    fun buildGameInfo(fallbackGameId: String?, fallbackChannel: String?): JSONObject {
        val info = current()
        val cfg = AppConfig.getInstance()
        return JSONObject().apply {
            put("target_platform", "Android")
            put("region", defaultIfEmpty(info.region, "cn"))
            put("env", defaultIfEmpty(info.env, if (cfg.getIsDev()) "dev" else "prod"))
            // Channel precedence is the app_info channel, then cfg.channel, then fallbackChannel,
            // then an empty string.
            put("channel", defaultIfEmpty(info.channel, defaultIfEmpty(cfg.channel, fallbackChannel)))
            // Only a non-empty app_info game_id reaches the parse. For example, game_id=abc gives
            // 0 without trying fallbackGameId, while a missing game_id parses fallbackGameId, so
            // "1001" gives 1001.
            put("game_id", parseIntOrDefault(defaultIfEmpty(info.gameId, fallbackGameId), 0))
            put("client_version", defaultIfEmpty(info.clientVersion, PackageHelper.getAppVersion()))
        }
    }

    /** 返回 game_info JSON 字符串：取不到时使用默认兜底值。 */
    @JvmStatic
    fun getGameInfoContent(): String = buildGameInfo().toString()

    /** 返回 game_info JSON 字符串加密后的 URL 编码形式：取不到时使用默认兜底值。 */
    @JvmStatic
    fun getUrlEncodedGameInfoContent(): String {
        return encryptUrlEncoded("game_info", getGameInfoContent())
    }

    /** 返回 game_info JSON 字符串加密后的 URL 编码形式：显式传入兜底 gameId / channel。 */
    @JvmStatic
    fun getUrlEncodedGameInfoContent(fallbackGameId: String?, fallbackChannel: String?): String {
        val content = buildGameInfo(fallbackGameId, fallbackChannel).toString()
        return encryptUrlEncoded("game_info", content)
    }

    /** 只读路径：返回 app_info 的解密明文 content */
    @JvmStatic
    fun getDecryptedAppInfoContent(context: Context): String = read(context).rawContent

    /** 强制清空缓存，下次 read 会重新解密 */
    @JvmStatic
    fun clearCache() = synchronized(cacheLock) { cachedAppInfo = null }

    /**
     * 无需传入 context：优先返回缓存，否则用 Common 持有的 context 读取；
     * 取不到 context 时返回空 AppInfo。
     */
    @JvmStatic
    fun read(): AppInfo {
        // Unlike read(context), a missing context here is not cached, so a later call can still
        // load once Common has a context.
        cachedAppInfo?.let { return it }
        val ctx = Common.get().getContext() ?: return AppInfo()
        return read(ctx)
    }

    /**
     * 缓存未建立时使用调用方提供的 Decryptor 进行解密（即便从未 init 过也可以读取）。
     */
    @JvmStatic
    fun read(decryptor: Decryptor): AppInfo {
        // The decryptor is used only if the cache is still empty; an existing cache is returned
        // unchanged.
        val ctx = Common.get().getContext() ?: return AppInfo()
        return read(ctx, decryptor)
    }

    /** 优先返回已有的缓存；若缓存未建立，则读 assets + 解密并写入缓存后返回 */
    @JvmStatic
    @JvmOverloads
    fun read(context: Context, decryptor: Decryptor? = null): AppInfo {
        // Double-checked: the unlocked fast path avoids locking once cached, and the re-check
        // inside the lock stops two threads from both loading. An empty AppInfo from a failed load
        // is cached too, so a retry needs clearCache first.
        cachedAppInfo?.let { return it }
        return synchronized(cacheLock) {
            cachedAppInfo ?: load(context, decryptor).also { cachedAppInfo = it }
        }
    }

    /**
     * 读取 assets/app_info 的原始字节。
     * 失败返回空 ByteArray，业务方可通过 [ByteArray.isEmpty] 自行判空。
     */
    @JvmStatic
    fun readRaw(context: Context): ByteArray = runCatching {
        // Any failure, such as a missing asset, is swallowed into an empty array, which load
        // treats as no app_info.
        context.assets.open(ASSET_NAME).use { it.readBytes() }
    }.getOrElse { ByteArray(0) }

    /**
     * 默认 AES/CBC/NoPadding + PKCS7 解密算法（Base64 字符串入参）。
     *
     * 入参为 Base64(IV(16) || ciphertext)；返回明文 String。
     *
     * 解密异常会抛出到调用处，业务方必须在调用点自行 try-catch，SDK 内部不会吞异常。
     */
    @JvmStatic
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun decrypt(cipherText: String): String {
        val keyBytes = Base64.decode(AES_KEY_BASE64, Base64.DEFAULT)
        val data = Base64.decode(cipherText.trim(), Base64.DEFAULT)
        // The decoded data must hold a 16-byte IV plus at least one block, so 32 bytes is the
        // minimum; for example, 48 bytes split into a 16-byte IV and a 32-byte ciphertext.
        require(data.size >= AES_BLOCK_SIZE * 2) { "ciphertext too short" }
        val iv = data.copyOfRange(0, AES_BLOCK_SIZE)
        val ct = data.copyOfRange(AES_BLOCK_SIZE, data.size)
        require(ct.size % AES_BLOCK_SIZE == 0) { "ciphertext length not multiple of block size" }
        // NoPadding leaves the padding in the output, so pkcs7Unpad strips and checks it
        // afterwards.
        val cipher = Cipher.getInstance(AES_TRANSFORMATION)
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(keyBytes, "AES"),
            IvParameterSpec(iv)
        )
        val plain = cipher.doFinal(ct)
        return pkcs7Unpad(plain, AES_BLOCK_SIZE).toString(Charsets.UTF_8)
    }

    /** [decrypt] 的 ByteArray 重载，按 UTF-8 转成字符串后解密 */
    @JvmStatic
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    /**
     * The bytes are treated as Base64 text, not as raw ciphertext.
     */
    fun decrypt(bytes: ByteArray): String = decrypt(bytes.toString(Charsets.UTF_8))

    /**
     * 解析 content 字符串为 [AppInfo]，规则：
     *  - 按 `,` 切分成 token
     *  - 第一个 `=` 左侧为 KEY（去首尾空白、KEY 不能为空）
     *  - `=` 右侧为 VALUE（去首尾空白）
     *  - `=` 后无内容时 VALUE 为空字符串
     *  - 未含 `=` 的 token 直接丢弃
     */
    @JvmStatic
    fun parse(content: String?): AppInfo {
        // Blank content returns an AppInfo whose rawContent is empty, not the whitespace that was
        // passed in.
        if (content.isNullOrBlank()) return AppInfo()
        val map = LinkedHashMap<String, String>()
        val trimmed = content.trim()
        for (token in trimmed.split(",")) {
            val eq = token.indexOf('=')
            // eq is -1 for a token with no '=' and 0 for one starting with '=', so both are
            // dropped. For example, "region=cn, env =dev,flag,=x,game_id=" keeps region to cn, env
            // to dev and game_id to an empty string.
            if (eq <= 0) continue
            val key = token.substring(0, eq).trim()
            val value = token.substring(eq + 1).trim()
            // A repeated key overwrites the earlier value, but the LinkedHashMap keeps the key in
            // its first position.
            if (key.isNotEmpty()) map[key] = value
        }
        return AppInfo(values = map, rawContent = content)
    }

    // ---------- 内部实现 ----------

    private fun load(context: Context, decryptor: Decryptor?): AppInfo {
        val appCtx = context.applicationContext ?: context
        val bytes = readRaw(appCtx)
        if (bytes.isEmpty()) return AppInfo()
        // 读取或解密任意环节失败都返回空 AppInfo，避免抛异常阻塞业务，调用方可通过 isEmpty() 自行判空
        val content = runCatching {
            // A decryptor that returns null falls through to the default decryption, but one that
            // throws skips it: the exception becomes null, then an empty string, then an empty
            // AppInfo.
            decryptor?.decrypt(bytes) ?: decryptOrPlainText(bytes)
        }.getOrNull().orEmpty()
        return parse(content)
    }

    /** 默认解密：先尝试按 Base64+AES-CBC 解密，失败则兜底当明文处理 */
    private fun decryptOrPlainText(bytes: ByteArray): String = runCatching {
        // Any decrypt failure, including bad Base64 or bad padding, is taken to mean the asset is
        // plain text.
        decrypt(bytes)
    }.getOrElse { bytes.toString(Charsets.UTF_8) }

    private fun resolveChannel(): String {
        val cfg = AppConfig.getInstance()
        // sdkChannel wins, and zhuziChannel is used only when sdkChannel is null or empty.
        return defaultIfEmpty(cfg.sdkChannel, cfg.zhuziChannel)
    }

    /** [value] 为 null 或空串时返回 [defaultValue]，[defaultValue] 也为 null 时返回空串 */
    private fun defaultIfEmpty(value: String?, defaultValue: String?): String =
        if (value.isNullOrEmpty()) defaultValue ?: "" else value

    private fun parseIntOrDefault(value: String?, defaultValue: Int): Int =
        value?.toIntOrNull() ?: defaultValue

    /**
     * An empty stored ID falls through to initDeviceIds, and a null from that becomes an empty
     * string.
     */
    private fun resolveDeviceId(): String = DeviceInfo.getDeviceId()
        ?.takeIf { it.isNotEmpty() }
        ?: DeviceInfo.initDeviceIds()
        ?: ""

    /**
     * Every exception from the encryptor becomes an empty string, so callers see a failure only as
     * an empty result.
     */
    private fun encryptUrlEncoded(paramName: String, value: String): String = runCatching {
        RequestParamEncryptor.encryptUrlEncoded(paramName, value)
    }.getOrDefault("")

    private fun pkcs7Unpad(data: ByteArray, blockSize: Int): ByteArray {
        require(data.isNotEmpty()) { "empty data" }
        require(data.size % blockSize == 0) { "data length not multiple of block size" }
        // The mask reads the last byte as 0..255; for example, a block ending in three 0x03 bytes
        // gives padLen 3 and removes those three bytes.
        val padLen = data[data.size - 1].toInt() and 0xFF
        require(padLen in 1..blockSize && padLen <= data.size) { "invalid padding length" }
        for (i in data.size - padLen until data.size) {
            require((data[i].toInt() and 0xFF) == padLen) { "invalid padding bytes" }
        }
        return data.copyOfRange(0, data.size - padLen)
    }

    const val ASSET_NAME = "app_info"
    private const val AES_KEY_BASE64 = "REPLACE_WITH_BASE64_AES_KEY"
    private const val AES_TRANSFORMATION = "AES/CBC/NoPadding"
    private const val AES_BLOCK_SIZE = 16
}
