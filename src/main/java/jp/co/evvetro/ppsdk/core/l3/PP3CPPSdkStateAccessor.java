/*
 * Holds the run state and loaded libraries in memory and the start flags in preferences.
 * ppSdkState begins as STOP in each process and is volatile, so a state written on the SDK thread
 * is seen by other threads. The started flag defaults to false, while the geo, notice and beacon
 * flags default to true, so those services run until the app turns them off.
 */
package jp.co.evvetro.ppsdk.core.l3;

import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryIF;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSharePreferenceAccessorIF;

/** The SDK's state: started or not, the service flags the app set, and the libraries loaded. */
public class PP3CPPSdkStateAccessor {
    private final PP3CSharePreferenceAccessorIF preferences;
    private volatile PP3CPPSdkState ppSdkState = PP3CPPSdkState.STOP;
    private PP3CLibraryIF adid;
    private PP3CLibraryIF geo;
    private PP3CLibraryIF notice;
    private PP3CLibraryIF beacon;

    public PP3CPPSdkStateAccessor(PP3CSharePreferenceAccessorIF preferences) {
        this.preferences = preferences;
    }

    public PP3CPPSdkState getPPSdkState() {
        return ppSdkState;
    }

    public void setPPSdkState(PP3CPPSdkState state) {
        ppSdkState = state;
    }

    public boolean getPpsdkStart() {
        // Kept in preferences, so it outlives the process; PP3CSDKController maps false to STOP
        // before checking anything else.
        return preferences.getBoolean("ppsdk_start", false);
    }

    public void setPpsdkStart(boolean start) {
        preferences.putBoolean("ppsdk_start", start);
    }

    public boolean isGeoStart() {
        return preferences.getBoolean("geo_start", true);
    }

    public void setGeoStart(boolean start) {
        preferences.putBoolean("geo_start", start);
    }

    public boolean isNoticeStart() {
        // noticeState in PP3CSDKContext reads this together with a WORK state.
        return preferences.getBoolean("notice_start", true);
    }

    public void setNoticeStart(boolean start) {
        preferences.putBoolean("notice_start", start);
    }

    public boolean isBeaconStart() {
        return preferences.getBoolean("beacon_start", true);
    }

    public void setBeaconStart(boolean start) {
        preferences.putBoolean("beacon_start", start);
    }

    /**
     * PP3CSDKController's loading sets only geo and notice; its libraries() list takes whichever
     * of all four are non-null.
     */
    public PP3CLibraryIF getAdid() {
        return adid;
    }

    public void setAdid(PP3CLibraryIF adid) {
        this.adid = adid;
    }

    public PP3CLibraryIF getGeo() {
        return geo;
    }

    public void setGeo(PP3CLibraryIF geo) {
        this.geo = geo;
    }

    public PP3CLibraryIF getNotice() {
        return notice;
    }

    public void setNotice(PP3CLibraryIF notice) {
        this.notice = notice;
    }

    public PP3CLibraryIF getBeacon() {
        return beacon;
    }

    public void setBeacon(PP3CLibraryIF beacon) {
        this.beacon = beacon;
    }
}
