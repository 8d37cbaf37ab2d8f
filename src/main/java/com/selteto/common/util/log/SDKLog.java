/*
 * Central Android logger. Each call resolves a Tag, either given directly or built from the
 * calling class's package and file when a plain string is passed. It writes to logcat and an
 * optional LogListener when the global level allows, and separately hands the record to an
 * optional persistent capture store. Tags come in two forms: a readable module/file logic tag and
 * a logcat tag shortened to 23 characters. Capture state is static and changed only under the
 * class lock. Captured records can be exported through a filter to a text file and sent to one
 * messaging app via a FileProvider URI.
 */
package com.selteto.common.util.log;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.selteto.common.LogListener;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SDKLog {
    /**
     * Larger values are more verbose. A record reaches logcat and the listener only when mLevel is
     * at least its level, so NONE silences both but does not stop capture.
     */
    public static final int NONE = 0;
    public static final int ERROR = 1;
    public static final int WARN = 2;
    public static final int INFO = 3;
    public static final int DEBUG = 4;
    public static final int VERBOSE = 5;

    /**
     * Fallback file name for legacy calls whose caller cannot be matched, and the logic tag when
     * both module and file are empty.
     */
    private static final String TAG = "ZhuziGameSDK";
    /**
     * Appended to the host package name to form the FileProvider authority, which must match a
     * provider declared by the app with that exact authority.
     */
    private static final String FILE_PROVIDER_SUFFIX = ".selteto.logprovider";
    private static final String WECHAT_PACKAGE = "com.tencent.mm";
    /**
     * Length budget used by buildLogcatTag for the whole "module/file" logcat tag.
     */
    private static final int MAX_LOGCAT_TAG_LENGTH = 23;
    /**
     * Filled once by the static block and only read afterwards. Keys are normalized module ids;
     * modules not listed are shortened by the fallback rules in shortModule.
     */
    private static final Map<String, String> MODULE_SHORT_NAMES = new HashMap<>();

    private static int mLevel = NONE;
    private static LogListener mLogListener;
    /**
     * The store can exist while captureEnabled is false, because ensureCaptureStore creates one
     * for export and clear without turning capture on.
     */
    private static SDKLogCaptureStore captureStore;
    private static SDKLogFilter captureFilter;
    private static boolean captureEnabled;

    static {
        MODULE_SHORT_NAMES.put("cn:selteto:payment", "ZZPay");
        MODULE_SHORT_NAMES.put("cn:selteto:gamesdk", "ZZGame");
        MODULE_SHORT_NAMES.put("cn:selteto:zhuzi", "ZZZhuzi");
        MODULE_SHORT_NAMES.put("bamboo:welnevia", "Bamboo");
        MODULE_SHORT_NAMES.put("base:common", "ZZCommon");
        MODULE_SHORT_NAMES.put("base:api", "ZZApi");
        MODULE_SHORT_NAMES.put("base:ui", "ZZUi");
        MODULE_SHORT_NAMES.put("base:ui-resource", "ZZUiRes");
        MODULE_SHORT_NAMES.put("feature:push", "ZZPush");
        MODULE_SHORT_NAMES.put("feature:errorreport", "ZZErr");
        MODULE_SHORT_NAMES.put("feature:share", "ZZShare");
        MODULE_SHORT_NAMES.put("dev:fast-tools", "ZZFast");
    }

    /**
     * Immutable pair of module and file plus both derived tags, computed once in the constructor
     * so each log call reuses them.
     */
    public static final class Tag {
        private final String module;
        private final String file;
        private final String logicTag;
        private final String logcatTag;

        /**
         * Cleans the inputs before deriving tags, so tag(" :base:api", "Client.java") yields
         * module "base:api", file "Client", logic tag "base:api/Client" and logcat tag
         * "ZZApi/Client".
         */
        private Tag(String module, String file) {
            this.module = normalizeModule(module);
            this.file = stripFileExtension(file);
            this.logicTag = buildLogicTag(this.module, this.file);
            this.logcatTag = buildLogcatTag(this.module, this.file);
        }

        public String getModule() {
            return module;
        }

        public String getFile() {
            return file;
        }

        public String getLogicTag() {
            return logicTag;
        }

        public String getLogcatTag() {
            return logcatTag;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "%s (%s)", logicTag, logcatTag);
        }
    }

    /**
     * 设置日志级别（低于该级别的日志不输出）。
     */
    public static void setLevel(int level) {
        // Clamps into NONE..VERBOSE, so 9 becomes 5 and -3 becomes 0.
        mLevel = (level > VERBOSE) ? VERBOSE : Math.max(level, NONE);
        // Printed only when the new level is INFO or higher, yet still captured while capture is
        // on.
        log(INFO, tag("base:common", "SDKLog"), "setLevel: " + mLevel, null);
    }

    public static void setLogListener(LogListener logListener) {
        mLogListener = logListener;
    }

    public static int getLevel() {
        return mLevel;
    }

    public static Tag tag(String module, String file) {
        return new Tag(module, file);
    }

    /**
     * 开始记录 SDK 日志。进程重启后仍可导出最近记录。
     */
    public static synchronized void startCapture(Context context) {
        startCapture(context, null);
    }

    public static synchronized void startCapture(Context context,
                                                 SDKLogFilter filter) {
        // Falls back to the given context when it has no application context; the store keeps only
        // File paths derived from it.
        Context app = context.getApplicationContext() == null ? context : context.getApplicationContext();
        // Every call builds a new store object over the same cache directory, so records already
        // in the live file survive a restart of capture.
        captureStore = new SDKLogCaptureStore(app);
        // A null filter captures every record that reaches capture.
        captureFilter = filter;
        captureEnabled = true;
    }

    public static synchronized void updateCaptureFilter(SDKLogFilter filter) {
        captureFilter = filter;
    }

    public static synchronized void stopCapture() {
        // Only the flag is cleared; the store and its file stay, so captured logs can still be
        // exported or cleared.
        captureEnabled = false;
    }

    public static synchronized boolean isCaptureEnabled() {
        return captureEnabled;
    }

    public static synchronized void clearCapturedLogs(Context context) {
        // Goes through ensureCaptureStore so clearing works even if capture was never started in
        // this process.
        ensureCaptureStore(context).clear();
    }

    public static synchronized File exportCapturedLogs(Context context) {
        return exportCapturedLogs(context, null);
    }

    public static synchronized File exportCapturedLogs(Context context,
                                                       SDKLogFilter filter) {
        // This filter is applied to stored records at export time and is independent of the
        // capture filter; null exports every parseable record.
        return ensureCaptureStore(context).export(filter);
    }

    public static boolean shareCapturedLogsToWechat(Activity activity) {
        return shareCapturedLogsToWechat(activity, null);
    }

    public static boolean shareCapturedLogsToWechat(Activity activity,
                                                    SDKLogFilter filter) {
        // Null means no live file, no record passed the filter, or the export failed.
        File file = exportCapturedLogs(activity, filter);
        if (file == null || !file.exists()) {
            w(tag("base:common", "SDKLog"), "shareCapturedLogsToWechat skipped: no captured logs");
            return false;
        }

        try {
            // getUriForFile throws when no provider is declared for this authority or the file
            // lies outside its configured paths; that lands in the generic catch below.
            Uri uri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + FILE_PROVIDER_SUFFIX,
                    file);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // Restricting the intent to one package makes startActivity throw
            // ActivityNotFoundException when that app is absent, which the first catch handles.
            intent.setPackage(WECHAT_PACKAGE);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // Grants the receiving app read access to the content URI for this share.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            w(tag("base:common", "SDKLog"),
                    "shareCapturedLogsToWechat failed: WeChat is not installed", e);
            return false;
        } catch (Exception e) {
            e(tag("base:common", "SDKLog"),
                    "shareCapturedLogsToWechat failed", e);
            return false;
        }
    }

    // ---- ERROR ----
    public static void e(String legacyTag, String msg) {
        log(ERROR, fromLegacyTag(legacyTag), msg, null);
    }

    public static void e(String legacyTag, String msg, Throwable tr) {
        log(ERROR, fromLegacyTag(legacyTag), msg, tr);
    }

    public static void e(Tag tag, String msg) {
        log(ERROR, tag, msg, null);
    }

    public static void e(Tag tag, String msg, Throwable tr) {
        log(ERROR, tag, msg, tr);
    }

    // ---- WARN ----
    public static void w(String legacyTag, String msg) {
        log(WARN, fromLegacyTag(legacyTag), msg, null);
    }

    public static void w(String legacyTag, String msg, Throwable tr) {
        log(WARN, fromLegacyTag(legacyTag), msg, tr);
    }

    public static void w(Tag tag, String msg) {
        log(WARN, tag, msg, null);
    }

    public static void w(Tag tag, String msg, Throwable tr) {
        log(WARN, tag, msg, tr);
    }

    // ---- INFO ----
    public static void i(String legacyTag, String msg) {
        log(INFO, fromLegacyTag(legacyTag), msg, null);
    }

    public static void i(String legacyTag, String msg, Throwable tr) {
        log(INFO, fromLegacyTag(legacyTag), msg, tr);
    }

    public static void i(Tag tag, String msg) {
        log(INFO, tag, msg, null);
    }

    public static void i(Tag tag, String msg, Throwable tr) {
        log(INFO, tag, msg, tr);
    }

    // ---- DEBUG ----
    public static void d(String legacyTag, String msg) {
        log(DEBUG, fromLegacyTag(legacyTag), msg, null);
    }

    public static void d(String legacyTag, String msg, Throwable tr) {
        log(DEBUG, fromLegacyTag(legacyTag), msg, tr);
    }

    public static void d(Tag tag, String msg) {
        log(DEBUG, tag, msg, null);
    }

    public static void d(Tag tag, String msg, Throwable tr) {
        log(DEBUG, tag, msg, tr);
    }

    /**
     * Shorthand overloads like this one pass TAG as the fallback file name.
     */
    public static void d(String msg) {
        log(DEBUG, fromLegacyTag(TAG), msg, null);
    }

    // ---- VERBOSE ----
    public static void v(String legacyTag, String msg) {
        log(VERBOSE, fromLegacyTag(legacyTag), msg, null);
    }

    public static void v(String legacyTag, String msg, Throwable tr) {
        log(VERBOSE, fromLegacyTag(legacyTag), msg, tr);
    }

    public static void v(Tag tag, String msg) {
        log(VERBOSE, tag, msg, null);
    }

    public static void v(Tag tag, String msg, Throwable tr) {
        log(VERBOSE, tag, msg, tr);
    }

    public static void v(String msg) {
        log(VERBOSE, fromLegacyTag(TAG), msg, null);
    }

    /**
     * Single-letter names also written into captured records; any other value is rendered as its
     * decimal digits, e.g. 7 becomes "7".
     */
    static String levelName(int level) {
        switch (level) {
            case ERROR:
                return "E";
            case WARN:
                return "W";
            case INFO:
                return "I";
            case DEBUG:
                return "D";
            case VERBOSE:
                return "V";
            default:
                return String.valueOf(level);
        }
    }

    /**
     * Returns an empty string for null so callers can test the length instead of checking for
     * null.
     */
    static String throwableToString(Throwable tr) {
        if (tr == null) {
            return "";
        }
        return Log.getStackTraceString(tr);
    }

    /**
     * Shared path for every level method: resolve the tag, gate on mLevel for logcat and listener,
     * then always offer the record to capture.
     */
    private static void log(int level, Tag tag, String msg, Throwable tr) {
        // Covers callers passing a null Tag; the substitute is resolved from the stack like a
        // legacy tag.
        if (tag == null) {
            tag = fromLegacyTag(TAG);
        }
        String message = msg != null ? msg : "";
        String logcatMsg = buildLogcatMessage(tag, message);

        // Example: with mLevel INFO (3), a DEBUG (4) call skips logcat and the listener but can
        // still be captured.
        if (mLevel >= level) {
            writeLogcat(level, tag.getLogcatTag(), logcatMsg, tr);
            notifyListener(level, tag, message, tr);
        }

        // Capture has its own gate (captureEnabled and captureFilter), so it records even when
        // mLevel is NONE.
        capture(level, tag, message, tr);
    }

    /**
     * Prepends the full logic tag because the logcat tag may have been cut to 23 characters.
     */
    static String buildLogcatMessage(Tag tag, String msg) {
        Tag safeTag = tag != null ? tag : fromLegacyTag(TAG);
        return "[" + safeTag.getLogicTag() + "] " + (msg != null ? msg : "");
    }

    /**
     * Levels outside the five constants go to Log.i without the throwable.
     */
    private static void writeLogcat(int level, String tag, String msg, Throwable tr) {
        switch (level) {
            case ERROR:
                if (tr == null) {
                    Log.e(tag, msg);
                } else {
                    Log.e(tag, msg, tr);
                }
                break;
            case WARN:
                if (tr == null) {
                    Log.w(tag, msg);
                } else {
                    Log.w(tag, msg, tr);
                }
                break;
            case INFO:
                if (tr == null) {
                    Log.i(tag, msg);
                } else {
                    Log.i(tag, msg, tr);
                }
                break;
            case DEBUG:
                if (tr == null) {
                    Log.d(tag, msg);
                } else {
                    Log.d(tag, msg, tr);
                }
                break;
            case VERBOSE:
                if (tr == null) {
                    Log.v(tag, msg);
                } else {
                    Log.v(tag, msg, tr);
                }
                break;
            default:
                Log.i(tag, msg);
                break;
        }
    }

    /**
     * The listener gets "logicTag: message" with the stack trace on following lines, so it sees
     * the untruncated tag.
     */
    private static void notifyListener(int level, Tag tag, String msg, Throwable tr) {
        if (mLogListener == null) {
            return;
        }

        String listenerMsg = tag.getLogicTag() + ": " + msg;
        String throwable = throwableToString(tr);
        if (throwable.length() > 0) {
            listenerMsg += "\n" + throwable;
        }

        switch (level) {
            case ERROR:
                mLogListener.e(listenerMsg);
                break;
            case WARN:
                mLogListener.w(listenerMsg);
                break;
            case INFO:
                mLogListener.i(listenerMsg);
                break;
            case DEBUG:
                mLogListener.d(listenerMsg);
                break;
            case VERBOSE:
                mLogListener.v(listenerMsg);
                break;
            default:
                mLogListener.i(listenerMsg);
                break;
        }
    }

    /**
     * Synchronized with the capture setters, so the enable flag, store and filter are read as one
     * consistent set.
     */
    private static synchronized void capture(int level, Tag tag, String msg, Throwable tr) {
        if (!captureEnabled || captureStore == null) {
            return;
        }
        SDKLogFilter filter = captureFilter;
        if (filter != null && !filter.matches(level, tag, msg)) {
            return;
        }

        captureStore.append(level, tag, msg, tr);
    }

    /**
     * Creates a store lazily without enabling capture, so records left in the cache by an earlier
     * process can be exported or cleared; an existing store is reused as is.
     */
    private static SDKLogCaptureStore ensureCaptureStore(Context context) {
        Context app = context.getApplicationContext() == null ? context : context.getApplicationContext();
        if (captureStore == null) {
            captureStore = new SDKLogCaptureStore(app);
        }
        return captureStore;
    }

    /**
     * Example: a call from class com.selteto.payment.PayActivity in PayActivity.java gives logic
     * tag "cn:selteto:payment/PayActivity" and logcat tag "ZZPay/PayActivity". The same call from
     * an unrecognized package with legacy tag "Pay" gives logic tag "Pay" and logcat tag
     * "ZZLog/Pay".
     */
    private static Tag fromLegacyTag(String fallbackFile) {
        StackTraceElement caller = findCaller();
        if (caller == null) {
            return new Tag("", fallbackFile);
        }

        String module = inferModule(caller.getClassName());
        String file = caller.getFileName();
        // An unrecognized package discards the caller's file name too and keeps the legacy string.
        if (module.length() == 0) {
            return new Tag("", fallbackFile);
        }
        // Frames without source file information fall back to the legacy string.
        if (file == null || file.length() == 0) {
            file = fallbackFile;
        }
        return new Tag(module, file);
    }

    /**
     * Frames from Thread, the VM's own stack walker (dalvik.system.VMStack, first on ART), SDKLog
     * and SDKLogCaptureStore are skipped, so the first remaining frame is the code that called a
     * logging method. Returns null only when every frame is skipped.
     */
    private static StackTraceElement findCaller() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        for (StackTraceElement element : stack) {
            String className = element.getClassName();
            if (className == null) {
                continue;
            }
            if (className.equals(Thread.class.getName())
                    || className.equals("dalvik.system.VMStack")
                    || className.equals(SDKLog.class.getName())
                    || className.equals(SDKLogCaptureStore.class.getName())) {
                continue;
            }
            return element;
        }
        return null;
    }

    /**
     * Prefixes are tested in order and the first match wins. Narrower prefixes must stay above
     * broader ones such as "com.welnevia.advert." and "com.welnevia.".
     */
    private static String inferModule(String className) {
        if (className == null) {
            return "";
        }
        if (className.startsWith("com.selteto.api.")) {
            return "base:api";
        }
        if (className.startsWith("com.selteto.common.")) {
            return "base:common";
        }
        if (className.startsWith("com.selteto.ui.")) {
            return "base:ui";
        }
        if (className.startsWith("com.selteto.push.")) {
            return "feature:push";
        }
        if (className.startsWith("com.selteto.errorreport.")) {
            return "feature:errorreport";
        }
        if (className.startsWith("com.mibelix.sdk.devtools.")) {
            return "dev:fast-tools";
        }
        if (className.startsWith("com.selteto.payment.")) {
            return "cn:selteto:payment";
        }
        if (className.startsWith("com.zhuzi.gamesdk.")) {
            return "cn:selteto:gamesdk";
        }
        if (className.startsWith("com.welnevia.zhuzi.")) {
            return "cn:selteto:zhuzi";
        }
        if (className.startsWith("com.welnevia.advert.bytedance.")) {
            return "cn:feature:advert-bytedance";
        }
        if (className.startsWith("com.welnevia.advert.reyun.")) {
            return "cn:feature:advert-reyun";
        }
        if (className.startsWith("com.welnevia.advert.tencent.")) {
            return "cn:feature:advert-tencent";
        }
        if (className.startsWith("com.welnevia.advert.")) {
            return "cn:feature:advert";
        }
        if (className.startsWith("com.bamboogame.gromore.")) {
            return "cn:feature:gromore";
        }
        if (className.startsWith("com.welnevia.taptap.")) {
            return "cn:channel:taptap";
        }
        if (className.startsWith("com.welnevia.kuaibao.")) {
            return "cn:channel:kuaibao";
        }
        if (className.startsWith("com.welnevia.bilibili.")) {
            return "cn:channel:bilibili";
        }
        if (className.startsWith("com.mibelix.game.")
                || className.startsWith("com.welnevia.")
                || className.startsWith("com.tencent.assistant.minisdk.")) {
            return "bamboo:welnevia";
        }
        // An empty result makes fromLegacyTag fall back to an empty module.
        return "";
    }

    /**
     * Examples: "base:api" maps to "ZZApi", "cn:feature:advert" to "ZZAdvert", any "cn:channel:"
     * module to "ZZChannel", "" to "ZZLog", and an unmapped "a:b:c-d" to its last segment "c-d".
     */
    private static String shortModule(String module) {
        String normalized = normalizeModule(module);
        String mapped = MODULE_SHORT_NAMES.get(normalized);
        if (mapped != null) {
            return mapped;
        }
        if (normalized.startsWith("cn:feature:advert")) {
            return "ZZAdvert";
        }
        if (normalized.startsWith("cn:channel:")) {
            return "ZZChannel";
        }
        if (normalized.length() == 0) {
            return "ZZLog";
        }

        // Keeps the text after the last colon, then drops the characters safeTagPart does not
        // keep.
        int colon = normalized.lastIndexOf(':');
        if (colon >= 0) {
            normalized = normalized.substring(colon + 1);
        }
        return safeTagPart(normalized);
    }

    /**
     * Example: module "cn:selteto:payment" and file "PaymentActivityControllerImpl.java" give
     * "ZZPay" (5 chars). That leaves 23 - 5 - 1 = 17 for the file, so the tag is
     * "ZZPay/PaymentActivityCo", exactly 23 characters.
     */
    private static String buildLogcatTag(String module, String file) {
        String modulePart = shortModule(module);
        String filePart = safeTagPart(stripFileExtension(file));
        if (filePart.length() == 0) {
            filePart = "Log";
        }

        int separatorLength = 1;
        int remaining = MAX_LOGCAT_TAG_LENGTH - modulePart.length() - separatorLength;
        // Happens only when the module part is 22 characters or longer; the tag is then the module
        // part alone, cut to 23.
        if (remaining <= 0) {
            return truncate(modulePart, MAX_LOGCAT_TAG_LENGTH);
        }
        return modulePart + "/" + truncate(filePart, remaining);
    }

    /**
     * Module and file both present give "module/file". With no module the result is the file
     * alone, or TAG if that is empty too. With no file it is the module alone.
     */
    private static String buildLogicTag(String module, String file) {
        String normalizedModule = normalizeModule(module);
        String strippedFile = stripFileExtension(file);
        if (normalizedModule.length() == 0) {
            return strippedFile.length() == 0 ? TAG : strippedFile;
        }
        if (strippedFile.length() == 0) {
            return normalizedModule;
        }
        return normalizedModule + "/" + strippedFile;
    }

    /**
     * Trims and drops every leading colon, e.g. " ::base:ui " becomes "base:ui"; null becomes "".
     */
    static String normalizeModule(String module) {
        if (module == null) {
            return "";
        }
        String value = module.trim();
        while (value.startsWith(":")) {
            value = value.substring(1);
        }
        return value;
    }

    /**
     * Order matters: the extension goes first, then any directory, then a nested-class suffix, so
     * "src/Foo$Bar.java" becomes "Foo".
     */
    static String stripFileExtension(String file) {
        if (file == null) {
            return "";
        }
        String value = file.trim();
        if (value.endsWith(".java")) {
            value = value.substring(0, value.length() - ".java".length());
        } else if (value.endsWith(".kt")) {
            value = value.substring(0, value.length() - ".kt".length());
        }

        int slash = Math.max(value.lastIndexOf('/'), value.lastIndexOf('\\'));
        // A trailing separator leaves the value unchanged rather than yielding an empty name.
        if (slash >= 0 && slash + 1 < value.length()) {
            value = value.substring(slash + 1);
        }

        int dollar = value.indexOf('$');
        // A leading '$' is kept, since cutting at index 0 would leave an empty name.
        if (dollar > 0) {
            value = value.substring(0, dollar);
        }
        return value;
    }

    /**
     * Keeps letters, digits, '_', '-' and '.'; Character.isLetterOrDigit also accepts non-ASCII
     * letters.
     */
    private static String safeTagPart(String value) {
        if (value == null || value.length() == 0) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (Character.isLetterOrDigit(ch) || ch == '_' || ch == '-' || ch == '.') {
                out.append(ch);
            }
        }
        String result = out.toString();
        // Non-empty input made only of dropped characters becomes "Log", so such input never
        // yields an empty part.
        return result.length() == 0 ? "Log" : result;
    }

    /**
     * Returns "" for null or a non-positive length, otherwise at most the first maxLength
     * characters.
     */
    private static String truncate(String value, int maxLength) {
        if (value == null) {
            return "";
        }
        if (maxLength <= 0) {
            return "";
        }
        if (value.length() <= maxLength) {
            return value;
        }
        return value.substring(0, maxLength);
    }

}
