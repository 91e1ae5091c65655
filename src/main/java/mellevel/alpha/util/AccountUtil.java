/*
 * Wraps AccountManager for the app's single account. addAccount creates the account and stores the
 * token, and getAccount takes the first account of the app's type. getAuthToken and hasAccount
 * both go through getAccount, so they see whichever account is listed first.
 */
package mellevel.alpha.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * The app's one account in AccountManager, of the type res/xml/authenticator.xml declares; its
 * auth token is the server's token for this user.
 */
public class AccountUtil {
    public static final String ACCOUNT_TYPE = "mellevel.alpha.account";
    public static final String AUTH_TOKEN_TYPE = "mellevel.alpha.token";

    private Context context;

    public AccountUtil(Context context) {
        this.context = context;
    }

    public void addAccount(String name, String authToken) {
        Account account = new Account(name, ACCOUNT_TYPE);
        AccountManager accountManager = AccountManager.get(context);
        // Adds the account with no password and no extras; the return value is not checked, so the
        // token below is set even when the add does nothing.
        accountManager.addAccountExplicitly(account, null, null);
        accountManager.setAuthToken(account, AUTH_TOKEN_TYPE, authToken);
    }

    /**
     * Null when no one has signed in.
     */
    public Account getAccount() {
        Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
        return accounts.length == 0 ? null : accounts[0];
    }

    public String getAuthToken() {
        Account account = getAccount();
        return account == null ? null : AccountManager.get(context).peekAuthToken(account, AUTH_TOKEN_TYPE);
    }

    public boolean hasAccount() {
        return getAccount() != null;
    }
}
