/*
 * Shows the wallet balance and a form for redeeming it as cash to a mobile number, and sends the
 * redeem request. onCreateView binds the views, fills in the stored balance and mobile number, and
 * wires the button to rechargeClicked. rechargeClicked validates the amount and then the number,
 * shows a blocking progress dialog and starts a RedeemAPI call. The call's listener closes that
 * dialog on every outcome, and on a parsed reply it shows the server's "message" in a dialog.
 */
package mellevel.alpha.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;

import mellevel.alpha.R;
import mellevel.alpha.api.BaseAPI;
import mellevel.alpha.api.RedeemAPI;
import mellevel.alpha.app.AppConfig;
import mellevel.alpha.app.MyApplication;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RedeemFragment extends BaseFragment {
    private static final String TAG = "RedeemFragment";
    TextView balanceTextView;
    TextInputLayout mobileNumberInput;
    TextInputLayout amountInput;
    EditText mobileNumberEditText;
    EditText amountEditText;
    Button rechargeButton;


    ProgressDialog progressDialog;

    private AlertDialog.Builder operatorListDialog = null;
    private AlertDialog.Builder circleListDialog = null;
    /**
     * Kept in a field so the OK button's listener can dismiss the same dialog that builder.show()
     * returned.
     */
    private AlertDialog responseDialog = null;

    public RedeemFragment() {
        // Required empty public constructor
    }

    /**
     * Reads the form, checks the amount and the mobile number and sends the request.
     */
    private void rechargeClicked() {
        String mobileNumber = mobileNumberEditText.getText().toString();

        String amount = amountEditText.getText().toString();
        // The checks run in order and stop at the first failure, so only one field gets an error
        // at a time. Errors that were set earlier are not cleared here.
        if (TextUtils.isEmpty(amount)) {
            amountInput.setError("Mandatory field.");
            return;
        }
        if (!validateAmount(amount)) return;
        if (!validateMobileNumber(mobileNumber)) {
            mobileNumberInput.setError("Invalid mobile number!");
            return;
        }

        // Cannot throw, because validateAmount has already parsed the same string.
        int amt = Integer.parseInt(amount);
        // The progress dialog is indeterminate and made non-cancelable, so the user cannot send a
        // second request while one is pending.
        progressDialog = ProgressDialog.show(getActivity(), "Please wait ...", "Processing ...", true);
        progressDialog.setCancelable(false);

        // The redeem type is fixed to the Paytm constant, and the amount goes to the API as the
        // parsed int.
        RedeemAPI api = new RedeemAPI(getActivity(), AppConfig.REDEEM_TYPE_PAYTM, mobileNumber, amt);
        api.setApiListener(new BaseAPI.ApiListener() {
            @Override
            public void onSuccessful() {

            }

            @Override
            public void onParsedData(Object parsedData) {
                // Dismiss before reading the JSON, so the progress dialog closes even when
                // "message" is missing and JSONException is thrown. Once the screen is left, there
                // is no activity to show the answer in.
                progressDialog.dismiss();
                if (getActivity() == null) return;
                JSONObject jsonObject = (JSONObject) parsedData;
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Redeeem")
                            .setMessage(jsonObject.getString("message"))
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    responseDialog.dismiss();
                                }
                            });
                    responseDialog = builder.show();
                } catch (JSONException e) {
                    MyApplication.getInstance().trackException(e);
                }
            }

            @Override
            public void onError(String error) {
                // Failures only close the progress dialog; the user is shown no error text.
                progressDialog.dismiss();
            }

            @Override
            public void onVolleyError(VolleyError error) {
                progressDialog.dismiss();
            }
        });
        api.call();
    }

    /**
     * Accepts any string that Integer.parseInt accepts, so "0" and "-5" pass, while "12.5" or
     * "99999999999" (out of int range) fail and set the error.
     */
    private boolean validateAmount(String amountString) {
        try {
            Integer.parseInt(amountString);
            return true;
        } catch (NumberFormatException nfe) {
            amountInput.setError("Invalid amount!");
            return false;
        }
    }

    private boolean validateMobileNumber(String mobileNumberString) {
        // Matches exactly ten ASCII digits: "9876543210" passes, while "+919876543210", "98765
        // 43210" and an empty string fail.
        Pattern pattern = Pattern.compile("^[0-9]{10}$");
        return pattern.matcher(mobileNumberString).matches();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_redeem, container, false);

        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle("PayTM Cash");

        mobileNumberInput = view.findViewById(R.id.mobile_number_text_input);
        rechargeButton = view.findViewById(R.id.recharge_button);
        amountInput = view.findViewById(R.id.amount_text_input);
        balanceTextView = view.findViewById(R.id.balance_textview);
        // Prefixes the stored wallet amount with the rupee sign (U+20B9).
        balanceTextView.setText("\u20b9 " + MyApplication.getInstance().getPrefManager().getWalletAmount());

        mobileNumberEditText = mobileNumberInput.getEditText();
        // Pre-fills the number stored in preferences; the user can still edit it before
        // submitting.
        mobileNumberEditText.setText(MyApplication.getInstance().getPrefManager().getMobileNumber());
        amountEditText = amountInput.getEditText();

        rechargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rechargeClicked();
            }
        });

        return view;
    }

}
