/*
 * Connects the app to the Android account manager. Adding an account answers with an intent that
 * opens the login screen. Fetching a token returns the cached token when one is stored, or else
 * the same login intent carrying the caller's response object. The remaining five overrides return
 * null.
 */
package mellevel.alpha.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import mellevel.alpha.activity.LoginActivity;

public class AccountAuthenticator extends AbstractAccountAuthenticator {
    /**
     * Kept so each callback can build intents and reach the AccountManager.
     */
    Context context;

    public AccountAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
        // The result carries only the intent under KEY_INTENT, which tells the account manager to
        // start that screen instead of returning an account directly.
        Intent intent = new Intent(context, LoginActivity.class);
        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        AccountManager mAccountManager = AccountManager.get(context);
        // peekAuthToken reads only the token the account manager has cached for this account and
        // type, and gives null when none is stored.
        String authToken = mAccountManager.peekAuthToken(account, authTokenType);
        if (null != authToken) {
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            return result;
        }

        // With no cached token, the response object travels with the intent under the framework's
        // key, so the login screen has the handle for answering the original request.
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

        Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        return null;
    }
}
