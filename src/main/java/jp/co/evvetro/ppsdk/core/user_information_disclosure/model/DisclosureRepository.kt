/*
 * Holds the disclosure page address and fetches the page text over HTTP off the main thread.
 */
package jp.co.evvetro.ppsdk.core.user_information_disclosure.model

import android.content.Context
import jp.co.evvetro.ppsdk.core.consts.PP3CConst
import jp.co.evvetro.ppsdk.core.consts.PP3CUserInformationDisclosureType
import jp.co.evvetro.ppsdk.core.network.request.HttpRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Where the user information disclosure page is, and its loading. */
class DisclosureRepository(
    context: Context,
    val type: PP3CUserInformationDisclosureType,
    private val httpRequest: HttpRequest
) {
    val urlPath: String = PP3CConst.disclosureURL

    /**
     * Runs the blocking GET on the IO dispatcher; a status other than 200 reaches the caller as an
     * IOException.
     */
    suspend fun loadContent(): String = withContext(Dispatchers.IO) { httpRequest.get(urlPath) }
}
