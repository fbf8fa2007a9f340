package jp.co.bradavio.AIBeaconSDK;

import java.lang.annotation.Documented;

/** Marks a member as part of the SDK's public API, with the version that brought it. */
@Documented
@interface PublicAPI {
    String since();
}
