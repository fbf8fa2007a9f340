/*
 * Reads objects by appending a relative path to the S3 base URL and fetching it through
 * HttpFetcher with no extra headers. listObjects turns a fetched JSON index into a PP3CS3ObjIndex,
 * and getMultiObj fetches many objects in parallel on three threads, handing each result to a
 * callback.
 */
package jp.co.evvetro.ppsdk.core.s3access

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import jp.co.evvetro.ppsdk.core.consts.PP3CConst
import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3IndexDataEntity
import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3Obj
import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3ObjIndex
import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3ResourceAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import org.json.JSONArray
import org.json.JSONObject

/**
 * ネットワークリソース(s3 バケット)アクセッサ
 */
class S3ResourceAccessor(private val sdkContext: PP3CSDKContextIF) : PP3CS3ResourceAccessorIF {

    /**
     * 指定された key(オブジェクトファイル名(ex. abc.json))のオブジェクトを取得する.
     *
     * @param url 取得するオブジェクトのパス
     * @return オブジェクト
     */
    override fun getObject(url: String): String? {
        val baseurl = PP3CConst.s3BaseURL
        val fullUrl = baseurl + url
        // Returns null whenever HttpFetcher does, such as on a non-200 status or a URL that is
        // neither .json? nor .json.gz?.
        return HttpFetcher.fetch(sdkContext.applicationContext, sdkContext.sharePreferenceAccessor, fullUrl, ArrayList())
    }

    /**
     * 指定されたprefixに該当するオブジェクトのkey(オブジェクトファイル名(ex. abc.json))一覧を返す.
     *
     * @param listFilePath キーのprefix(folder名)
     * @return キー一覧
     */
    override fun listObjects(listFilePath: String): PP3CS3ObjIndex? {
        val baseurl = PP3CConst.s3BaseURL
        val url = baseurl + listFilePath
        //HTTPを投げる。
        var auth_text: String? = null
        // run is inline, so the returns inside it leave listObjects directly.
        run {
            auth_text = HttpFetcher.fetch(sdkContext.applicationContext, sdkContext.sharePreferenceAccessor, url, ArrayList())
            if (auth_text != null) {
                try {
                    val response: PP3CS3ObjIndex = PP3CS3ObjIndex()

                    //解析
                    val root = JSONObject(auth_text)

                    //ステータスコード確認
                    val status = root.getInt("status_code")
                    // Only a status_code of 2000 is accepted; any other value, or a missing
                    // status_code or prefix, ends in null.
                    if (2000 == status) {
                        // 継続性
                        response.setTruncated(root.optBoolean("is_truncated", false))
                        // prefix
                        val prefix = root.getString("prefix")
                        response.setPrefix(prefix)
                        // files
                        val list: JSONArray? = root.optJSONArray("files")
                        if (list != null) {
                            // リスト解析
                            for (i in 0..<list.length()) {
                                // getJSONObject sits outside the per-item try, so a non-object
                                // element aborts the whole parse and returns null, while an item
                                // missing rpath or last_modified is only skipped.
                                val listNode = list.getJSONObject(i)
                                // パースに失敗した場合は無視する。
                                try {
                                    val item = PP3CS3IndexDataEntity()
                                    //S3Key
                                    val key = listNode.getString("rpath")
                                    item.setS3Key(key)
                                    //FileLastModified
                                    val cre = listNode.getString("last_modified")
                                    item.setFileLastModified(cre)

                                    response.getFiles().add(item)
                                } catch (ex: Exception) {
                                }
                            }
                        }
                        return response
                    }
                } catch (e: Exception) {
                }
            }

            return null
        }
    }

    override fun getMultiObj(s3Objs: ArrayList<PP3CS3Obj>, callback: (PP3CS3Obj, String?) -> Unit) {
        //スレッドマネージャ作成
        val es = Executors.newFixedThreadPool(3)
        //個々の取得処理スレッドの起動（起動順は保証していないが、キューされる順番は担保）
        for (obj in s3Objs) {
            if (es != null) {
                // Each task runs on a pool thread, so callbacks arrive concurrently and in
                // completion order, and exceptions from getObject or the callback are dropped.
                es.execute(Runnable {
                    try {
                        val `object` = getObject(obj.getUrl())

                        callback.invoke(obj, `object`)
                    } catch (e: Exception) {
                    }
                })
            }
        }
        // shutdown stops new submissions but lets queued tasks run; the wait below blocks up to 3
        // minutes, and tasks still running after that keep going and may call back after this
        // method returns.
        es.shutdown()
        // スレッド終了を待機
        es.awaitTermination(3, TimeUnit.MINUTES)
    }
}
