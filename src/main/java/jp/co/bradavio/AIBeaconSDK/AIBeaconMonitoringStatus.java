/*
 * String constants naming four monitoring states (stopping, started, stopped and starting); the
 * fields are public static but not final.
 */
package jp.co.bradavio.AIBeaconSDK;

/**
 * AIBeacon モニタリング状態
 */
class AIBeaconMonitoringStatus {

    public static String Stopping = "kAIBeaconMonitoringStatusStopping";
    public static String Started = "kAIBeaconMonitoringStatusStarted";
    public static String Stopped = "kAIBeaconMonitoringStatusStopped";
    public static String Starting = "kAIBeaconMonitoringStatusStarting";

    public AIBeaconMonitoringStatus() {}
}
