/*
 * Two small value holders used during uploads. SendableDataObject pairs a JSON payload with the
 * number of rows read. SentResults carries an outcome code and an optional error, and its setters
 * return this so calls can be chained.
 */
package jp.co.bradavio.AIBeaconSDK;

import org.json.JSONObject;

class AIDataManager {
	
	public static class SendableDataObject {
		long count;
		JSONObject jsonObject;
		
		public SendableDataObject() {
			count = 0;
			jsonObject = new JSONObject();
		}
	}
	
	public static class SentResults {
		AIDatabaseManager.SentResultCode code;
		Error error;
		
		public SentResults() {
			// The code defaults to Error, so a result counts as successful only after setCode is
			// called.
			code = AIDatabaseManager.SentResultCode.Error;
			error = null;
		}
		
		public SentResults setCode(AIDatabaseManager.SentResultCode code) {
			this.code = code;
			return this;
		}
		
		public SentResults setError(Error error) {
			this.error = error;
			return this;
		}
	}
}
