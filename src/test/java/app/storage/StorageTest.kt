package app.storage

import android.preference.PreferenceManager
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import reporting.Reporter

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun passwordIsStoredEncryptedAndReadBack() {
        Preferences.setAccountPassword(context, "s3cret-pass")
        val stored = PreferenceManager.getDefaultSharedPreferences(context).getString("key_account_password_base64", null)!!
        assertFalse(stored.contains("s3cret"))
        assertEquals("s3cret-pass", Preferences.getAccountPassword(context))
        Preferences.clearAccount(context)
        assertEquals(null, Preferences.getAccountPassword(context))
    }

    @Test
    fun settingsAreStoredAndIdsReachTheCrashReporter() {
        Preferences.setLocal(context, "th")
        assertEquals("th", Preferences.getLocal(context))
        Preferences.setGpCustomerId(context, "C-77")
        assertEquals("C-77", PreferenceManager.getDefaultSharedPreferences(context).getString("key_gp_customer_id", null))
        Preferences.setCustomerIdRemote("C-77")
        Preferences.setDeviceIdRemote("D-1")
        assertEquals("C-77", Reporter.getInstance().customKeys["Customer ID"])
        assertEquals("D-1", Reporter.getInstance().customKeys["Device ID"])
    }

    @Test
    fun contentSelectionIsLoggedToAnalytics() {
        AnalyticsTracker.initialize(context)
        AnalyticsTracker.getInstance().logContentSelect("UX", "top_banner")
        val (name, params) = FirebaseAnalytics.getInstance(context).events.last().let { it.first to it.second }
        assertEquals(FirebaseAnalytics.Event.SELECT_CONTENT, name)
        assertEquals("top_banner", params.getString(FirebaseAnalytics.Param.ITEM_ID))
        assertEquals("top_banner", params.getString(FirebaseAnalytics.Param.CONTENT_TYPE))
    }
}
