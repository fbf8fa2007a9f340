/*
 * Holds one process-wide FirebaseAnalytics handle and sends select-content events through it.
 * initialize must run before getInstance returns anything other than null, and later initialize
 * calls keep the first instance.
 */
package app.storage;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsTracker 
{
	public static AnalyticsTracker instance;

	public FirebaseAnalytics analytics;

	public AnalyticsTracker(final Context context) 
	{
		// FirebaseAnalytics オブジェクト生成
		analytics = FirebaseAnalytics.getInstance(context);
	}

	public static AnalyticsTracker getInstance()
	{
		return instance;
	}

	public static synchronized void initialize(final Context context)
	{
		if (instance == null) 
		{
			instance = new AnalyticsTracker(context);
		}
	}
	
	
	/**
	 * コンテンツ選択記録
	 * @param contentId コンテンツID（未使用）
	 * @param label ラベル
	 */
    public void logContentSelect(String contentId, String label)
    {
        // contentId is ignored and label fills item id, item name and content type alike, so
        // logContentSelect("x", "Menu") sends Menu in all three parameters.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, label);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, label);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, label);
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
}
