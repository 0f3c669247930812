/*
 * Last step of the purchase flow. It shows the item name and price plus up to two policy terms,
 * and reports confirm or cancel through NPSettlementFundItemConfirmListener. Term titles are
 * underlined, and tapping one opens that term's page in a full-screen web dialog. The confirm
 * button asks once more in an alert, and only its "はい" sends a success result. The close button
 * and back key send a cancel result. setResultListener and setPolicyTerms must both be called
 * before the dialog is shown, because listener calls have no null check and the terms are read
 * when the view is built.
 */
package kr.co.callalin.toy.android.ui.etc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callalin.npaccount.R;

import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.mdev.android.view.NXCommmonButton;
import kr.co.callalin.mdev.android.view.dialog.NPDialogFragment;
import kr.co.callalin.toy.android.ui.board.NPWebDialogFullScreen;
import kr.co.callalin.toy.api.request.NXToyRequestType;
import kr.co.callalin.toy.api.result.NXToyResult;
import kr.co.callalin.toy.api.result.model.NXToyTerm;

/**
 * 생년월일 조회 완료 후 재화구매
 */
public class NPSettlementFundItemConfirmDialog extends NPDialogFragment {
    final static public String TAG = "NPSettlementFundItemConfirmDialog";

    final static public String KEY_ITEM_NAME    = "itemName";
    final static public String KEY_ITEM_PRICE   = "itemPrice";

    /**
     * Read from the arguments in onCreateDialog, and reused by onConfirm for the alert text.
     */
    private String itemName;
    private String itemPrice;

    private NPSettlementFundItemConfirmListener resultListener;

    /**
     * Null until setPolicyTerms runs. The view code and both tap handlers check for that.
     */
    private List<NXToyTerm> policyTerms;

    public static NPSettlementFundItemConfirmDialog newInstance(String itemName, String itemPrice){
        NPSettlementFundItemConfirmDialog f = new NPSettlementFundItemConfirmDialog();
        Bundle bd = new Bundle();
        bd.putInt("android:theme", R.style.ToyDialogTheme);
        bd.putString(KEY_ITEM_NAME, itemName);
        bd.putString(KEY_ITEM_PRICE, itemPrice);
        f.setArguments(bd);
        return f;
    }

    /**
     * 결과 받기 위해 open 시 listener 설정
     * @param listener
     */
    public void setResultListener(NPSettlementFundItemConfirmListener listener){
        this.resultListener = listener;
    }

    /**
     * A null argument leaves an empty list, so no term text is set. Otherwise the caller's list is
     * kept as given.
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
        dialog.setContentView(R.layout.settlement_fund_item_confirm);

        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        TextView title = (TextView)dialog.findViewById(R.id.title);

        TextView tvItemName = (TextView) dialog.findViewById(R.id.tvItemName);
        TextView tvItemPrice = (TextView) dialog.findViewById(R.id.tvItemPrice);

        final TextView tvFirstTerm = (TextView) dialog.findViewById(R.id.tvFirstTerm);
        final TextView tvSecondTerm = (TextView) dialog.findViewById(R.id.tvSecondTerm);

        NXCommmonButton btnConfirm = (NXCommmonButton) dialog.findViewById(R.id.btnConfirm);

        RelativeLayout backBtn = (RelativeLayout) dialog.findViewById(R.id.backBtn);
        RelativeLayout closeBtn = (RelativeLayout) dialog.findViewById(R.id.closeBtn);

        itemName = getArguments().getString(KEY_ITEM_NAME);
        itemPrice = getArguments().getString(KEY_ITEM_PRICE);

        title.setText("購入確認");
        tvItemName.setText(String.format("商品: [%s]", itemName));
        // Both values are shown as passed in, inside brackets. No price formatting is done here.
        tvItemPrice.setText(String.format("価格: [%s]", itemPrice));

        //back btn은 숨김
        backBtn.setVisibility(View.GONE);

        if(null != policyTerms) {
            // Only positions 0 and 1 have text views. A list of three terms shows the first two
            // and ignores the third. A null entry leaves that view with its layout text.
            for(int i = 0; i < policyTerms.size(); ++i) {
                if(0 == i) {
                    NXToyTerm term = policyTerms.get(0);
                    if(null != term) {
                        SpannableString content = new SpannableString(term.title);
                        // The underline runs over the whole title, from 0 to its length, to mark
                        // it as tappable.
                        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                        tvFirstTerm.setText(content);
                    }
                } else if (1 == i) {
                    NXToyTerm term = policyTerms.get(1);
                    if(null != term) {
                        SpannableString content = new SpannableString(term.title);
                        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                        tvSecondTerm.setText(content);
                    }
                }
            }
        }

        //약관 webview 표출
        tvFirstTerm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a first term the tap does nothing.
                if (null == policyTerms || policyTerms.isEmpty() || null == policyTerms.get(0)) {
                    return;
                }
                // The page address is the page server URL plus "/term/" plus the term ID. For
                // example, ID 7 gives base + "/term/7".
                String url = NXToyRequestType.getPageServerURL() + "/term/" + policyTerms.get(0).termID;

                NPWebDialogFullScreen fullScreenDialog = NPWebDialogFullScreen.newInstance(url);
                fullScreenDialog.show(getActivity().getFragmentManager(), "NPWebDialogFullScreen");
            }
        });

        tvSecondTerm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a second term the tap does nothing.
                if (null == policyTerms || policyTerms.size() < 2 || null == policyTerms.get(1)) {
                    return;
                }
                // Same address rule as the first term, using the entry at index 1.
                String url = NXToyRequestType.getPageServerURL() + "/term/" + policyTerms.get(1).termID;

                NPWebDialogFullScreen fullScreenDialog = NPWebDialogFullScreen.newInstance(url);
                fullScreenDialog.show(getActivity().getFragmentManager(), "NPWebDialogFullScreen");
            }
        });

        btnConfirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirm();
            }
        });

        closeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button reuses onBackPressed, so it sends the same cancel result as the
                // back key.
                onBackPressed();
            }
        });

        return dialog;
    }

    @Override
    public void onBackPressed() {
        // Code 10102 with "user cancel" text, matching the cancel result built by the birth-date
        // dialog.
        NXToyResult result = new NXToyResult(10102, "user cancel", "user cancel");
        result.requestTag = NXToyRequestType.GetPolicy.getCode();
        // The listener is told before the superclass handles the back press.
        resultListener.onCancel(result);

        super.onBackPressed();
    }

    private void onConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The alert repeats the item name and price. "いいえ" has no listener and only closes the
        // alert.
        builder.setMessage(String.format("この内容で間違いありませんか？\n\n商品: [%s]\n価格: [%s]\n\n", itemName, itemPrice)).setCancelable(true).setPositiveButton("はい", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Error code 0 with empty texts marks success. It carries the GetPolicy tag like
                // the cancel result, and the dialog dismisses right after the listener returns.
                NXToyResult result = new NXToyResult(0, "", "");
                result.requestTag = NXToyRequestType.GetPolicy.getCode();
                resultListener.onSuccess(result);
                dismiss();
            }
        }).setNegativeButton("いいえ", null);

        builder.create().show();
    }

    /**
     * 만 20세 미만이면서 보호자의 동의를 못받은 사용자의 재화 구매 팝업에 대한 동작
     */
    public interface NPSettlementFundItemConfirmListener {
        /**
         * Both methods receive a result ready to forward. onSuccess carries code 0 and onCancel
         * carries code 10102.
         */
        void onSuccess(NXToyResult result);
        void onCancel(NXToyResult result);
    }
}
