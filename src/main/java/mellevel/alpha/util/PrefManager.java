/*
 * Wraps one private SharedPreferences file named "pref" with typed getters and setters for
 * account, referral, task, earnings and sync values. When a key is absent, getters return a fixed
 * default: 0, false, "", null or preset text. A single Editor created in the constructor is reused
 * by every setter, and each setter commits synchronously right after its put. resetPreferences
 * clears the file but carries the mobile number, referrer code, GCM token and UUID over.
 */
package mellevel.alpha.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public class PrefManager {

    private String TAG = PrefManager.class.getSimpleName();
    /**
     * Keeps a strong reference to the registered listener. SharedPreferences holds listeners only
     * weakly, so a listener with no other reference could be collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener;

    /**
     * Shared by all setters. Because each setter commits right after its put, no change is left
     * waiting in the editor between calls.
     */
    SharedPreferences.Editor editor;

    // Shared preferences file name
    final String prefName="pref";
    final int prefMode = Context.MODE_PRIVATE;

    Context context;

    SharedPreferences preferences;
    /**
     * The key strings are what is written to disk. Renaming a constant is harmless, but changing
     * its string leaves values saved under the old string unread.
     */
    public static final String KEY_MOBILE_NUMBER = "mobile_number";
    public static final String KEY_REFERRER_CODE = "referrer_code";
    public static final String KEY_LAST_SYNC_TIME = "last_sync_time";
    public static final String KEY_GCM_TOKEN = "gcm_token";
    public static final String KEY_TOTAL_COMPLETED_TASKS = "total_completed_tasks";
    public static final String KEY_TOTAL_TASKS = "total_tasks";
    public static final String KEY_OFFER_CLICK_COUNT = "noclickingoffer";

    public static final String KEY_TOTAL_OFFER_AMOUNT = "total_offer_amount";
    public static final String KEY_TOTAL_EARNED = "total_earned";
    public static final String KEY_GOOGLE_ADVERTISER_ID = "google_advertiser_id";
    public static final String KEY_AUTO_OFFER_FETCH_TIMESTAMP = "auto_offer_fetch_timestamp";
    public static final String KEY_DEVICE_INTEGRITY = "deviceintegrity";
    public static final String KEY_SAFETYNET_TOKEN = "safetynettoken";
    public static final String KEY_REVIEW_SUGGESTION = "review_suggestion";
    public static final String KEY_UUID = "uuid";
    public static final String KEY_RAW_REFER = "key_raw_refer";
    public static final String KEY_REFERRAL_MESSAGE = "referral_message";
    public static final String KEY_REFERRAL_CODE = "referral_code";
    public static final String KEY_WALLET_AMOUNT = "waller_amount";

    public PrefManager(Context context){
        this.context = context;
        // getSharedPreferences returns one cached instance per file name within the process, so
        // separate PrefManager objects see the same values.
        preferences = context.getSharedPreferences(prefName, prefMode);
        editor = preferences.edit();
    }

    /**
     * 0 means no fetch has been marked yet. markAutoOfferFetchTimestamp stores epoch milliseconds.
     */
    public long getAutoOfferFetchTimestamp(){
        return preferences.getLong(KEY_AUTO_OFFER_FETCH_TIMESTAMP, 0);
    }

    public boolean getDeviceIntegrity(){
        return preferences.getBoolean(KEY_DEVICE_INTEGRITY, false);
    }

    public float getFromPreferenceTotalEarnedAmount(){
        return preferences.getFloat(KEY_TOTAL_EARNED, 0);
    }

    public float getFromPreferenceTotalOfferAmount(){
        return preferences.getFloat(KEY_TOTAL_OFFER_AMOUNT, 0);
    }

    public String getGcmToken(){
        return preferences.getString(KEY_GCM_TOKEN, "");
    }

    public String getGoogleAdvertiserId(){
        return preferences.getString(KEY_GOOGLE_ADVERTISER_ID, "");
    }

    public int getKeyTotalCompletedTasks(){
        return preferences.getInt(KEY_TOTAL_COMPLETED_TASKS, 0);
    }

    public int getKeyTotalTasks(){
        return preferences.getInt(KEY_TOTAL_TASKS, 0);
    }


    /**
     * The primitive long is autoboxed into a Long. It is 0 until setLastSyncTime has run.
     */
    public Long getLastSyncTime(){
        return preferences.getLong(KEY_LAST_SYNC_TIME, 0);
    }

    public String getMobileNumber(){
        // Returns null, not "", when absent, unlike getReferrerCode and getGcmToken, so callers
        // must handle both kinds of default.
        return preferences.getString(KEY_MOBILE_NUMBER, null);
    }

    public  String getRawRefer(){
        return preferences.getString(KEY_RAW_REFER, null);
    }

    public  String getReferralCode(){
        return preferences.getString(KEY_REFERRAL_CODE, null);
    }

    public String getReferralMessage(){
        return preferences.getString(KEY_REFERRAL_MESSAGE, "Earn \u20b95 when your friend completes his first task.");
    }

    public String getReferrerCode(){
        return preferences.getString(KEY_REFERRER_CODE, "");
    }

    public String getReviewSuggestions(){
        return preferences.getString(KEY_REVIEW_SUGGESTION, "It is a good app . Helpful to me");
    }


    public String getSafetynetToken(){
        return  preferences.getString(KEY_SAFETYNET_TOKEN, null);
    }

    /**
     * Creates the id lazily from the current epoch milliseconds as a decimal string, so a clock
     * reading of 1234567 gives "1234567". The id is stored at once, so later calls return the same
     * value until the key is cleared.
     */
    public String getUUID(){
        String uuid = preferences.getString(KEY_UUID, null);
        if(uuid==null) {
            uuid = ""+System.currentTimeMillis();
            setUUID(uuid);
        }
        return uuid;
    }

    public float getWalletAmount(){
        return preferences.getFloat(KEY_WALLET_AMOUNT, 0);
    }


    public void markAutoOfferFetchTimestamp(){
        editor.putLong(KEY_AUTO_OFFER_FETCH_TIMESTAMP, new Date().getTime());
        // commit writes to disk on the calling thread before returning.
        editor.commit();
    }

    /**
     * Values are read before clear because clear wipes them. getUUID creates a UUID here if none
     * existed, so a reset leaves one stored. A null mobile number is written back through
     * putString(null), which removes the key.
     */
    public void resetPreferences(){
        String mobileNumber = getMobileNumber();
        String referrerCode = getReferrerCode();
        String gcmToken = getGcmToken();
        String uuid = getUUID();

        editor.clear();
        editor.commit();

        setMobileNumber(mobileNumber);
        setReferrerCode(referrerCode);
        setGcmToken(gcmToken);
        setUUID(uuid);
    }


    public void setDeviceIntegrity(boolean deviceIntegrity){
        editor.putBoolean(KEY_DEVICE_INTEGRITY, deviceIntegrity);
        editor.commit();
    }

    public void setGcmToken(String token){
        editor.putString(KEY_GCM_TOKEN, token);
        editor.commit();
    }


    public void setGoogleAdvertiserId(String advertiserId){
        editor.putString(KEY_GOOGLE_ADVERTISER_ID,advertiserId);
        editor.commit();
    }

    public void setInPrefereneTotalEarnedAmount(float earned){
        editor.putFloat(KEY_TOTAL_EARNED, earned);
        editor.commit();
    }

    public void setInPrefereneTotalOfferAmount(float offerAmount){
        // The remove is committed on its own before the put, so registered listeners are called
        // twice for this key: once for the removal and once for the new value.
        if(preferences.contains(KEY_TOTAL_OFFER_AMOUNT)) {
            editor.remove(KEY_TOTAL_OFFER_AMOUNT).commit();
        }
        editor.putFloat(KEY_TOTAL_OFFER_AMOUNT, offerAmount);
        editor.commit();
    }


    public void setKeyTotalCompletedTasks(int totalCompletedTask){
        // As in setInPrefereneTotalOfferAmount, the separate remove commit gives listeners two
        // callbacks per call.
        if(preferences.contains(KEY_TOTAL_COMPLETED_TASKS)) {
            editor.remove(KEY_TOTAL_COMPLETED_TASKS).commit();
        }
        editor.putInt(KEY_TOTAL_COMPLETED_TASKS, totalCompletedTask);
        editor.commit();
    }

    public void setKeyTotalTasks(int totalTasks){
        // Same remove-then-put pattern, with two listener callbacks per call.
        if(preferences.contains(KEY_TOTAL_TASKS)) {
            editor.remove(KEY_TOTAL_TASKS).commit();
        }
        editor.putInt(KEY_TOTAL_TASKS, totalTasks);
        editor.commit();
    }

    public void setLastSyncTime(){
        // Stores the epoch milliseconds of the call, and listeners hear both the removal and the
        // new value.
        if(preferences.contains(KEY_LAST_SYNC_TIME)) {
            editor.remove(KEY_LAST_SYNC_TIME).commit();
        }

        Date now = new Date();
        editor.putLong(KEY_LAST_SYNC_TIME, now.getTime());
        editor.commit();
    }

    public void setMobileNumber(String mobileNumber){
        editor.putString(KEY_MOBILE_NUMBER, mobileNumber);
        editor.commit();
    }

    /**
     * Registers on the shared file, so the listener hears changes made through any PrefManager,
     * including each setter's commit. A second call adds another listener without removing the
     * first.
     */
    public void setOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener){
        this.onSharedPreferenceChangeListener = listener;
        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public void setRawRefer(String rawRefer){
        editor.putString(KEY_RAW_REFER, rawRefer);
        editor.commit();
    }

    public  void setReferralCode(String referralCode){
        editor.putString(KEY_REFERRAL_CODE, referralCode);
        editor.commit();
    }

    public void setReferralMessage(String referralMessage){
        editor.putString(KEY_REFERRAL_MESSAGE, referralMessage);
        editor.commit();
    }

    public void setReferrerCode(String referrerCode){
        editor.putString(KEY_REFERRER_CODE, referrerCode);
        editor.commit();
    }

    public void setReviewSuggestions(String reviewSuggestions){
        editor.putString(KEY_REVIEW_SUGGESTION,reviewSuggestions);
        editor.commit();
    }

    public void setSafetyNetToken(String token){
        editor.putString(KEY_SAFETYNET_TOKEN, token);
        editor.commit();
    }

    public void setUUID(String uuid){
        editor.putString(KEY_UUID, uuid);
        editor.commit();
    }

    public void setWalletAmount(float amount){
        editor.putFloat(KEY_WALLET_AMOUNT, amount);
        editor.commit();
    }



}
