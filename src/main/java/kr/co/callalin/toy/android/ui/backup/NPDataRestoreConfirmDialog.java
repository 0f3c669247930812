/*
 * Shows a confirm and cancel dialog for restoring game data. newInstance puts title, message and
 * migration token into the fragment arguments; onCreateDialog builds an AlertDialog from them,
 * with button labels in the SDK language. Confirm builds a restore request from the current
 * session and sends it asynchronously, and its answer goes to the callback; cancel calls the
 * callback at once. setCallback must run before the user presses a button.
 */
package kr.co.callalin.toy.android.ui.backup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.callalin.core.session.NXToySessionManager;
import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.view.dialog.NPDialogFragment;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.toy.api.request.NXToyDataRestoreRequest;
import kr.co.callalin.toy.api.request.NXToyRequestListener;
import kr.co.callalin.toy.api.request.NXToyRequestType;
import kr.co.callalin.toy.api.result.NXToyResult;
import kr.co.callalin.toy.app.NXToyRequestFactory;

/**
 * Asks whether to restore the game data of a checked migration token. Confirming sends the restore
 * and reports its answer through onSuccess or onFail; cancelling reports onCancel.
 */
public class NPDataRestoreConfirmDialog extends NPDialogFragment {
    
    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_MIGRATION_TOKEN = "mgToken";
    
    /**
     * Held only in this field, not in the arguments, so a fragment the system re-creates has no
     * callback until setCallback runs again.
     */
    private NPDataRestoreConfirmDialogCallback callback;
    
    public static NPDataRestoreConfirmDialog newInstance(String title, String message, String mgToken) {
        
        NPDataRestoreConfirmDialog newFragment = new NPDataRestoreConfirmDialog();
        
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_MESSAGE, message);
        args.putString(KEY_MIGRATION_TOKEN, mgToken);
        
        newFragment.setArguments(args);
        
        return newFragment;
    }
    
    public void setCallback(NPDataRestoreConfirmDialogCallback callback) {
        this.callback = callback;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        // Needs the SDK started, since getInstance is null before initialize.
        NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance();
        // Read once into a final local so the confirm listener uses the token captured when the
        // dialog was built.
        final String mgToken = getArguments().getString(KEY_MIGRATION_TOKEN);
        
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString(KEY_TITLE))
                .setMessage(getArguments().getString(KEY_MESSAGE))
                .setPositiveButton(localeManager.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        restore(mgToken);
                    }
                })
                .setNegativeButton(localeManager.getString(R.string.npres_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel sends no request.
                        callback.onCancel();
                    }
                })
                .create();
    }
    
    private void restore(String mgToken) {
        
        // The factory builds the request for the current session; the cast relies on DataRestore
        // producing an NXToyDataRestoreRequest.
        NXToyDataRestoreRequest dataRestoreRequest = (NXToyDataRestoreRequest)NXToyRequestFactory.createRequest(NXToyRequestType.DataRestore, NXToySessionManager.getInstance().getSession());
        
        dataRestoreRequest.setListener(new NXToyRequestListener() {
            @Override
            public void onComplete(NXToyResult result) {
                // Error code 0 counts as success; any other code, negative ones included, goes to
                // onFail.
                if(result.errorCode == 0)   callback.onSuccess(result);
                else                        callback.onFail(result);
            }
        });
        // The listener and token are both set before execAsync, so the request goes out complete
        // and its answer has somewhere to go.
        dataRestoreRequest.set(mgToken);
        dataRestoreRequest.execAsync();
    }
    
    /**
     * Cancel calls onCancel; confirm calls onSuccess or onFail once the restore answers.
     */
    public interface NPDataRestoreConfirmDialogCallback {
        void onSuccess(NXToyResult result);
        void onCancel();
        void onFail(NXToyResult result);
    }
}
