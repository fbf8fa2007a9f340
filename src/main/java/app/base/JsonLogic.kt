package app.base

import android.content.Context
import org.json.JSONObject

/** A method answered at once with the JSON that execute returns. */
interface JsonLogic : NativeLogic {
    fun execute(ctx: Context, json: JSONObject?): JSONObject
}
