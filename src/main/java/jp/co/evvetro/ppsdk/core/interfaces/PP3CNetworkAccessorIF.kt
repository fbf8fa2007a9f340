package jp.co.evvetro.ppsdk.core.interfaces

import jp.co.evvetro.ppsdk.core.consts.PP3CConst

interface PP3CNetworkAccessorIF {
    companion object {
        val appAuthUrl: String
            get() = PP3CConst.appAuthURL
    }

    /** Posts the app's authentication; answers the HTTP status code and the reply body. */
    fun requestAppAuth(url: String, packageName: String, appAuthKey: String?): Pair<String, String?>

    /** Posts each batch to url with the headers and hands each reply to its callback. */
    fun sendMultiLog(header: Map<String, String>, url: String, sendRequestList: ArrayList<PP3CLogSendObj>)
}
