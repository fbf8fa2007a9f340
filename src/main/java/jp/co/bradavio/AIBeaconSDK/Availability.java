package jp.co.bradavio.AIBeaconSDK;

import java.lang.annotation.Documented;

/** Marks the SDK version from which a member is available. */
@Documented
@interface Availability {
    String since();
}
