/*
 * Implements ShareRuntime by doing nothing: share always returns false and never touches the
 * activity or callback.
 */
package com.selteto.api.share

import android.app.Activity
import com.selteto.common.SharedCallback
import com.selteto.common.SharedContent

internal object NoOpShareRuntime : ShareRuntime {
    override fun share(activity: Activity, sharedContent: SharedContent, callback: SharedCallback?): Boolean {
        return false
    }
}
