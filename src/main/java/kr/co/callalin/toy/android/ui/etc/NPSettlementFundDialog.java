/*
 * Runs an age check before a purchase. The user picks a birth year and month, confirms them in an
 * alert, and the server's policy check then decides the next dialog. Code 2503 opens the
 * guardian-consent dialog, and code 2504 goes straight to the item confirmation dialog.
 * currentYear and currentMonth are shared between the date picker callback, the confirmation text
 * and the request parameters, and policyTerms is handed on to the item dialog. Every exit reports
 * to resultListener before dismissing, so setResultListener must be called before showing.
 */
package kr.co.callalin.toy.android.ui.etc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.callalin.npaccount.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.callalin.mdev.android.view.NXCommmonButton;
import kr.co.callalin.mdev.android.view.dialog.NPDialogFragment;
import kr.co.callalin.mdev.util.NXStringUtil;
import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.toy.android.ui.dialog.NPLoadingDialog;
import kr.co.callalin.toy.api.request.NXToyRequestType;
import kr.co.callalin.toy.api.result.NXToyResult;
import kr.co.callalin.toy.api.result.NXToyValidatePolicyResult;
import kr.co.callalin.toy.api.result.model.NXToyTerm;
import kr.co.callalin.toy.listener.NPListener;

/**
 * 생년월일 조회 팝업
 */
public class NPSettlementFundDialog extends NPDialogFragment {
    final static public String TAG = "NPSettlementFundDialog";

    /**
     * Both keys are written by newInsatnce and read back in onCreateDialog.
     */
    final static public String KEY_ITEM_NAME    = "itemName";
    final static public String KEY_ITEM_PRICE   = "itemPrice";

    /**
     * Copied from the arguments in onCreateDialog, so they are only set after the dialog has been
     * created. The later dialogs read them from here.
     */
    private String itemName;
    private String itemPrice;

    private NPListener resultListener;

    private NPDatePickerDialog datePickerDialog;
    /**
     * Both start at -1 in onCreateDialog and are replaced when the picker is confirmed. They feed
     * the confirmation text and the yyyyMM parameter.
     */
    private int currentYear;
    private int currentMonth;

    /**
     * Stays null until setPolicyTerms is called. It is passed on unchanged to the item
     * confirmation dialog.
     */
    private List<NXToyTerm> policyTerms;

    public static NPSettlementFundDialog newInsatnce(String itemName, String itemPrice){
        NPSettlementFundDialog f = new NPSettlementFundDialog();
        Bundle bd = new Bundle();
        bd.putInt("android:theme", R.style.ToyDialogTheme);
        bd.putString(KEY_ITEM_NAME, itemName);
        bd.putString(KEY_ITEM_PRICE, itemPrice);
        f.setArguments(bd);
        return f;
    }

    /**
     * 결제진행팝업에서 listener 받기 위해 open 시 결과 리스너 설정
     * @param listener
     */
    public void setResultListener(NPListener listener){
        this.resultListener = listener;
    }

    /**
     * A null argument leaves an empty list. Otherwise the caller's own list is stored, so later
     * changes by the caller are visible here.
     */
    public void setPolicyTerms(List<NXToyTerm> terms) {
        policyTerms = new ArrayList<>();

        if(null != terms) {
            policyTerms = terms;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super .onCreateDialog(savedInstanceState);
        dialog.setContentView(R.layout.settlement_fund);

        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        TextView title = (TextView)dialog.findViewById(R.id.title);
        TextView tvDesc = (TextView)dialog.findViewById(R.id.tvDesc);
        final EditText etBirthDay = (EditText) dialog.findViewById(R.id.etBirthDay);

        NXCommmonButton btnConfirm = (NXCommmonButton) dialog.findViewById(R.id.btnConfirm);

        RelativeLayout backBtn = (RelativeLayout) dialog.findViewById(R.id.backBtn);
        RelativeLayout closeBtn = (RelativeLayout) dialog.findViewById(R.id.closeBtn);

        // Arguments are read on every creation, so the values come back after the fragment is
        // rebuilt. Listeners and terms, which are set by method calls, do not.
        itemName = getArguments().getString(KEY_ITEM_NAME);
        itemPrice = getArguments().getString(KEY_ITEM_PRICE);

        title.setText("年齢確認");
        tvDesc.setText(String.format("未成年者が[%s]を購入するには保護者（親権者）の同意が必要です。\n年齢認証のため、あなたの生年月を" +
                "ご入力ください。", itemName));

        //date picker dialog
        datePickerDialog = new NPDatePickerDialog(getActivity(), new NPDatePickerDialog.NXToyDatePickerDialogListener() {
            @Override
            public void onClickConfirmButton(int year, int month) {
                currentYear = year;
                currentMonth = month;

                // For year 2005 and month 3 the field shows "2005年 3月". Only the picker writes
                // these fields, so the text and currentYear/currentMonth stay in step.
                String date = String.format("%d年 %d月", year, month);
                etBirthDay.setText(date);
            }

            @Override
            public void onClickCancelButton() {
            }
        });

        // The reset runs after the picker is built, so a re-created dialog starts with no chosen
        // date.
        currentYear = -1;
        currentMonth = -1;

        btnConfirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field text only gates the confirmation. The values shown and sent come from
                // currentYear and currentMonth, not from parsing this text.
                onConfirm(etBirthDay.getText().toString());
            }
        });

        etBirthDay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same picker instance is reused on each tap. It is created once per
                // onCreateDialog.
                datePickerDialog.show();
            }
        });

        backBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back and close buttons both report a user cancel through onClose.
                onClose();
            }
        });

        closeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClose();
            }
        });

        return dialog;
    }

    @Override
    public void onBackPressed() {
        // The back key takes the same cancel path as the buttons, so the listener still receives a
        // result.
        onClose();
    }

    private void onConfirm(String birthDay) {
        // The alert appears only when NXStringUtil.isNotNull accepts the field text. Otherwise the
        // tap does nothing.
        if(NXStringUtil.isNotNull(birthDay)) {
            final String confirm = String.format("あなたは、%s年%s月生まれで間違いありませんか？", currentYear, currentMonth);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Only "はい" moves on to the server check. "いいえ" has no listener, so it just closes the
            // alert and leaves this dialog open for another choice.
            builder.setMessage(confirm).setCancelable(true).setPositiveButton("はい", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //check pre validate policy
                    validatePolicy();
                }
            }).setNegativeButton("いいえ", null);

            builder.create().show();
        }
    }

    private void validatePolicy() {
        final Activity activity = getActivity();

        Map<String, Object> params = new HashMap<String, Object>();
        // The two values are joined with no padding. Year 2005 with month 11 gives "200511", and
        // with month 3 gives "20053".
        String yyyyMM = String.format("%s%s", currentYear, currentMonth);
        params.put("yyyyMM", yyyyMM);

        // The loading dialog is shown before the request and dismissed first thing in the
        // callback, whatever the result.
        final NPLoadingDialog dialog = new NPLoadingDialog(activity);
        dialog.show();

        // Sends policy code 2502 with the yyyyMM parameter. The answer arrives in onResult.
        NPAccount.getInstance().validatePolicy(2502, params, new NPListener() {
            @Override
            public void onResult(final NXToyResult result) {
                dialog.dismiss();
                // Error code 0 means the request succeeded. The cast below relies on a successful
                // result being an NXToyValidatePolicyResult.
                if(result.errorCode == 0) {
                    NXToyValidatePolicyResult validateResult = (NXToyValidatePolicyResult)result;
                    int policyResultType = validateResult.result.code;
                    // Only 2503 and 2504 lead anywhere. Any other policy code dismisses the
                    // loading dialog and leaves this dialog open with no listener call.
                    if(policyResultType == 2503) {
                        //every 동의 완료 상태에서 보호자 동의가 필요한 경우
                        NPSettlementFundConfirmDialog confirmDialog = NPSettlementFundConfirmDialog.newInstance(itemName);
                        // Consent "Yes" continues to the item confirmation, a cancel runs the same
                        // user-cancel path as this dialog, and "No" forwards the 10103 result and
                        // closes the age dialog.
                        confirmDialog.setResultListener(new NPSettlementFundConfirmDialog.NPSettlementFundConfirmListener() {
                            @Override
                            public void onSuccess() {
                                //다음 창으로 이동
                                showSettlementFundItemConfirm();
                            }

                            @Override
                            public void onCancel() {
                                onClose();
                            }

                            @Override
                            public void onFail(NXToyResult result) {
                                //생년월일 입력창 닫기 및
                                //에러 콜백 리턴
                                resultListener.onResult(result);

                                dismiss();
                            }
                        });

                        // The consent dialog opens on top of this one, which stays showing until
                        // one of the listener paths dismisses it.
                        confirmDialog.show(activity.getFragmentManager(),
                                NPSettlementFundConfirmDialog.TAG);
                    } else if(policyResultType == 2504) {
                        //부모 동의창을 피할 수 있는 케이스
                        showSettlementFundItemConfirm();
                    }
                } else {
                    // The toast is posted through runOnUiThread so it appears on the main thread
                    // whichever thread delivers the callback. This dialog stays open so the user
                    // can retry.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, result.errorText, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    private void showSettlementFundItemConfirm() {
        // Reached from either policy branch. The item name and price come from this dialog's
        // arguments.
        NPSettlementFundItemConfirmDialog itemConfirmDialog = NPSettlementFundItemConfirmDialog.newInstance
                (itemName, itemPrice);
        // Success and cancel are forwarded the same way. The item dialog's result, with code 0 or
        // 10102, goes unchanged to resultListener, and then this dialog closes.
        itemConfirmDialog.setResultListener(new NPSettlementFundItemConfirmDialog.NPSettlementFundItemConfirmListener() {
            @Override
            public void onSuccess(NXToyResult result) {
                //팝업 닫기
                //success 콜백 리턴
                resultListener.onResult(result);
                dismiss();
            }

            @Override
            public void onCancel(NXToyResult result) {
                //팝업 닫기
                //cancel(fail) 콜백 리턴
                resultListener.onResult(result);
                dismiss();
            }
        });

        // The terms have to be set before show, because the item dialog reads them when it builds
        // its view.
        itemConfirmDialog.setPolicyTerms(policyTerms);
        itemConfirmDialog.show(getActivity().getFragmentManager(), NPSettlementFundConfirmDialog.TAG);
    }

    private void onClose() {
        // A user-cancel result with code 10102, tagged with the GetPolicy request code like the
        // other results from this flow.
        NXToyResult result = new NXToyResult();
        result.errorCode = 10102;
        result.errorText = "user cancel";
        result.errorDetail = "user cancel";
        result.requestTag = NXToyRequestType.GetPolicy.getCode();

        resultListener.onResult(result);

        // The picker reference is dropped after the listener call and before dismissing. A later
        // tap on the birth field would need a fresh onCreateDialog to rebuild it.
        datePickerDialog = null;

        this.dismiss();
    }
}
