/*
 * Wraps one parsed JSON value and returns it as a map or list only when its runtime type matches;
 * otherwise, or when nothing is wrapped, the accessors return null.
 */
package jp.co.bradavio.AIBeaconSDK;

import java.util.HashMap;
import java.util.List;

/**
 * JSON形式のデータを保持するクラス
 */
class AIJSONObject {
	Object rawObject = null;

	public AIJSONObject() { }

	/**
	 * コンストラクタ
	 *
	 * @param obj JSON形式のデータオブジェクト
	 */
	public AIJSONObject(Object obj) {
		this.rawObject = obj;
	}

	/**
	 * HashMap<String, Object>
	 */
	@SuppressWarnings("unchecked")
	public HashMap<String, Object> toHashMap() {
		if (this.rawObject == null) {
			return null;
		}

		// Only a HashMap converts; any other Map implementation returns null, the same as a
		// missing value.
		if (this.rawObject instanceof HashMap) {
			return AIUtils.objectToHashMap(this.rawObject);
		} else {
			return null;
		}
	}

	/**
	 * List
	 */
	public List<Object> toList() {
		if (this.rawObject == null) {
			return null;
		}

		if (this.rawObject instanceof List) {
			return AIUtils.objectToList(this.rawObject);
		} else {
			return null;
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("rawObject=");
		sb.append(this.rawObject);
		sb.append("}");

		return sb.toString();
	}

}
