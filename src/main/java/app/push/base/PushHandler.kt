package app.push.base

import android.content.Context
import android.content.Intent

/** One kind of server push: handlePush claims the push and answers true, or leaves it. */
interface PushHandler {
    fun handlePush(context: Context, intent: Intent): Boolean
}
