/*
 * Holds one beacon contact record. make(Map) fills a fresh instance through setProperties,
 * make(AIContactInfo) copies every field of another instance, and the final getters expose part of
 * the state. Scheme names the contact_info table and its columns; AIContactInfoManager also uses
 * these column names as JSON keys when uploading.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.provider.BaseColumns;

import java.util.Map;

public class AIContactInfo {
	/**
	 * Because it implements BaseColumns, Scheme also inherits the standard _ID and _COUNT column
	 * names alongside the ones declared here.
	 */
	public static class Scheme implements BaseColumns {

		public static final String TABLE_NAME = "contact_info";
		
		public static final String COLUMN_NAME_UNIT_ID = "unit_id";
		public static final String COLUMN_NAME_RANGE = "range";
		public static final String COLUMN_NAME_RSSI = "rssi";
		public static final String COLUMN_NAME_TIME = "time";
	}
	
	/**
	 * Fields are package-private and start as empty strings, zero or false. A key missing from the
	 * map given to setProperties leaves the field at this default.
	 */
	String			proximityUUID = "";
	int				major = 0;
	int				minor = 0;
	double			accuracy = 0;
	String			beaconId = "";
	String			unitId = "";
	int				proximity = 0;
	int				lastProximity = 0;
	int				rssi = 0;
	long			enteredTime = 0;
	long			exitedTime = 0;
	long			stayedTime = 0;
	long			time = 0;
	boolean			isNotificationSendToApp = false;

	@PublicAPI(since = "1.5.0")
	public final long enteredTime() {
		return enteredTime;
	}

	@PublicAPI(since = "1.5.0")
	public final long exitedTime() {
		return exitedTime;
	}
	
	@PublicAPI(since = "1.4.0")
	public final int lastProximity() {
		return lastProximity;
	}
	
	@PublicAPI(since = "1.4.0")
	public final int proximity() {
		return proximity;
	}
	
	@PublicAPI(since = "1.4.0")
	public final int rssi() {
		return rssi;
	}
	
	@PublicAPI(since = "1.4.0")
	public final long stayedTime() {
		return stayedTime;
	}

	@PublicAPI(since = "1.4.0")
	public final String unitId() {
		return unitId;
	}
	
	/**
	 * Starts from the defaults and applies only the keys that the map contains. The map must be
	 * non-null, because setProperties calls containsKey on it directly.
	 */
	public static AIContactInfo make(Map<String, Object> newContactInfo) {
		AIContactInfo ret = new AIContactInfo();
		ret.setProperties(newContactInfo);
		return ret;
	}
	
	/**
	 * A null source returns an all-default instance instead of throwing. Every field, including
	 * the notification flag and time, is carried over.
	 */
	public static AIContactInfo make(AIContactInfo sourceContactInfo) {
		AIContactInfo ret = new AIContactInfo();
		
		if (sourceContactInfo == null) {
			return ret;
		}
		
		ret.proximityUUID = sourceContactInfo.proximityUUID;
		ret.major = sourceContactInfo.major;
		ret.minor = sourceContactInfo.minor;
		ret.accuracy = sourceContactInfo.accuracy;
		ret.beaconId = sourceContactInfo.beaconId;
		ret.unitId = sourceContactInfo.unitId;
		ret.proximity = sourceContactInfo.proximity;
		ret.lastProximity = sourceContactInfo.lastProximity;
		ret.rssi = sourceContactInfo.rssi;
		ret.enteredTime = sourceContactInfo.enteredTime;
		ret.exitedTime = sourceContactInfo.exitedTime;
		ret.stayedTime = sourceContactInfo.stayedTime;
		ret.time = sourceContactInfo.time;
		ret.isNotificationSendToApp = sourceContactInfo.isNotificationSendToApp;
		
		return ret;
	}
	
	/**
	 * Each key is checked on its own, so a partial map updates only those fields. For example,
	 * {"rssi": -70} changes rssi and leaves unitId and the times untouched. Values pass through
	 * AIUtils converters, with 0 or false given as the default argument.
	 */
	public void setProperties(Map<String, Object> newProps) {
		if (newProps.containsKey("proximityUUID"))
			proximityUUID = AIUtils.objectToNonNullString(newProps.get("proximityUUID"));
		if (newProps.containsKey("major"))
			major = AIUtils.objectToInt(newProps.get("major"), 0);
		if (newProps.containsKey("minor"))
			minor = AIUtils.objectToInt(newProps.get("minor"), 0);
		if (newProps.containsKey("accuracy"))
			accuracy = AIUtils.objectToDouble(newProps.get("accuracy"), 0);
		if (newProps.containsKey("beaconId"))
			beaconId = AIUtils.objectToNonNullString(newProps.get("beaconId"));
		if (newProps.containsKey("unitId"))
			unitId = AIUtils.objectToNonNullString(newProps.get("unitId"));
		if (newProps.containsKey("proximity"))
			proximity = AIUtils.objectToInt(newProps.get("proximity"), 0);
		if (newProps.containsKey("lastProximity"))
			lastProximity = AIUtils.objectToInt(newProps.get("lastProximity"), 0);
		if (newProps.containsKey("rssi"))
			rssi = AIUtils.objectToInt(newProps.get("rssi"), 0);
		if (newProps.containsKey("enteredTime"))
			enteredTime = AIUtils.objectToLong(newProps.get("enteredTime"), 0);
		if (newProps.containsKey("exitedTime"))
			exitedTime = AIUtils.objectToLong(newProps.get("exitedTime"), 0);
		if (newProps.containsKey("stayedTime"))
			stayedTime = AIUtils.objectToLong(newProps.get("stayedTime"), 0);
		if (newProps.containsKey("time"))
			time = AIUtils.objectToLong(newProps.get("time"), 0);
		if (newProps.containsKey("isNotificationSendToApp"))
			isNotificationSendToApp = AIUtils.objectToBoolean(newProps.get("isNotificationSendToApp"), false);
	}
	
	/**
	 * The output omits proximityUUID, major, minor, accuracy, beaconId, time and the notification
	 * flag.
	 */
	@Override public String toString() {
		return "<" + this.getClass().getSimpleName() + "> {unitId=" + unitId + ",proximity=" + proximity + ",lastProximity=" + lastProximity + ",rssi=" + rssi + ",enteredTime=" + enteredTime + ",exitedTime=" + exitedTime + ",stayedTime=" + stayedTime + "}";
	}
}
