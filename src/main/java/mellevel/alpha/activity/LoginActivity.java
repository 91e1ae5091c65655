/*
 * Sign-in runs in two network steps. sendCode saves the typed number to preferences and posts it
 * so the server can text a code. verify hands the typed code to APIService as queued work. Neither
 * step waits for its outcome: success shows up only when AccountManager reports a change, which
 * this activity listens for from onCreate to onDestroy. answerAndOpenHome then checks that an
 * account exists, answers a waiting authenticator caller if there is one, and replaces this screen
 * with MainActivity.
 */
package mellevel.alpha.activity;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.JobIntentService;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.VolleyError;

import mellevel.alpha.R;
import mellevel.alpha.api.BaseAPI;
import mellevel.alpha.app.EndPoints;
import mellevel.alpha.app.MyApplication;
import mellevel.alpha.fragment.PlaceholderFragment;
import mellevel.alpha.service.APIService;
import mellevel.alpha.util.AccountUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sign-in: the intro pages, then the mobile number, to which the server sends a code, and the
 * code, which APIService registers. Once the account appears, an authenticator's caller gets it
 * and Home opens.
 */
public class LoginActivity extends BaseActivity implements OnAccountsUpdateListener {

    private EditText mobileNumberEditText;
    private EditText codeEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ((ViewPager) findViewById(R.id.pager)).setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // The pager has three pages, positions 0 to 2. Each page gets its position through
                // an arguments bundle rather than a constructor, so the pager can recreate the
                // fragment with the same bundle.
                Fragment page = new PlaceholderFragment();
                Bundle args = new Bundle();
                args.putInt("POSITION", position);
                page.setArguments(args);
                return page;
            }

            @Override
            public int getCount() {
                return 3;
            }
        });
        mobileNumberEditText = findViewById(R.id.mobile_number);
        codeEditText = findViewById(R.id.verification_code);
        findViewById(R.id.send_code_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCode();
            }
        });
        findViewById(R.id.verify_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verify();
            }
        });
        // A null handler delivers updates on the main thread, and false skips an immediate call
        // with the current accounts. Only a change after this point, such as the one registration
        // makes, reaches answerAndOpenHome.
        AccountManager.get(this).addOnAccountsUpdatedListener(this, null, false);
    }

    @Override
    protected void onDestroy() {
        // The listener is removed here so AccountManager stops calling into this activity once it
        // is gone.
        AccountManager.get(this).removeOnAccountsUpdatedListener(this);
        super.onDestroy();
    }

    @Override
    public void onAccountsUpdated(Account[] accounts) {
        // RegisterAPI sets the token right after it adds the account, so the answer waits a turn.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                answerAndOpenHome();
            }
        });
    }

    private void answerAndOpenHome() {
        AccountUtil accountUtil = MyApplication.getInstance().getAccountUtil();
        // An update may remove an account rather than add one, so an account must exist.
        // isFinishing makes a second posted update return after the first has already called
        // finish, so Home does not open twice.
        if (!accountUtil.hasAccount() || isFinishing()) return;
        // This extra is present only when an authenticator started this screen for a caller. The
        // plain launch from MainActivity carries no extras, so in that case the caller step is
        // skipped.
        AccountAuthenticatorResponse response = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (response != null) {
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, accountUtil.getAccount().name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, AccountUtil.ACCOUNT_TYPE);
            result.putString(AccountManager.KEY_AUTHTOKEN, accountUtil.getAuthToken());
            response.onResult(result);
        }
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void sendCode() {
        final String mobileNumber = mobileNumberEditText.getText().toString();
        // The number is stored before the request because RegisterAPI later reads it from
        // preferences, not from this field. It is stored exactly as typed, even when empty.
        MyApplication.getInstance().getPrefManager().setMobileNumber(mobileNumber);
        BaseAPI verifySmsApi = new BaseAPI() {
            @Override
            public void call() {
                Map<String, String> params = new HashMap<>();
                params.put("mobile", mobileNumber);
                post(EndPoints.VERIFY_SMS_API, params);
            }

            // onResponse calls the listener without a null check, so setApiListener below must run
            // before call(). The answer's body is not read.
            @Override
            protected void onResponse(JSONObject response) {
                apiListener.onSuccessful();
            }
        };
        verifySmsApi.setApiListener(new BaseAPI.ApiListener() {
            @Override
            public void onSuccessful() {
                Toast.makeText(LoginActivity.this, "Code sent to " + mobileNumber, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onParsedData(Object parsedData) {
            }

            @Override
            public void onError(String error) {
                Toast.makeText(LoginActivity.this, error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onVolleyError(VolleyError error) {
                // BaseAPI reaches this only when the error has no readable message in its body,
                // which includes the case where no answer arrived at all.
                Toast.makeText(LoginActivity.this, "No connection.", Toast.LENGTH_SHORT).show();
            }
        });
        verifySmsApi.call();
    }

    private void verify() {
        String code = codeEditText.getText().toString();
        if (code.isEmpty()) {
            codeEditText.setError("Mandatory field.");
            return;
        }
        Intent intent = new Intent(this, APIService.class);
        intent.setAction(APIService.ACTION_REGISTER);
        intent.putExtra(APIService.EXTRA_VERIFICATION_CODE, code);
        // The result comes back as the new account through onAccountsUpdated, not as a callback
        // here, so this toast is the only feedback until then.
        JobIntentService.enqueueWork(this, APIService.class, APIService.JOB_ID, intent);
        Toast.makeText(this, "Verifying ...", Toast.LENGTH_SHORT).show();
    }
}
