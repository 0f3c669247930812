/*
 * Asks whether a guardian has agreed to the purchase of the named item, and reports the answer
 * through NPSettlementFundConfirmListener. Yes calls onSuccess, No calls onFail with a built
 * result, and the close button or back key calls onCancel. Each path calls the listener without a
 * null check, so setResultListener has to be called before the user can tap.
 */
package kr.co.callalin.toy.android.ui.etc;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.view.NXCommmonButton;
import kr.co.callalin.mdev.android.view.dialog.NPDialogFragment;
import kr.co.callalin.toy.api.request.NXToyRequestType;
import kr.co.callalin.toy.api.result.NXToyResult;

/**
 * 보호자 동의 확인 팝업
 */
public class NPSettlementFundConfirmDialog extends NPDialogFragment {
    final static public String TAG = "NPSettlementFundConfirmDialog";

    final static public String KEY_ITEM_NAME = "itemName";

    private NPSettlementFundConfirmListener resultListener;

    /**
     * The item name travels in the arguments bundle, so it survives fragment re-creation.
     * onCreateDialog reads it back under KEY_ITEM_NAME. The theme resource goes into the same
     * bundle under "android:theme".
     */
    public static NPSettlementFundConfirmDialog newInstance(String itemName){
        NPSettlementFundConfirmDialog f = new NPSettlementFundConfirmDialog();
        Bundle bd = new Bundle();
        bd.putInt("android:theme", R.style.ToyDialogTheme);
        bd.putString(KEY_ITEM_NAME, itemName);
        f.setArguments(bd);
        return f;
    }

    /**
     * 결제진행팝업에서 listener 받기 위해 open 시 결과 리스너 설정
     * @param listener
     */
    public void setResultListener(NPSettlementFundConfirmListener listener){
        this.resultListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setContentView(R.layout.settlement_fund_confirm);

        // The window fills the screen in both directions. This is set after setContentView so it
        // applies to the window that now holds the inflated layout.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        TextView title = (TextView) dialog.findViewById(R.id.title);
        TextView tvDesc = (TextView) dialog.findViewById(R.id.tvDesc);

        NXCommmonButton btnYes = (NXCommmonButton) dialog.findViewById(R.id.btnYes);
        NXCommmonButton btnNo = (NXCommmonButton) dialog.findViewById(R.id.btnNo);

        RelativeLayout backBtn = (RelativeLayout) dialog.findViewById(R.id.backBtn);
        RelativeLayout closeBtn = (RelativeLayout) dialog.findViewById(R.id.closeBtn);

        String itemName = getArguments().getString(KEY_ITEM_NAME);

        title.setText("保護者（親権者）同意確認");
        // The same item name fills both %s slots, so it appears twice in the description.
        tvDesc.setText(String.format("20歳未満の方が、[%s] を購入するためには、保護者（親権者）の同意が必要です。\n[%s] 購入について保護者の同意を得ましたか？", itemName, itemName));

        //back btn은 숨김
        backBtn.setVisibility(View.GONE);

        btnYes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                resultListener.onSuccess();

                dismiss();
            }
        });

        btnNo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A refusal is reported as a failure, not a cancel. The result carries code 10103
                // and is tagged with the GetPolicy request code, so the receiver can tell it apart
                // from the 10102 user-cancel result used elsewhere.
                NXToyResult result = new NXToyResult(10103, "Not agree", "Not agree");
                result.requestTag = NXToyRequestType.GetPolicy.getCode();

                resultListener.onFail(result);
                dismiss();
            }
        });

        closeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button goes through onBackPressed, so closing and the back key share
                // one path and both end in onCancel.
                onBackPressed();
            }
        });

        return dialog;
    }

    @Override
    public void onBackPressed() {
        // The superclass handling runs first, then the listener is told. Every back or close
        // therefore reaches onCancel exactly once per press.
        super.onBackPressed();

        resultListener.onCancel();
    }

    /**
     * 만 20세 미만이면서 보호자의 동의를 못받은 사용자의 재화 구매 팝업에 대한 동작
     */
    public interface NPSettlementFundConfirmListener {
        /**
         * Called only from the Yes button, just before the dialog dismisses itself.
         */
        public void onSuccess();
        public void onCancel();
        public void onFail(NXToyResult result);
    }
}
