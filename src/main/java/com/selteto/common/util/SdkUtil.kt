/*
 * Reads SDK module versions from the app's manifest meta-data and builds a short combined version
 * string. Each entry whose key starts with the module prefix becomes a map entry keyed by the rest
 * of the key. The map is built once and cached in a volatile field, so later calls skip the
 * package manager until clearModuleVersionCache resets it. The overloads without a Context take it
 * from Common, and return empty results without caching when it is null.
 */
package com.selteto.common.util

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

import com.selteto.common.Common

object SdkUtil {

    private const val moduleMetaDataPrefix = "com.selteto.sdk.module."
    private const val bambooCoreModuleId = "bamboo-core"
    private const val gameSdkModuleId = "zhuzi-core-cn"
    private const val advertModuleId = "feature-advert-cn"

    /**
     * Null means not yet loaded. Otherwise it holds whatever the last load produced, including an
     * empty map when the meta-data lookup failed.
     */
    @Volatile
    private var cachedModuleVersions: Map<String, String>? = null

    @JvmStatic
    fun getAllModuleVersions(): Map<String, String> {
        val context = Common.get().context ?: return emptyMap()
        return getAllModuleVersions(context)
    }

    @JvmStatic
    fun getAllModuleVersions(context: Context): Map<String, String> {
        // Double-checked locking: the unlocked read serves the cached case, and the second read
        // inside the lock stops two threads that both missed from loading twice.
        cachedModuleVersions?.let { return it }
        synchronized(this) {
            cachedModuleVersions?.let { return it }
            return loadModuleVersions(context.applicationContext).also {
                cachedModuleVersions = it
            }
        }
    }

    @JvmStatic
    fun getSdkSimpleVersion(): String {
        val context = Common.get().context ?: return ""
        return getSdkSimpleVersion(context)
    }

    @JvmStatic
    fun getSdkSimpleVersion(context: Context): String {
        val moduleVersions = getAllModuleVersions(context)
        // Joins the three modules' versions in fixed order with colons, and a missing one leaves
        // its slot empty, so with only bamboo-core at "1.2.0" the result is "1.2.0::".
        return "${moduleVersions[bambooCoreModuleId].orEmpty()}:${moduleVersions[gameSdkModuleId].orEmpty()}:${moduleVersions[advertModuleId].orEmpty()}"
    }

    @JvmStatic
    fun clearModuleVersionCache() {
        cachedModuleVersions = null
    }

    private fun loadModuleVersions(context: Context): Map<String, String> {
        // Any exception from the lookup, or absent meta-data, yields an empty map.
        val metaData: Bundle = runCatching { getApplicationInfo(context).metaData }.getOrNull() ?: return emptyMap()
        val versions = linkedMapOf<String, String>()
        metaData.keySet()
            .asSequence()
            .filter { it.startsWith(moduleMetaDataPrefix) }
            .sorted()
            .forEach { key ->
                val version = metaData.getString(key)
                // Bundle.getString returns null for non-string values, so these are skipped along
                // with blank ones.
                if (!version.isNullOrBlank()) {
                    // The prefix is stripped, so "com.selteto.sdk.module.bamboo-core" is stored
                    // as "bamboo-core".
                    versions[key.removePrefix(moduleMetaDataPrefix)] = version
                }
            }
        return versions
    }

    private fun getApplicationInfo(context: Context): ApplicationInfo {
        val packageManager = context.packageManager
        // API 33 added the flags-object overload, and older releases use the int-flag form.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong())
            )
        } else {
            @Suppress("DEPRECATION")
            packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
        }
    }
}
