package jp.co.evvetro.ppsdk.core

import android.location.Location

/** The outcome of a check-in: the location it was made at, when there is one. */
class PPCheckInResult(val location: Location? = null)
