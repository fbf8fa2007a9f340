package jp.co.evvetro.ppsdk.notice.control.noticeresource

import android.content.Context

import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3Obj
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeDBEntity

import kotlin.jvm.internal.Ref

import org.json.JSONException
import org.json.JSONObject

/**
 * 取得したファイルの属性ごとに処理を変える
 */
class NoticeResourceFileHandler(private val failed: Ref.BooleanRef, private val resourceManager: NoticeResourceManager, private val appFrequencyTime: Ref.LongRef): (PP3CS3Obj, String?) -> Unit {
    /**
     * Called once per downloaded file. The shared flag is only ever set to true here, never
     * cleared.
     */
    override fun invoke(s3Object: PP3CS3Obj, noticeResourceString: String?) {
        if (noticeResourceString != null) {
            // Files are routed by URL text. A rejected app frequency file is logged, not counted
            // as a failure.
            if (s3Object.url.contains("appfrequency.json.gz")) {
                if (!resourceManager.noticeContext.appFrequencyAccessor.setAppFrequency(noticeResourceString, appFrequencyTime.element)) {
                    resourceManager.sdkContext.debugLogGenerator.generateDebugLog("debug", "異常なアプリフリークエンシーファイル：${s3Object.url}", null)
                }
            } else {
                //通知のパラメータは"notices"(配列)の0番目に格納されている
                try {
                    // An empty "notices" array throws JSONException, so that file is skipped.
                    val noticeObject = (JSONObject(noticeResourceString)).getJSONArray("notices").getJSONObject(0)
                    // Marks conditional notices once, only while the stored flag is still false.
                    if(!resourceManager.sdkContext.applicationContext
                            .getSharedPreferences("jp.evvetro.ppsdk3.pp3n_notice_resource", Context.MODE_PRIVATE)
                            .getBoolean("conditional_notice_flg",false) && noticeObject.has("conditions")){
                        resourceManager.markConditionalNotice(true)
                    }
                    // Drops any query part, e.g. ".../a.json.gz?x=1" becomes ".../a.json.gz".
                    val deleteTargetIndex = s3Object.url.indexOf("?", 0, false)
                    var deleteTarget = s3Object.url
                    if (deleteTargetIndex != -1) {
                        deleteTarget = s3Object.url.substring(0 until deleteTargetIndex)
                    }
                    val noticeDBEntity = PP3NNoticeDBEntity().apply {
                        noticeID = noticeObject.getInt(
                            "id"
                        )
                        noticeData = noticeObject.toString()
                        noticeS3FilePath = deleteTarget
                        lastUpdateTime = s3Object.getS3FileLastModified()
                    }
                    val registerNoticeResult = resourceManager.noticeContext.noticeDBAccessor.registerNoticeData(noticeDBEntity)
                    // A null or zero row count from registration counts as a failure.
                    if (registerNoticeResult == null || registerNoticeResult < 1) {
                        failed.element = true
                    }
                } catch (exception: JSONException) {
                    resourceManager.sdkContext.debugLogGenerator.generateDebugLog("debug", "通知リソースの登録をスキップ(ファイル異常)：${s3Object.url}", null)
                    //ファイル異常の1件では失敗扱いにしない
                } catch(e: Exception){
                    failed.element = true
                }
            }
        } else {
            // Missing content counts as a failure.
            failed.element = true
        }
    }
}
