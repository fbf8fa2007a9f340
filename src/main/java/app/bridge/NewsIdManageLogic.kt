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

    override fun execute(ctx: Context, obj:JSONObject?):JSONObject {

        val ret = createResultJson()

        if (obj != null){
            // A missing target means Campaign. Any other target value, whatever its type, selects
            // Announcement.
            var idtype:IdType = IdType.Campaign
            if (obj.has("target") && obj.get("target").toString() != IdType.Campaign.value ){
                idtype = IdType.Announcement
            }

            // setNewsIdList wins when both keys are present, and addReadId is then ignored.
            // Duplicate ids collapse in the set.
            if (obj.has("setNewsIdList")){
                val list = JSONArray(obj.get("setNewsIdList").toString())
                val targets = mutableSetOf<String>()
                for (i in 0 until list.length()){
                    targets.add(list.getString(i))
                }
                NewsIdStore.saveIdList(ctx, idtype, targets)
            }else if (obj.has("addReadId")){
                val newReadId = obj.get("addReadId").toString()
                NewsIdStore.markAsRead(ctx, idtype, newReadId)
            }
        }
        // Reports success even for a null obj or when neither key is present.
        setResultTrue(ret)
        return ret
    }
}
