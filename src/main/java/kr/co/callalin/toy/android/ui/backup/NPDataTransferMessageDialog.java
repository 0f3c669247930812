/*
 * Builds a one-button alert from the arguments that newInstance stores, and reports a tap on
 * confirm through the callback given to setCallback. newInstance must create the dialog so the
 * arguments exist before onCreateDialog reads them. setCallback must be called before the user can
 * confirm, because the click handler calls the callback directly.
 */
package kr.co.callalin.toy.android.ui.backup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.view.dialog.NPDialogFragment;
import kr.co.callalin.npaccount.NXToyLocaleManager;

/**
 * A message of the data backup and restore screens with one confirm button, which reports
 * onConfirm. uiType (1, the one-button message) and errorCode stay in the arguments. It does not
 * close on back, so the confirm is always reported.
 */
public class NPDataTransferMessageDialog extends NPDialogFragment {
    
    /**
     * These are the Bundle keys shared by newInstance and onCreateDialog. Keeping the values in
     * the arguments lets the framework rebuild the dialog with the same title and text after the
     * fragment is recreated.
     */
    public static final String KEY_TITLE = "title";
    public static final String KEY_UI_TYPE = "uiType";
    public static final String KEY_ERROR_CODE = "errorCode";
    public static final String KEY_TEXT = "text";
    
    /**
     * The callback is not part of the arguments, so a recreated fragment starts without it and the
     * callback must be set again.
     */
    private NPDataTransferMessageDialogCallback callback;
    
    public static NPDataTransferMessageDialog newInstance(String title, int uiType, int errorCode, String text) {
        
        NPDataTransferMessageDialog newFragment = new NPDataTransferMessageDialog();
        
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putInt(KEY_UI_TYPE, uiType);
        args.putInt(KEY_ERROR_CODE, errorCode);
        args.putString(KEY_TEXT, text);
        
        newFragment.setArguments(args);
        // Besides the back key, this also keeps a touch outside the dialog from dismissing it.
        newFragment.setCancelable(false);
        
        return newFragment;
    }
    
    public void setCallback(NPDataTransferMessageDialogCallback callback) {
        this.callback = callback;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        // The positive button closes the AlertDialog by itself, so onConfirm does not need to
        // dismiss it. The confirm label is looked up through NXToyLocaleManager with the resource
        // id rather than taken from the activity.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString(KEY_TITLE))
                .setMessage(getArguments().getString(KEY_TEXT))
                .setPositiveButton(NXToyLocaleManager.getInstance().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onConfirm();
                    }
                })
                .create();
    }
    
    public interface NPDataTransferMessageDialogCallback {
        void onConfirm();
    }
}
