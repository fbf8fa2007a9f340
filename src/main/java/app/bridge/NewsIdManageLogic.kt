/*
 * Handles a bridge call that updates stored news ids in one of two IdType lists through
 * NewsIdStore. It either replaces the saved set from "setNewsIdList" or marks the single id in
 * "addReadId" as read; if both keys are present, only the list is saved.
 */
package app.bridge

import android.content.Context
import app.base.BaseFlutterAppNativeLogic
import app.base.JsonLogic
import app.nativebridge.IdType
import app.nativebridge.NewsIdStore
import org.json.JSONArray
import org.json.JSONObject

class NewsIdManageLogic: BaseFlutterAppNativeLogic(),JsonLogic {

    companion object{
        private val TAG = "NewsIdManageLogic"
    }

    override fun execute(ctx: Context, json: JSONObject?): JSONObject {

        val ret = createResultJson()

        if (json != null){
            // Campaign is the default; any "target" whose text differs from IdType.Campaign.value
            // selects Announcement.
            var idtype:IdType = IdType.Campaign
            if (json.has("target") && json.get("target").toString() != IdType.Campaign.value ){
                idtype = IdType.Announcement
            }

            if (json.has("setNewsIdList")){
                val list = JSONArray(json.get("setNewsIdList").toString())
                // Collected in a set, so duplicate ids in the array are saved once.
                val targets = mutableSetOf<String>()
                for (i in 0 until list.length()){
                    targets.add(list.getString(i))
                }
                NewsIdStore.saveIdList(ctx, idtype, targets)
            }else if (json.has("addReadId")){
                val newReadId = json.get("addReadId").toString()
                NewsIdStore.markAsRead(ctx, idtype, newReadId)
            }
        }
        // Reports success even for a null json or when neither key is present.
        setResultTrue(ret)
        return ret
    }
}
