package jp.co.bradavio.AIBeaconSDK;

/** One location fix: latitude, longitude and the time it was taken (epoch milliseconds). */
class AILocationInfo {
    double lat;
    double lon;
    long time;

    AILocationInfo(double lat, double lon, long time) {
        this.lat = lat;
        this.lon = lon;
        this.time = time;
    }
}
