/*
 * Reports whether the device has a usable network. It builds a result with createResultJson,
 * stores NetworkStatus.isNetworkAvailable under "isAvailable", and always calls setResultTrue;
 * params are ignored.
 */
package app.bridge

import android.content.Context
import app.base.BaseFlutterAppNativeLogic
import app.base.JsonLogic
import app.network.NetworkStatus
import org.json.JSONObject

/**
 * ネットワーク状況の確認.
 */
class CheckNetworkStatusLogic : BaseFlutterAppNativeLogic(), JsonLogic {
    companion object {
        private const val TAG8 = "CheckNetworkStatusLogic"
    }

    /**
     * 実行.
     */
    override fun execute(ctx: Context, params: JSONObject?): JSONObject {
        val result = createResultJson()
        // ネットワーク接続確認
        result.put("isAvailable", NetworkStatus.isNetworkAvailable(ctx))
        // 成功として記録
        setResultTrue(result)
        return result
    }
}
