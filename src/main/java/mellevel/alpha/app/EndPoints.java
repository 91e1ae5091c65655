/*
 * Builds the server URLs as string constants from one base address, chosen by a system property
 * with a built-in default, and fills the user's referral code into the referral link on request.
 */
package mellevel.alpha.app;

import mellevel.alpha.util.PrefManager;

public class EndPoints {
    /**
     * The system property mellevel.alpha.base_url points the app at another server.
     */
    private static final String BASE_URL = System.getProperty("mellevel.alpha.base_url", "https://app.example/");
    private static final String BASE_API_URL = BASE_URL + "api/";
    private static final String BASE_ACCOUNTS_API_URL = BASE_API_URL + "accounts/";
    private static final String BASE_OFFERS_API_URL = BASE_API_URL + "offers/";
    private static final String BASE_REDEEM_API_URL = BASE_API_URL + "redeem/";

    public static final String REGISTER_API = BASE_ACCOUNTS_API_URL + "register/";
    public static final String UPDATE_APP_API = BASE_API_URL;
    public static final String OFFERS_API = BASE_OFFERS_API_URL;
    public static final String HISTORY_API = BASE_ACCOUNTS_API_URL + "history/";
    public static final String REFERRAL_API = BASE_ACCOUNTS_API_URL + "referral/";
    public static final String REDEEM_API = BASE_REDEEM_API_URL;
    public static final String CHECK_TASK_API = BASE_OFFERS_API_URL + "check_task/";
    public static final String UPDATE_TASK_API = BASE_OFFERS_API_URL + "update_task/";
    public static final String REGISTER_GCM_TOKEN = BASE_ACCOUNTS_API_URL + "register_gcm/";
    public static final String SYNC_INSTALLED_API = BASE_OFFERS_API_URL + "sync_installed/";
    public static final String VERIFY_SMS_API = BASE_ACCOUNTS_API_URL + "verify_sms/";
    public static final String REFER_URL = BASE_URL + "r/__REFERRAL_CODE__";

    public static String getReferUrl() {
        PrefManager prefManager = MyApplication.getInstance().getPrefManager();
        String referCode = prefManager.getReferralCode();
        return REFER_URL.replace("__REFERRAL_CODE__", referCode);

    }

}
