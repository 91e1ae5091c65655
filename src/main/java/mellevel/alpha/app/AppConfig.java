/*
 * Holds app-wide constants: the pinned server key, redeem type codes, database name and version,
 * timing values and the set of task type codes the client accepts. All fields are static and set
 * once when the class is first loaded.
 */
package mellevel.alpha.app;

import mellevel.alpha.R;

import java.util.HashSet;

public class AppConfig {
    /**
     * Passed by MyApplication to PubKeyManager when it builds the TLS socket factory for the
     * Volley request queue.
     */
    public static final String PUBLIC_KEY = "30820122300d06092a864886f70d01010105000382010f003082010a0282010100f10587b2be97346f86a775bdc8e7eb0070eb9580e3cfaac7cd88297e36d3c762f29036799f17dd03c32712b00ba8bc64dcd81228405cb403204e9fbe764e64f11dfa23120160121ffc1761176bcb9d3e44fa3aa53f1eb47b56b3f02153cf10b2f896beecd0b2a498e31338305a5d5f8e428c8554eec7ff3c7fefdbe2c923e72aacd7ab8980b3bbfd8045e78c3e5a6f68d2c90e4a20a76234735f21d1f69b2d25f40b57d21594c5f3e8512f70fe9f46768b2d7bcfb1752d67e1f1b73a1c148e3c6033ad20f99048157ac1730fac68fa1d880986430d27f924b33821bd760304fa0f304804ecd3c7b6c5892200366bfaea4f5c785c8f3b0cda1951bc35509f5c910203010001";
    public static final int REDEEM_TYPE_RECHARGE = 1, REDEEM_TYPE_PAYTM = 2;
    /**
     * Read during class initialization, so AppConfig must not be touched before
     * MyApplication.onCreate assigns the singleton, or getInstance() returns null and loading
     * fails.
     */
    public static final String APP_NAME = MyApplication.getInstance().getResources().getString(R.string.app_name);
    public static final String DATABASE_NAME = "main.db";
    public static final int APP_TRACKING_INTERVAL = 5000, SMS_WAIT_TIME = 120000, DATABASE_VERSION = 5;
    public static HashSet<Integer> SUPPORTED_TASK_TYPE = new HashSet<>();

    static {
        SUPPORTED_TASK_TYPE.add(1);
        SUPPORTED_TASK_TYPE.add(2);
        SUPPORTED_TASK_TYPE.add(3);
        SUPPORTED_TASK_TYPE.add(4);
        SUPPORTED_TASK_TYPE.add(5);
        SUPPORTED_TASK_TYPE.add(6);
        SUPPORTED_TASK_TYPE.add(7);
    }

    public static String SMS_ADDRESS = "verify";
    /**
     * 10 * 60 * 1000 evaluates to 600000.
     */
    public static long AUTO_FETCH_OFFER_TIME_PERIOD = 10 * 60 * 1000;
    public static final String EMAIL_TO = "support@mail.example";

    public static final String AUD = "audience:server:client_id:YOUR_CLIENT_ID.apps.googleusercontent.com";
}
