/*
 * Buffers contact records in the database and uploads them on a repeating timer.
 * collectContactInfo inserts a record inside an AIDatabaseManager.perform block. The timer started
 * by startCollectionOfContactInfo runs serverTransmissionTimerTask unless an upload is in
 * progress. That task pages through stored rows, groups each page by unit id into JSON, sends it
 * with AIAPIRequest, and then deletes rows. The singleton owns both the timer and the
 * isSendingToServer flag, which is read on the timer thread and cleared inside the perform block.
 */
package jp.co.bradavio.AIBeaconSDK;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AIContactInfoManager {
	
	/**
	 * Both cycles are in seconds and are multiplied by 1000 when the timer is scheduled, so the
	 * default is one hour.
	 */
	static final int defaultServerTransmissionCycle = 3600;
	static final int minimumServerTransmissionCycle = 15;
	
	private static AIContactInfoManager	instance = new AIContactInfoManager();
	
	private Timer 		serverTransmissionTimer;
	/**
	 * Set before the upload work is handed to perform and cleared at its end or on an error. The
	 * timer skips any tick that finds it true.
	 */
	private boolean		isSendingToServer;
	
	int	serverTransmissionCycle;
	
	private AIContactInfoManager() {
		DebugLog("instance created");
		
		serverTransmissionCycle = defaultServerTransmissionCycle;
		DebugLog("defaultServerTransmissionCycle = " + defaultServerTransmissionCycle);
		DebugLog("minimumServerTransmissionCycle = " + minimumServerTransmissionCycle);
		DebugLog("serverTransmissionCycle = " + serverTransmissionCycle);
		
		serverTransmissionTimer = null;
		
		isSendingToServer = false;
	}
	
	private static void DebugLog(String logString) {
		String debugTag = "DEBUG_" + AIContactInfoManager.class.getSimpleName();
		if (AIUtils.getBuildConfigBoolean(debugTag)) {
			AILog.d(logString, 1);
		}
	}

	/**
	 * Values below 15 are raised to 15. The timer is restarted only when the effective cycle
	 * changes: with 3600 current, passing 10 stores 15 and reschedules at 15000 ms. Because a
	 * restart calls start, a changed cycle also starts the timer even if collection was never
	 * started.
	 */
	public void setServerTransmissionCycle(int cycle) {
		int restartCycle = serverTransmissionCycle;
		if (cycle < minimumServerTransmissionCycle) {
			cycle = minimumServerTransmissionCycle;
		}
		serverTransmissionCycle = cycle;
		if (restartCycle != cycle) {
			stopServerTransmissionTimer();
			startServerTransmissionTimer();
		}
	}

	/**
	 * A second call keeps the running timer, because start does nothing when one already exists.
	 */
	public void startCollectionOfContactInfo() {
		DebugLog("invoke");
		
		getInstance().startServerTransmissionTimer();
	}
	
	/**
	 * The insert happens inside an AIDatabaseManager.perform block, and its returned row id is
	 * only logged.
	 */
	public static void collectContactInfo(final AIContactInfo contactInfo) {
		DebugLog("invoke");
		
		AIDatabaseManager.perform(new AIDatabaseManager.PerformBlock() {
			
			@Override
			public void run() {
				long rowId = AIDatabaseManager.insertContactInfo(contactInfo);
				log("inserted last row id: " + rowId);
			}
		});
	}

    public static void log(String logString) {
      DebugLog(logString);
    }

	/**
	 * Reads one page of rows and groups them by unit id, each key holding an array of {range,
	 * rssi, time}. For example, rows for units A, A, B give {"A":[{..},{..}],"B":[{..}]} with
	 * count 3. The count is the number of rows read, not the number of keys.
	 */
	private static AIDataManager.SendableDataObject getSendableDataObject(long offset, long limit) {
		DebugLog("invoke");
		
		JSONObject jsonObj = new JSONObject();
		
		AIDataManager.SendableDataObject dataObj = new AIDataManager.SendableDataObject();
		AIContactInfo[] results = AIDatabaseManager.getContactInfo(offset, limit);
		DebugLog("results.length = " + results.length);
		for (final AIContactInfo r : results) {
			String key = r.unitId();
			try {
				if (jsonObj.has(key) == false) {
					jsonObj.put(key, new JSONArray());
				}
				// The double-brace initializer builds an anonymous JSONObject. A JSONException
				// from its puts propagates to the catch below, which only logs it, so that row
				// adds nothing to the payload.
				jsonObj.getJSONArray(key).put(new JSONObject() {{
					put(AIContactInfo.Scheme.COLUMN_NAME_RANGE, r.proximity);
					put(AIContactInfo.Scheme.COLUMN_NAME_RSSI, r.rssi);
					put(AIContactInfo.Scheme.COLUMN_NAME_TIME, r.time);
				}});
			} catch (JSONException e) {
				DebugLog("JSONException: message = " + e.getMessage());
			}
		}
		dataObj.count = results.length;
		dataObj.jsonObject = jsonObj;
		DebugLog("dataObject.count = " + dataObj.count);
		
		return dataObj;
	}
	
	/**
	 * Maps one page to a result code. An object with no keys yields EndOfData without any request.
	 * Otherwise a null API error yields ContinueSending, and any error yields Error with the error
	 * attached.
	 */
	private AIDataManager.SentResults sendCollectedContactInfo(long offset, long limit) {
		DebugLog("invoke");
		
		AIDataManager.SendableDataObject dataObject = getSendableDataObject(offset, limit);
		DebugLog("sendableDataObject.count = " + dataObject.count);
		JSONObject jsonObj = dataObject.jsonObject;
		AIDatabaseManager.SentResultCode code = AIDatabaseManager.SentResultCode.Error;
		if (jsonObj.length() == 0) {
			code = AIDatabaseManager.SentResultCode.EndOfData;
			DebugLog("no contact info to send");
			return new AIDataManager.SentResults().setCode(code);
		}
		DebugLog("jsonObject.length = " + jsonObj.length());
		
		Error apiError = AIAPIRequest.sendContactInfo(jsonObj, null, true).error;
		if (apiError == null) {
			DebugLog("success");
		} else {
			DebugLog("failed: error = " + apiError.getMessage());
		}
		
		if (apiError != null) {
			return new AIDataManager.SentResults().setCode(AIDatabaseManager.SentResultCode.Error).setError(apiError);
		} else {
			return new AIDataManager.SentResults().setCode(AIDatabaseManager.SentResultCode.ContinueSending);
		}
	}
	
	void serverTransmissionTimerTask() {
		DebugLog("invoke");
		
		// Set on the calling thread before perform, so a tick arriving while the block is pending
		// or running sees the upload as busy.
		instance.isSendingToServer = true;
		
		AIDatabaseManager.perform(new AIDatabaseManager.PerformBlock() {
			
			@Override
			public void run() {
        AIContactInfoManager.log("begin task");
        AIContactInfoManager.log("thread = " + Thread.currentThread());
				long offset = 0;
				long limit = AIDatabaseManager.maxNumberOfRecordsProcessedAtOnce;
				
				// Each successful page advances offset by limit, reading pages at 0, L, 2L and so
				// on until an empty page ends the loop. An Error returns early without the delete
				// below, so the rows stay stored for the next cycle.
				do {
					AIDataManager.SentResults ret = sendCollectedContactInfo(offset, limit);
					AIContactInfoManager.log("ret = " + ret);
					AIContactInfoManager.log("error = " + ret.error);
					if (ret.code == AIDatabaseManager.SentResultCode.ContinueSending) {
						offset += limit;
					} else if (ret.code == AIDatabaseManager.SentResultCode.Error) {
						AIContactInfoManager.log("error task");
						isSendingToServer = false;
						return;
					}
					if(ret.code == AIDatabaseManager.SentResultCode.EndOfData) {
						break;
					}
				} while (true);
        AIContactInfoManager.log("end of data");

        // Reached only after every page was sent and an empty page was read. It removes up to
        // maxNumberOfRecordsPerTable rows starting at offset 0.
        AIDatabaseManager.deleteContactInfo(0, AIDatabaseManager.maxNumberOfRecordsPerTable);
				
				isSendingToServer = false;
        AIContactInfoManager.log("end task");
			}
		});
	}
	
	boolean isSendingToServer() {
		return isSendingToServer;
	}

	/**
	 * Both getInstance and sharedInstance return the same eagerly created singleton.
	 */
	public static AIContactInfoManager getInstance() {
		return instance;
	}
	
	public static AIContactInfoManager sharedInstance() {
		return instance;
	}

	private void startServerTransmissionTimer() {
		if (getInstance().serverTransmissionTimer == null) {
			DebugLog("server transmission timer start");
			// Converts seconds to milliseconds, for example 3600 to 3,600,000. Delay equals
			// interval, so the first upload comes one full cycle after start, not immediately.
			long milliseconds = AIUtils.doubleToLong(getInstance().serverTransmissionCycle * 1000);
			long delay = milliseconds;
			long interval = milliseconds;
			
			// The true argument makes the timer thread a daemon, so it does not keep the process
			// alive.
			Timer timer = new Timer(true);
			TimerTask task = new TimerTask() {
				
				@Override
				public void run() {
					// Skips the tick while a previous upload is still running, so uploads never
					// overlap.
					if (isSendingToServer) {
						AIContactInfoManager.log("currently transmitting");
						return;
					}
					
					// Run serverTransmissionTimerTask() every the time of instance.serverTransmissionCycle (1 hour by default).
					serverTransmissionTimerTask();
				}
			};
			timer.schedule(task, delay, interval);
			
			getInstance().serverTransmissionTimer = timer;
		} else {
			DebugLog("server transmission timer has already started");
		}
	}

	/**
	 * A cancelled java.util.Timer cannot be rescheduled, so the field is cleared to let the start
	 * method create a new one.
	 */
	private void stopServerTransmissionTimer() {
		if (getInstance().serverTransmissionTimer != null) {
			DebugLog("server transmission timer stop");
			getInstance().serverTransmissionTimer.cancel();
			getInstance().serverTransmissionTimer = null;
		} else {
			DebugLog("server transmission timer not started");
		}
	}
}
