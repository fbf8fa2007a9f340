/*
 * Reads and writes the app's persisted settings, account data and saved ticketing JSON as named
 * keys in the SharedPreferences that PreferenceProvider returns for a context. Each setter opens
 * an editor, puts one or more values and calls commit, which writes synchronously before
 * returning. Each getter reads one key with a fixed default. The account password goes through
 * AesUtil with its default key and then Base64 on the way in, and back through both on the way
 * out. The clear methods remove groups of keys in a single commit, and two remote setters push
 * identifiers to Reporter instead of to storage.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONObject;

import prefs.PreferenceProvider;
import reporting.Reporter;

public abstract class Preferences
{

	public static void setCustomerId(final Context context, final String customerId)
	{
		// The string literal is interned, so this block and the one in getCustomerId lock one
		// shared object and order customer id writes and reads against each other. This lock is
		// separate from the Preferences.class monitor held by the synchronized GCM methods.
		synchronized ("tokenMutex")
		{
			SharedPreferences.Editor editor = PreferenceProvider.getPreferences(context).edit();

			editor.putString("customerId", customerId);
			editor.commit();
		}
	}

	/**
	 * As a static synchronized method it locks Preferences.class, the same monitor as
	 * getGcmRegistrationId, so within the process a read never interleaves with this write.
	 */
	public synchronized static void setGcmRegistrationId(final Context context, final String registrationId)
	{
		SharedPreferences.Editor editor = PreferenceProvider.getPreferences(context).edit();
		editor.putString("key_gcm_registration_id", registrationId);
		editor.commit();
	}

	public static void setGuid(final Context context, final String guid)
	{
		SharedPreferences.Editor editor = PreferenceProvider.getPreferences(context).edit();
		editor.putString("key_guid", guid);
		editor.commit();
	}

	public static void setLastPopupVersion(final Context context, int ipLastPopupVersion, String configName)
	{
		SharedPreferences.Editor editor = PreferenceProvider.getPreferences(context).edit();
		// Each config name gets its own key. For example, configName "home" stores under
		// lastPopupVersion_home, which getLastPopupVersion reads back with a default of 0.
		editor.putInt("lastPopupVersion_" + configName, ipLastPopupVersion);
		editor.commit();
	}

	public static void setLocal(final Context context, final String local)
	{
		SharedPreferences.Editor oEditor = PreferenceProvider.getPreferences(context).edit();
		oEditor.putString("local", local);
		oEditor.commit();
	}

	/**
	 * This only ever stores true, and clearAccount does not remove login_when_once, so the flag
	 * survives an account being cleared.
	 */
	public static void setLoginWhenOnce(final Context context)
	{
		SharedPreferences.Editor oEditor = PreferenceProvider.getPreferences(context).edit();
		oEditor.putBoolean("login_when_once", true);
		oEditor.commit();
	}

	public static void setAuthMailConfirmed(final Context context, final boolean bConfirmed)
	{
		SharedPreferences.Editor oEditor = PreferenceProvider.getPreferences(context).edit();
		oEditor.putBoolean("auth_mail_confirmed", bConfirmed);
		oEditor.commit();
	}

	/**
	 * ユーザーが手動で言語設定画面からシステム言語設定に切り替えた日を保存する
	 * @param context コンテキスト
	 * @param date 切り替えた日
	 */
	public static void setManualLocaleSettingDate(final Context context, final String date)
	{
		SharedPreferences.Editor editor = PreferenceProvider.getPreferences(context).edit();
		editor.putString("manual_locale_setting_date", date);
		editor.commit();
	}

	/**
	 * info and store must be non-null because toString is called on both. The two JSON strings are
	 * written in one commit, so they are persisted together.
	 */
	public static void setNetTicketingInfo(final Context context, final JSONObject info, final JSONObject store)
	{
		SharedPreferences.Editor editor = PreferenceProvider.getPreferences(context).edit();
		editor.putString("key_netticketing_info", info.toString());
		editor.putString("key_netticketing_store", store.toString());
		editor.commit();
	}

	/**
	 * nbAdults is unboxed by putInt, so a null argument throws NullPointerException before
	 * anything is put; the children and ticket count setters behave the same way.
	 */
	public static void setNbAdultsSaved(final Context context, final Integer nbAdults)
	{
		SharedPreferences.Editor editor = PreferenceProvider.getPreferences(context).edit();
		editor.putInt("key_nb_adults_saved", nbAdults);
		editor.commit();
	}

	public static void setNbChildrenSaved(final Context context, final Integer nbChildren)
	{
		SharedPreferences.Editor editor = PreferenceProvider.getPreferences(context).edit();
		editor.putInt("key_nb_children_saved", nbChildren);
		editor.commit();
	}

	/**
	 * Converts the password to bytes with the platform default charset, encrypts them with
	 * AesUtil's default key and stores the result Base64 encoded, the format getAccountPassword
	 * tries first. Any crypto exception propagates to the caller and nothing is stored.
	 */
	public static void setAccountPassword(final Context context, final String password) throws InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		Key key = AesUtil.getDefaultKey();
		SharedPreferences.Editor editor = PreferenceProvider.getPreferences(context).edit();
		editor.putString("key_account_password_base64", Base64.encodeToString(AesUtil.encrypt(password.getBytes(), key), Base64.DEFAULT));
		editor.commit();
	}

	/**
	 * Like setNetTicketingInfo, both arguments must be non-null and both strings land in one
	 * commit; clearReservation and clearAccount remove them as a pair.
	 */
	public static void setReservationInfo(final Context context, final JSONObject info, final JSONObject store)
	{
		SharedPreferences.Editor editor = PreferenceProvider.getPreferences(context).edit();
		editor.putString("key_reservation_info", info.toString());
		editor.putString("key_reservation_store", store.toString());
		editor.commit();
	}

	public static void setSelectedArea(final Context context, final String selectedArea)
	{
		SharedPreferences.Editor oEditor = PreferenceProvider.getPreferences(context).edit();
		oEditor.putString("selected_area", selectedArea);
		oEditor.commit();
	}

	public static void setLang(final Context context, final String lang)
	{
		SharedPreferences.Editor editor = PreferenceProvider.getPreferences(context).edit();
		editor.putString("lang", lang);
		editor.commit();
	}

	public static void setGpCustomerId(final Context context, final String customerId)
	{
		SharedPreferences.Editor editor = PreferenceProvider.getPreferences(context).edit();
		editor.putString("key_gp_customer_id", customerId);
		editor.commit();
	}

	public static void setTutorialShow(final Context context, final boolean isTutorialShow)
	{
		SharedPreferences.Editor editor = PreferenceProvider.getPreferences(context).edit();
		editor.putBoolean("TUTORIAL_SHOW", isTutorialShow);
		editor.commit();
	}

	public static void setAccountUserId(final Context context, final String id)
	{
		SharedPreferences.Editor editor = PreferenceProvider.getPreferences(context).edit();
		editor.putString("key_account_userid", id);
		editor.commit();
	}

	/**
	 * Any exception thrown while reaching Reporter or setting the key is swallowed without
	 * logging, so the customer id is simply not reported.
	 */
	public static void setCustomerIdRemote(final String customerID)
	{
		try
		{
			Reporter.getInstance().setCustomKey("Customer ID", customerID);
		}
		catch (Exception e)
		{
			return;
		}
	}

	public static void setDeviceIdRemote(final String deviceID)
	{
		try
		{
			Reporter.getInstance().setCustomKey("Device ID", deviceID);
		}
		catch (Exception e)
		{
			// Unlike setCustomerIdRemote, a failure here is logged under the tag execption with
			// the exception's localized message.
			Log.e("execption", e.getLocalizedMessage());
		}
	}

	/**
	 * Only ever sets true, and neither clear method removes announce_reins.
	 */
	public static void setAnnounceReins(final Context context)
	{
		SharedPreferences.Editor oEditor = PreferenceProvider.getPreferences(context).edit();
		oEditor.putBoolean("announce_reins", true);
		oEditor.commit();
	}

	public static void setNbTicketsCreated(final Context context, final Integer nbTickets)
	{
		SharedPreferences.Editor editor = PreferenceProvider.getPreferences(context).edit();
		editor.putInt("key_nb_tickets_created", nbTickets);
		editor.commit();
	}

	public static void setReviewAsked(final Context context, final String reviewAsked)
	{
		SharedPreferences.Editor editor = PreferenceProvider.getPreferences(context).edit();
		editor.putString("key_review_asked", reviewAsked);
		editor.commit();
	}

	public static boolean isAibeaconPush(final Context context)
	{
		return PreferenceProvider.getPreferences(context).getBoolean("key_aibeacon_push", false);
	}

	public static boolean isTutorialShow(final Context context)
	{
		return PreferenceProvider.getPreferences(context).getBoolean("TUTORIAL_SHOW", false);
	}

	public static Boolean getAnnounceReins(final Context context)
	{
		return PreferenceProvider.getPreferences(context).getBoolean("announce_reins", false);
	}

	public static String getReviewAsked(final Context context)
	{
		// The value is stored as a string, not a boolean, so with nothing saved this returns the
		// text "false" and callers compare strings.
		return PreferenceProvider.getPreferences(context).getString("key_review_asked", "false");
	}

	public static String getCustomerId(final Context context)
	{
		// Shares the interned "tokenMutex" lock with setCustomerId, so the read never overlaps
		// that write.
		synchronized ("tokenMutex")
		{
			return PreferenceProvider.getPreferences(context).getString("customerId", null);
		}
	}

	public synchronized static String getGcmRegistrationId(final Context context)
	{
		return PreferenceProvider.getPreferences(context).getString("key_gcm_registration_id", null);
	}

	public static String getGuid(final Context context)
	{
		return PreferenceProvider.getPreferences(context).getString("key_guid", null);
	}

	public static int getLastPopupVersion(final Context context, String configName)
	{
		return PreferenceProvider.getPreferences(context).getInt("lastPopupVersion_" + configName, 0);
	}

	public static String getLocal(final Context context)
	{
		// Returns an empty string rather than null when no locale has been stored.
		return PreferenceProvider.getPreferences(context).getString("local", "");
	}

	public static Boolean getLoginWhenOnce(final Context context)
	{
		return PreferenceProvider.getPreferences(context).getBoolean("login_when_once", false);
	}

	public static boolean isAuthMailConfirmed(final Context context)
	{
		return PreferenceProvider.getPreferences(context).getBoolean("auth_mail_confirmed", false);
	}

	/**
	 * ユーザーが手動で言語設定画面からシステム言語設定に切り替えた日を返す
	 * @param context コンテキスト
	 * @return 切り替えた日。まだ保存されていない場合は""
	 */
	public static String getManualLocaleSettingDate(final Context context)
	{
		return PreferenceProvider.getPreferences(context).getString("manual_locale_setting_date", "");
	}

	public static Integer getNbAdultsSaved(final Context context)
	{
		// With nothing saved it assumes 2 adults, while the children and ticket counts below
		// default to 0.
		return PreferenceProvider.getPreferences(context).getInt("key_nb_adults_saved", 2);
	}

	public static Integer getNbChildrenSaved(final Context context)
	{
		return PreferenceProvider.getPreferences(context).getInt("key_nb_children_saved", 0);
	}

	public static Integer getNbTicketsCreated(final Context context)
	{
		return PreferenceProvider.getPreferences(context).getInt("key_nb_tickets_created", 0);
	}

	/**
	 * Tries the Base64 key first, then the older key_account_password entry, and returns null when
	 * neither is stored. Decryption and encoding errors propagate to the caller; only
	 * NullPointerException is caught, printed and turned into a null result.
	 */
	public static String getAccountPassword(final Context context) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		final SharedPreferences preferences = PreferenceProvider.getPreferences(context);
		final Key key = AesUtil.getDefaultKey();

		try
		{
			final String passBase64 = preferences.getString("key_account_password_base64", null);
			if (passBase64 != null)
			{
				final byte[] password_plain = AesUtil.decrypt(Base64.decode(passBase64, Base64.DEFAULT), key);
				// new String decodes with the platform default charset, the same default that
				// setAccountPassword used for getBytes.
				return new String(password_plain);
			}
			else
			{
				// 旧形式（ISO-8859-1文字列）で保存されたパスワード
				final String password = preferences.getString("key_account_password", null);
				if (password != null)
				{
					// ISO-8859-1 maps each char of the stored string to exactly one byte, which
					// turns the older string form back into the cipher bytes that decrypt expects.
					final byte[] password_plain = AesUtil.decrypt(password.getBytes("iso-8859-1"), key);
					return new String(password_plain);
				}
			}
		}
		catch (final NullPointerException e)
		{
			// After the stack trace is printed, control falls through to the null return below.
			e.printStackTrace();
		}

		return null;
	}

	public static String getPolicyAgreeDate(final Context context)
	{
		// Nothing here writes policy_agree_date; this class only reads it, and clearAccount
		// removes it.
		return PreferenceProvider.getPreferences(context).getString("policy_agree_date", null);
	}

	public static String getSelectedArea(final Context context)
	{

		// Returns null, not an empty string, when no area has been selected; clearAccount removes
		// this key.
		return PreferenceProvider.getPreferences(context).getString("selected_area", null);
	}

	public static String getLang(final Context context)
	{
		return PreferenceProvider.getPreferences(context).getString("lang", "");
	}

	public static String getAccountUserId(final Context context)
	{
		return PreferenceProvider.getPreferences(context).getString("key_account_userid", null);
	}

	public static void clearLocalTicketing(final Context context)
	{
		// Removes the local ticketing info and store pair together in one commit.
		final SharedPreferences preferences = PreferenceProvider.getPreferences(context);
		final SharedPreferences.Editor editor = preferences.edit();

		editor.remove("key_localticketing_info");
		editor.remove("key_localticketing_store");

		editor.commit();
	}

	public static void clearAccount(final Context context)
	{
		// Removes the user id, the password in both the Base64 and the older format, the net
		// ticketing and reservation pairs, customerId, the mail confirmation, the policy agreement
		// date and the selected area in one commit. Other keys such as key_guid, lang,
		// TUTORIAL_SHOW, login_when_once and the saved counts are kept.
		final SharedPreferences preferences = PreferenceProvider.getPreferences(context);
		final SharedPreferences.Editor editor = preferences.edit();

		editor.remove("key_account_userid");
		editor.remove("key_account_password");
		editor.remove("key_account_password_base64");
		editor.remove("key_netticketing_info");
		editor.remove("key_netticketing_store");
		editor.remove("key_reservation_info");
		editor.remove("key_reservation_store");
		editor.remove("customerId");
		editor.remove("auth_mail_confirmed");
		editor.remove("policy_agree_date");
		editor.remove("selected_area");

		editor.commit();
	}

	public static void clearNetTicketing(final Context context)
	{
		// Removes only the net ticketing pair and leaves the reservation and account keys in
		// place.
		final SharedPreferences preferences = PreferenceProvider.getPreferences(context);
		final SharedPreferences.Editor editor = preferences.edit();

		editor.remove("key_netticketing_info");
		editor.remove("key_netticketing_store");

		editor.commit();
	}

	public static void clearReservation(final Context context)
	{
		// Removes only the reservation pair written by setReservationInfo.
		final SharedPreferences preferences = PreferenceProvider.getPreferences(context);
		final SharedPreferences.Editor editor = preferences.edit();

		editor.remove("key_reservation_info");
		editor.remove("key_reservation_store");

		editor.commit();
	}

	public static void setAibeaconPush(final Context context, final boolean aibeacon)
	{
		final SharedPreferences preferences = PreferenceProvider.getPreferences(context);
		final SharedPreferences.Editor editor = preferences.edit();

		// isAibeaconPush reads this key back with a default of false.
		editor.putBoolean("key_aibeacon_push", aibeacon);

		editor.commit();
	}

	public static void setAibeaconSurveyDate(final Context context, final String date)
	{
		final SharedPreferences preferences = PreferenceProvider.getPreferences(context);
		final SharedPreferences.Editor editor = preferences.edit();

		// The survey date is stored as given, and this class has no getter for it.
		editor.putString("key_aibeacon_survey_date", date);

		editor.commit();
	}

}
