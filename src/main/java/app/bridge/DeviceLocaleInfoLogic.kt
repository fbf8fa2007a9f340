/*
 * Works out which country code to report for the device and returns it together with the system
 * locale's language. execute keeps the stored country until the manual locale setting date is more
 * than 24 hours old. After that it asks getCountryFromGps, which reads the current position only
 * when fine location permission is granted and passes it to resolveCountryCode. resolveCountryCode
 * tests the point against the latitude/longitude boxes held as fields, in a fixed order, through
 * isInsideAreaExcluding. The chosen country is written back with Preferences.setLocal, so the next
 * call starts from it.
 */
package app.bridge

import android.content.Context
import android.util.Log
import app.base.BaseFlutterAppNativeLogic
import app.base.JsonLogic
import app.nativebridge.GeoLocationTracker
import app.storage.Preferences
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject

/**
 * Each box field is a map with "east" and "west" longitudes and "south" and "north" latitudes in
 * degrees; isInsideAreaExcluding reads exactly these four keys.
 */
class DeviceLocaleInfoLogic : BaseFlutterAppNativeLogic(),JsonLogic {
    companion object{
        private val TAG = "DeviceLocaleInfoLogic"
    }
    /**
     * Returns a code from resolveCountryCode, or "" when permission is missing, when reading or
     * resolving throws, or when the point lies in no code-bearing box; execute treats "" as the
     * cue to fall back to "th".
     */
    fun getCountryFromGps() : String{
        // check for GPS

        val tracker = GeoLocationTracker.getTracker()
        // Location is read only with fine location permission; without it the method returns "" at
        // once.
        if (tracker.hasFineLocationPermission()) {
            Log.d(TAG,"getCountryByLocation 位置情報取得可")
            try{
                // resolveCountryCode reads the "lat" and "lng" entries of this map and uses 0.0
                // for either one that is absent.
                val loc = tracker.getLocationMap()
                val work = resolveCountryCode(loc)
                val lat = loc["lat"]
                val lng = loc["lng"]
                Log.d(TAG,"getCountryByLocation lat:[${lat}],lng:[${lng}], work:[${work}]")
                return work
            } catch (e: Throwable) {
                Log.e(TAG, "error occured,", e)
                return ""
            }

        } else {
            Log.d(TAG,"GPS使用不可")
            return ""
        }
    }
    // 日本（最大域）緯度経度
    val JapanBounds = mapOf(
        "east" to 153.986389,
        "west" to 122.933611,
        "south" to 20.425278,
        "north" to 45.557186
    )

    // シンガポール（最大域）
    val singaporeBounds = mapOf(
        "east" to 104.092119,
        "west" to 103.6046,
        "south" to 1.165029,
        "north" to 1.473333
    )

    // タイ（最大域）
    val thailandBounds = mapOf(
        "east" to 105.738437,
        "west" to 97.235019,
        "south" to 5.524011,
        "north" to 20.5257
    )

    //香港エリア
    val hongKongBounds = mapOf(
        "east" to 114.409335,
        "west" to 113.832024,
        "south" to 22.153363,
        "north" to 22.564096
    )
    //台湾エリア
    val taiwanBounds = mapOf(
        "east" to 122.024617,
        "west" to 119.327014,
        "south" to 21.861493,
        "north" to 25.368310
    )
    // スマトラ島（最大域）
    private val sumatraBounds = mapOf(
        "east" to 103.6046,
        "west" to 95.125793,
        "south" to -7.125414,
        "north" to 5.831924
    )

    // ジャワ島（最大域）
    private val javaBounds = mapOf(
        "east" to 104.092119,
        "west" to 103.6046,
        "south" to -7.125414,
        "north" to 1.165029
    )

    // パプア島
    private val papuaBounds = mapOf(
        "east" to 141.576575,
        "west" to 104.092119,
        "south" to -11.337268,
        "north" to 4.59275
    )

    // マレーシア Kalimantan（1つの地域で設定）
    private val kalimantanBounds = mapOf(
        "east" to 115.745186,
        "west" to 109.465013,
        "south" to 0.730839,
        "north" to 3.973387
    )
    // マレーシア Sabah（1つの地域で設定）
    private val sabahBounds = mapOf(
        "east" to 119.394216,
        "west" to 112.870862,
        "south" to 3.771856,
        "north" to 7.203241
    )
    // マレーシア Kedah
    private val kedahBounds = mapOf(
        "east" to 101.250694,
        "west" to 99.571079,
        "south" to 5.729122,
        "north" to 6.837323
    )

    // マレーシア Perak
    private val perakBounds = mapOf(
        "east" to 103.523965,
        "west" to 99.571079,
        "south" to 2.697015,
        "north" to 6.233142
    )
    // マレーシア Terengganu
    private val terengganuBounds = mapOf(
        "east" to 104.422030,
        "west" to 101.279652,
        "south" to 2.812717,
        "north" to 7.203241
    )
    // マレーシアペナン島を含む範囲
    private var penangBounds = mapOf(
        "east" to 100.658755,
        "west" to 99.620547,
        "south" to 6.132843,
        "north" to 6.787833
    )

    // ペナン近辺エリア
    private var langkawiBounds = mapOf(
        "east" to 101.120181,
        "west" to 100.658755,
        "south" to  5.559063,
        "north" to 6.564141
    )
    //パターニ近辺エリア
    private var pattaniBounds = mapOf(
        "east" to 102.141909,
        "west" to 101.120181,
        "south" to  5.559063,
        "north" to 6.263908
    )
    //シンガポール西部
    private var singaporeWestBounds = mapOf(
        "east" to 103.679451,
        "west" to 103.583429,
        "south" to 1.260330,
        "north" to 1.424901
    )

    //シンガポール北部
    private var singaporeNorthBounds = mapOf(
        "east" to 103.898132,
        "west" to 103.657663,
        "south" to 1.425707,
        "north" to 1.484595
    )

    //シンガポール北東部
    private var singaporeNorthEastBounds = mapOf(
        "east" to 104.099868,
        "west" to 103.878766,
        "south" to 1.407906,
        "north" to 1.449908
    )
    //シンガポール東部
    private var singaporeEastBounds = mapOf(
        "east" to 104.098254,
        "west" to 104.074853,
        "south" to 1.260330,
        "north" to 1.424901
    )

    //sarawak西部
    private var sarawakWestBounds = mapOf(
        "east" to 110.436379,
        "west" to 109.436379,
        "south" to 0.774174,
        "north" to 2.191478
    )

    //sarawak北部
    private var sarawakNorthBounds = mapOf(
        "east" to 112.069463,
        "west" to 110.436379,
        "south" to 0.774174,
        "north" to 1.179205
    )

    //sarawak中央部
    private var sarawakCentralBounds = mapOf(
        "east" to 112.466113,
        "west" to 112.069463,
        "south" to 0.942943,
        "north" to 1.685407
    )

    //sarawak東部
    private var sarawakEastBounds = mapOf(
        "east" to 114.972607,
        "west" to 112.466113,
        "south" to 1.179205,
        "north" to 1.685407
    )

    //ブルネイ
    private var bruneiBounds = mapOf(
        "east" to 114.972607,
        "west" to 114.609714,
        "south" to 1.347951,
        "north" to 2.486610
    )
    //Sabah西部
    private var sabahWestBounds = mapOf(
        "east" to 115.487408,
        "west" to 114.972607,
        "south" to 2.22521,
        "north" to 3.144082
    )

    //Sabah中部
    private var sabahCentralBounds = mapOf(
        "east" to 115.782786,
        "west" to 114.955728,
        "south" to 2.924966,
        "north" to 3.144082
    )
    //Sabah東部
    private var sabahEastBounds = mapOf(
        "east" to 115.782786,
        "west" to 115.487408,
        "south" to 2.924966,
        "north" to 4.474527
    )
    //Sabah南部
    private var sabahSouthBounds = mapOf(
        "east" to 118.019220,
        "west" to 115.487408,
        "south" to 4.095818,
        "north" to 4.474527
    )

    // 指定された座標が指定したエリア内（除外エリアを除く）にあるかどうかを判定する関数
    fun isInsideAreaExcluding(
        lng: Double,
        lat: Double,
        loc: Map<String, Double>,
        unArea: Map<String, Double> = emptyMap()
    ): Boolean {
        // A missing edge key counts as 0.0, which is the equator for south/north or the prime
        // meridian for west/east.
        val south = loc["south"] ?: 0.0
        val north = loc["north"] ?: 0.0
        val west = loc["west"] ?: 0.0
        val east = loc["east"] ?: 0.0

        // Both ranges are closed, so a point exactly on an edge counts as inside. A box whose west
        // value exceeds its east value, or whose south exceeds its north, forms an empty range and
        // matches nothing.
        if (lat !in south..north || lng !in west..east) {
            return false
        }

        // With the default emptyMap the exclusion step is skipped and the answer depends only on
        // loc.
        if (unArea.isNotEmpty()) {
            val exSouth = unArea["south"] ?: 0.0
            val exNorth = unArea["north"] ?: 0.0
            val exWest = unArea["west"] ?: 0.0
            val exEast = unArea["east"] ?: 0.0

            // A point inside both boxes, edges included, is rejected even though it lies in loc.
            if (lat in exSouth..exNorth && lng in exWest..exEast) {
                return false
            }
        }
        return true
    }

    // 座標から国コードを返す
    fun resolveCountryCode(loc: Map<String, Double>): String {
        // A position of (0.0, 0.0) lies in none of the boxes, so input without coordinates ends in
        // the else branch and returns "".
        val lng = loc["lng"] ?: 0.0
        val lat = loc["lat"] ?: 0.0

        // when stops at the first true branch, so branch order sets precedence: a point in any of
        // the first sixteen boxes gets "" even if a later box would give it a code. Example: lat
        // 1.30, lng 103.62 lies in singaporeWestBounds (lat 1.26–1.42, lng 103.58–103.68) and
        // returns "", although singaporeBounds would also match it.
        return when {
            // シンガポール系を除外（最優先）
            isInsideAreaExcluding(lng, lat, singaporeWestBounds) -> ""
            isInsideAreaExcluding(lng, lat, singaporeNorthBounds) -> ""
            isInsideAreaExcluding(lng, lat, singaporeNorthEastBounds) -> ""
            isInsideAreaExcluding(lng, lat, singaporeEastBounds) -> ""

            // マレーシア系（次に判定）
            isInsideAreaExcluding(lng, lat, penangBounds) -> ""
            isInsideAreaExcluding(lng, lat, langkawiBounds) -> ""
            isInsideAreaExcluding(lng, lat, pattaniBounds) -> ""
            isInsideAreaExcluding(lng, lat, sarawakWestBounds) -> ""
            isInsideAreaExcluding(lng, lat, sarawakNorthBounds) -> ""
            isInsideAreaExcluding(lng, lat, sarawakCentralBounds) -> ""
            isInsideAreaExcluding(lng, lat, sarawakEastBounds) -> ""
            isInsideAreaExcluding(lng, lat, bruneiBounds) -> ""
            isInsideAreaExcluding(lng, lat, sabahWestBounds) -> ""
            isInsideAreaExcluding(lng, lat, sabahCentralBounds) -> ""
            isInsideAreaExcluding(lng, lat, sabahEastBounds) -> ""
            isInsideAreaExcluding(lng, lat, sabahSouthBounds) -> ""

            //各国データ処理（国コード返す）
            isInsideAreaExcluding(lng, lat, JapanBounds) -> "ja"
            // Example: lat 13.75, lng 100.5 misses all sixteen "" boxes (their latitudes either
            // start above 5.5 or stay within 0.77–4.48 at longitudes above 109) and misses
            // JapanBounds, then matches thailandBounds (lat 5.52–20.53, lng 97.24–105.74) and
            // returns "th".
            isInsideAreaExcluding(lng, lat, thailandBounds) -> "th"
            isInsideAreaExcluding(lng, lat, taiwanBounds) -> "tw"
            isInsideAreaExcluding(lng, lat, hongKongBounds) -> "hk"
            // singaporeBounds yields "sg" only outside the four Singapore boxes tested first; lat
            // 1.20, lng 103.80 lies south of all four and returns "sg".
            isInsideAreaExcluding(lng, lat, singaporeBounds) -> "sg"
            // マレーシア系で地域広いやつ
            isInsideAreaExcluding(lng, lat, kalimantanBounds) -> "my"
            isInsideAreaExcluding(lng, lat, sabahBounds) -> "my"
            isInsideAreaExcluding(lng, lat, kedahBounds) -> "my"
            isInsideAreaExcluding(lng, lat, perakBounds) -> "my"
            isInsideAreaExcluding(lng, lat, terengganuBounds) -> "my"
            // インドネシア系
            isInsideAreaExcluding(lng, lat, sumatraBounds) -> "id"
            isInsideAreaExcluding(lng, lat, javaBounds) -> "id"
            // A point in none of the boxes falls to else and gets "", the same value the sixteen
            // leading boxes return, so callers cannot tell the two cases apart.
            isInsideAreaExcluding(lng, lat, papuaBounds) -> "id"

            else -> "" // デフォルト（未定義）
        }
    }

    override fun execute(ctx: Context, json: JSONObject?): JSONObject {
        val ret = createResultJson()
        try {
            // 既定値をresult:falseとする
            ret.put("result",false)
            // Only the locale's language is sent; its country is lowercased into countryCode
            // further down but is only logged.
            val locale : Locale = Locale.getDefault()
            Log.d(TAG, "kotlin setDate : [${locale.language}]")
            var language : String = locale.language
            // local is the country stored by an earlier call through Preferences.setLocal below;
            // it is reported unchanged while the manual setting is fresh.
            var local = Preferences.getLocal(ctx)
            var setLocalDate = Preferences.getManualLocaleSettingDate(ctx)
            // The stored setting date must follow this exact pattern; another format makes
            // LocalDateTime.parse throw DateTimeParseException, which the catch below turns into a
            // failure reply.
            val formatter = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm")
            val now = LocalDateTime.now()
            // With no stored date, checkDate is 30 minutes ago, which is never before the 24-hour
            // cutoff, so the stored country is kept and GPS is not consulted.
            var checkDate = now.minusMinutes(30)
            if (setLocalDate != null && setLocalDate != ""){
                checkDate = LocalDateTime.parse(setLocalDate,formatter)
            }
            // 24時間設定していること
            val timeBack = now.minusHours(24)

            Log.d(TAG, "kotlin setDate : [${now}][${checkDate}][${setLocalDate}]," +
                    " setLocal : [${local}], checkDate : [${timeBack}]")
            Log.d(TAG, "kotlin setDate chk : [${checkDate.isBefore(timeBack)}]")
            // GPS is used only once the setting is more than 24 hours old: a setting made 25 hours
            // ago is before timeBack and triggers it, one made 23 hours ago does not, and one
            // exactly 24 hours old is not before timeBack, so it is kept too.
            if (checkDate.isBefore(timeBack)){
                Log.d(TAG, "kotlin setDate : setting time over")
                local = getCountryFromGps()
                // When GPS gives "" because of missing permission, an error or an unmatched point,
                // "th" is used instead, the same value DefaultRegionLogic returns.
                if (local == ""){
                    local = "th"
                }
            }else{
                Log.d(TAG, "kotlin setDate : setting time")
            }
            var countryCode = locale.country.lowercase()
            Log.d(TAG, "kotlin locale:[${locale}],language:[${language}],country:[${local}],locale:[${countryCode}]")
            // "result" turns true only after every earlier step has run; until then the false put
            // at the start stands.
            ret.put("result",true)
            ret.put("language",language)
            ret.put("country",local)
            // The manual setting date is left as it is, so while it stays older than 24 hours each
            // call resolves the country from GPS again and stores it anew.
            Preferences.setLocal(ctx, local)
            setResultTrue(ret)
            return ret
        }catch (e:Exception){
            ret.put("cause","error occured...")
            return ret
        }
    }
}
