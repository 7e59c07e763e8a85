/*
 * Collects a withdrawal of the user's balance and posts it to the withdraw endpoint. The intent
 * supplies the income type (1 by default, with any other value getting the alipay layout), a
 * positive amount needed for type 1, and the balance in cents. onCreate fills labels, prefills
 * saved account details from PrefsStore, and attaches one TextWatcher to the three inputs; it
 * gates the withdraw button and refreshes the converted figure. The withdraw button opens a
 * confirm dialog whose OK calls submitWithdraw; when the reply has status 1, the activity sets
 * RESULT_OK, finishes and saves the account details.
 */
package com.drarobex.main.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.ArrayMap;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.abclvcha.main.R;
import com.drarobex.main.BaseActivity;

import org.json.JSONObject;

import unnamed.StringDecoder;
import unnamed.AppUtils;
import unnamed.PrefsStore;
import unnamed.VpnController;
import unnamed.LoadingDialog;
import unnamed.RequestParams;
import unnamed.FileDownloadTask;
import unnamed.ConfirmDialog;

public class DrarobexGetIncomeActivity extends BaseActivity {

    private static final int INCOME_TYPE_USD = 1;
    private static final int INCOME_TYPE_ALIPAY = 2;

    // 收益类型，1：美元，2：人民币
    public static final String EXTRA_INCOME_TYPE = StringDecoder.decode("", "");
    // 该字段仅当incomeType为1时有效
    public static final String EXTRA_AMOUNT = StringDecoder.decode("", "");
    // 剩余金额：分
    public static final String EXTRA_BALANCE = StringDecoder.decode("", "");

    /**
     * Set from the intent in onCreate: amount is read only for type 1 and divides the entered
     * number, while balanceCents caps the withdrawable value in cents.
     */
    public int incomeType;
    public double amount;
    public int balanceCents;


    public TextView totalMoneyText;
    public TextView currentHitText;
    public TextView currentMoneyText;

    // 收款账号
    public EditText accountEdit;
    // 姓名，仅收益类型为支付宝时有意义
    public EditText nameEdit;
    // 收款金额
    public EditText numberEdit;

    // 确认提现
    public Button withdrawButton;

    // 兑换后的人民币
    public String convertedAmount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_income);

        incomeType = getIntent().getIntExtra(EXTRA_INCOME_TYPE, INCOME_TYPE_USD);

        currentHitText = findViewById(R.id.get_income_current_hit);

        balanceCents = getIntent().getIntExtra(EXTRA_BALANCE, 0);

        // 当前累计收益总金额
        totalMoneyText = findViewById(R.id.get_income_total_money);
        // Integer cents are divided by the double 100., so 1234 cents formats as 12.34 through the
        // left_money pattern rather than truncating to 12.
        totalMoneyText.setText(String.format(getString(R.string.left_money), balanceCents / 100.));

        currentMoneyText = findViewById(R.id.get_income_current_money);

        accountEdit = findViewById(R.id.get_income_account);
        nameEdit = findViewById(R.id.get_income_name_edit);
        numberEdit = findViewById(R.id.get_income_number);
        withdrawButton = findViewById(R.id.get_income_button);

        if (incomeType == INCOME_TYPE_USD) {
            amount = getIntent().getDoubleExtra(EXTRA_AMOUNT, 0.);
            // Type 1 cannot go on without a positive amount, since the watcher divides by it; the
            // screen toasts a network error and returns before any listener is attached.
            if (amount <= 0.) {
                Toast.makeText(this, getString(R.string.web_fragment_network_error), Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            currentHitText.setText(String.format(getString(R.string.usdt_income_num), amount));

            String account = PrefsStore.getInstance().getString(StringDecoder.decode("", ""), "");
            if (!AppUtils.isBlank(account)) {
                accountEdit.setText(account);
            }
        } else {
            // 将账户改为支付宝账户
            ((TextView)findViewById(R.id.get_income_account_text)).setText(R.string.alipay_account);
            // 将收款类型改为姓名
            ((TextView)findViewById(R.id.get_income_type)).setText(R.string.alipay_account_name);
            ((TextView)findViewById(R.id.get_income_handling_fee)).setText(StringDecoder.decode("", ""));

            String account = PrefsStore.getInstance().getString(StringDecoder.decode("", ""), "");
            if (!AppUtils.isBlank(account)) {
                accountEdit.setText(account);
            }

            currentHitText.setText(R.string.obtain_number);
            currentMoneyText.setText(StringDecoder.decode("", ""));

            // A blank saved name clears the field explicitly instead of leaving any text from the
            // layout.
            String alipayName = PrefsStore.getInstance().getString(StringDecoder.decode("", ""), "");
            if (!AppUtils.isBlank(alipayName)) {
                nameEdit.setText(alipayName);
            } else {
                nameEdit.setText(null);
            }

            // The name field is made focusable only in this branch; for type 1 its focusability
            // stays as the layout sets it.
            nameEdit.setFocusable(true);
            nameEdit.setFocusableInTouchMode(true);
        }

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Gates the withdraw button first: the account must pass isLengthUnder50, the name
            // isLengthUnder20, and the number must be non-blank and within the balance. The number
            // is converted to cents with Math.round before comparing, so with balanceCents 1234 an
            // entry of 12.34 enables the button and 12.35 (1235 cents) disables it. Every failing
            // case uses the prom_hit color instead of white.
            @Override
            public void afterTextChanged(Editable editable) {
                // 检查提现按钮是否可以点击
                if (AppUtils.isLengthUnder50(getAccountEdit().getText().toString())
                        && AppUtils.isLengthUnder20(getNameEdit().getText().toString())
                        && !AppUtils.isBlank(getNumberEdit().getText().toString())) {

                    if (Math.round(Double.parseDouble(getNumberEdit().getText().toString()) * 100) <= getBalanceCents()) {
                        getWithdrawButton().setEnabled(true);
                        getWithdrawButton().setTextColor(VpnController.getColor(R.color.white_color));
                    } else {
                        // 超出了账户可提现金额
                        getWithdrawButton().setEnabled(false);
                        getWithdrawButton().setTextColor(VpnController.getColor(R.color.prom_hit));
                    }
                } else {
                    getWithdrawButton().setEnabled(false);
                    getWithdrawButton().setTextColor(VpnController.getColor(R.color.prom_hit));
                }

                // 重新计算兑换数额
                if (!AppUtils.isBlank(getNumberEdit().getText().toString())) {

                    // The converted figure is recomputed only for a non-blank number; clearing the
                    // field leaves the previous display and convertedAmount unchanged.
                    double amount = Double.parseDouble(getNumberEdit().getText().toString());

                    // Type 1 divides the entry by the intent amount, e.g. 70 with amount 7.0 gives
                    // 10.0 before the pattern formats it, and keeps the string for submitWithdraw;
                    // other types show the entered number with fixed text appended.
                    if (getIncomeType() == INCOME_TYPE_USD) {
                        // 当前可兑换人民币
                        convertedAmount = String.format(StringDecoder.decode("", ""), amount / DrarobexGetIncomeActivity.this.amount);
                        getCurrentMoneyText().setText(getConvertedAmount() + StringDecoder.decode("", ""));
                    } else {
                        getCurrentMoneyText().setText(amount + StringDecoder.decode("", ""));
                    }
                }
            }
        };

        accountEdit.addTextChangedListener(textWatcher);
        nameEdit.addTextChangedListener(textWatcher);
        numberEdit.addTextChangedListener(textWatcher);

        // One listener serves both help icons and the withdraw button, dispatching on the view id.
        View.OnClickListener clickListener = view -> {

            switch (view.getId()) {
                case R.id.get_income_type_help:
                case R.id.get_income_account_help:
                    final ConfirmDialog confirmDialog = ConfirmDialog.create(this);

                    // The help dialog's title and message depend on which icon was tapped and on
                    // the income type; its single button only dismisses it.
                    if (view.getId() == R.id.get_income_account_help) {
                        if (incomeType == INCOME_TYPE_USD) {
                            confirmDialog.setTitle(R.string.usdt_account_help_title);
                            confirmDialog.setMessage(R.string.usdt_account_help_content);
                        } else {
                            confirmDialog.setTitle(R.string.alipay_account_help_title);
                            confirmDialog.setMessage(R.string.alipay_account_help_content);
                        }
                    } else if (view.getId() == R.id.get_income_type_help){
                        if (incomeType == INCOME_TYPE_USD) {
                            confirmDialog.setTitle(R.string.usdt_type_help_title);
                            confirmDialog.setMessage(R.string.usdt_type_help_content);
                        } else {
                            confirmDialog.setTitle(R.string.alipay_name_help_title);
                            confirmDialog.setMessage(R.string.alipay_name_help_content);
                        }
                    }

                    confirmDialog.setPositiveText(getString(R.string.app_make_sure));
                    confirmDialog.setOnPositiveButtonClickListener(view1 -> confirmDialog.dismiss());
                    confirmDialog.show();

                    break;
                case R.id.get_income_button:

                    // Only the positive button of this confirmation submits, reading the fields at
                    // that moment along with convertedAmount and the intent amount.
                    final ConfirmDialog dialog = ConfirmDialog.create(this);
                    dialog.setTitle(R.string.withdraw_income);
                    dialog.setMessage(R.string.withdraw_income_confirm);
                    dialog.setCancelText(R.string.app_cancel);
                    dialog.setPositiveText(getString(R.string.app_make_sure));

                    dialog.setOnPositiveButtonClickListener(v -> {
                        dialog.dismiss();

                        // 提现请求
                        submitWithdraw(incomeType, accountEdit.getText().toString(), nameEdit.getText().toString(),
                                numberEdit.getText().toString(), convertedAmount, amount);
                    });

                    dialog.show();

                    break;
            }

        };

        findViewById(R.id.get_income_account_help).setOnClickListener(clickListener);
        findViewById(R.id.get_income_type_help).setOnClickListener(clickListener);
        withdrawButton.setOnClickListener(clickListener);
        // Fills the number with the whole balance, e.g. 1234 cents becomes 12.34 and 1200 becomes
        // 12.0; setting the text runs the watcher, whose rounded value then equals balanceCents
        // and passes the balance check.
        findViewById(R.id.get_income_all).setOnClickListener(v -> {
            // 提取所有
            numberEdit.setText(String.valueOf(balanceCents / 100.0));
        });

    }

    /**
     * Shows a loading dialog whose cancel aborts the in-flight request, builds the form
     * parameters, and posts them to RequestParams.getWithdrawUrl through a new FileDownloadTask.
     */
    public final void submitWithdraw(final int incomeType, final String account, final String name, final String number,
                                final String convertedAmount, final double amount) {

        LoadingDialog.show(this, getString(R.string.string_loading), dialog -> {
            if (withdrawRequest != null) {
                withdrawRequest.cancel();
                withdrawRequest = null;
            }
        });

        final ArrayMap<String, String> params = new ArrayMap<>();
        params.put(StringDecoder.decode("", ""), String.valueOf(incomeType));
        params.put(StringDecoder.decode("", ""), account);
        // The EXTRA_BALANCE key doubles as the request key for the entered number.
        params.put(EXTRA_BALANCE, number);
        // Alipay requests add the name; every other type sends the converted amount, the intent
        // amount and a fixed value instead.
        if (incomeType == INCOME_TYPE_ALIPAY) {
            params.put(StringDecoder.decode("", ""), name);
        } else {
            params.put(StringDecoder.decode("", ""), convertedAmount);
            params.put(StringDecoder.decode("", ""), String.valueOf(amount));
            params.put(StringDecoder.decode("", ""), StringDecoder.decode("", ""));
        }

        withdrawRequest = new FileDownloadTask();
        // The listener acts on event 5 for a finished request and 0 for a failed one and ignores
        // the rest; its UI work goes through VpnController.runOnMainThread, so it does not depend
        // on the thread that calls it.
        withdrawRequest.setListener((request, event, data) -> {
            switch (event) {
                // 请求完成，解析返回结果
                case 5:
                    // withdrawRequest is cleared on both outcomes, so the dialog's cancel handler
                    // finds nothing to cancel once the request has ended.
                    withdrawRequest = null;

                    VpnController.runOnMainThread(() -> LoadingDialog.dismiss());

                    try {
                        JSONObject json = new JSONObject((String) data);
                        // A missing status reads as -1 and a missing message as an empty string,
                        // so a malformed reply counts as failure and toasts that message.
                        int status = json.optInt(StringDecoder.decode("", ""), -1);
                        String message = json.optString(StringDecoder.decode("", ""));

                        if (status == 1) {

                            // On status 1 the screen reports RESULT_OK to its caller and closes;
                            // the account details below are saved from the listener without
                            // waiting for that.
                            VpnController.runOnMainThread(() -> {
                                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                                setResult(RESULT_OK);
                                finish();
                            });

                            if (incomeType == INCOME_TYPE_USD) {

                                // Each saved value is rewritten only when it differs from what
                                // PrefsStore holds, and the name is saved only for alipay
                                // withdrawals.
                                if (!account.equals(PrefsStore.getInstance().getString(StringDecoder.decode("", ""), ""))) {
                                    // 以前账号变更了，则存储新账号
                                    PrefsStore.getInstance().putString(StringDecoder.decode("", ""), account);
                                }
                            } else {
                                if (!account.equals(PrefsStore.getInstance().getString(StringDecoder.decode("", ""), ""))) {
                                    // 以前账号变更了，则存储新账号
                                    PrefsStore.getInstance().putString(StringDecoder.decode("", ""), account);
                                }

                                if (!name.equals(PrefsStore.getInstance().getString(StringDecoder.decode("", ""), ""))) {
                                    PrefsStore.getInstance().putString(StringDecoder.decode("", ""), name);
                                }
                            }
                        }
                        else {
                            VpnController.runOnMainThread(() ->
                                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show());
                        }

                    } catch (Throwable e) {
                        // Any parse error, including a payload that is not a String, ends in the
                        // network error toast.
                        VpnController.runOnMainThread(() -> Toast.makeText(this, getString(R.string.web_fragment_network_error), Toast.LENGTH_SHORT).show());
                        e.printStackTrace();
                    }

                    break;
                // 请求失败
                case 0:
                    // A failed request dismisses the dialog and shows the same network error toast
                    // as a parse failure.
                    withdrawRequest = null;

                    VpnController.runOnMainThread(() -> {
                        LoadingDialog.dismiss();
                        Toast.makeText(this, getString(R.string.web_fragment_network_error), Toast.LENGTH_SHORT).show();
                    });

                    break;
            }
        });

        withdrawRequest.post(RequestParams.getWithdrawUrl(), RequestParams.encode(params));
    }

    private EditText getAccountEdit() {
        return accountEdit;
    }

    private EditText getNameEdit() {
        return nameEdit;
    }

    private EditText getNumberEdit() {
        return numberEdit;
    }

    private int getBalanceCents() {
        return balanceCents;
    }

    private Button getWithdrawButton() {
        return withdrawButton;
    }

    /**
     * The request in flight, set by submitWithdraw and cleared when it finishes, fails or is
     * cancelled from the loading dialog.
     */
    public FileDownloadTask withdrawRequest;

    private int getIncomeType() {
        return incomeType;
    }

    private String getConvertedAmount() {
        return convertedAmount;
    }

    private TextView getCurrentMoneyText() {
        return currentMoneyText;
    }
}
