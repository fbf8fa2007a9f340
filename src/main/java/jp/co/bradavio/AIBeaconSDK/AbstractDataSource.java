/*
 * Empty abstract class with no members; it cannot be instantiated directly.
 */
package jp.co.bradavio.AIBeaconSDK;

public abstract class AbstractDataSource {}
