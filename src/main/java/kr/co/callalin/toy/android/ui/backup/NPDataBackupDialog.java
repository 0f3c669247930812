/*
 * Shows a full-screen dialog that displays a migration token for the user to copy, under an
 * optional title, and reports back when it is closed. The factory method packs theme, title and
 * token into the fragment arguments, and onCreateDialog reads them back to build the view. Both
 * the close button and the back key end in onBackPressed, which notifies the listener set through
 * setResultListener before the dialog is dismissed.
 */
package kr.co.callalin.toy.android.ui.backup;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.view.dialog.NPDialogFragment;
import kr.co.callalin.mdev.util.NXStringUtil;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.toy.api.request.NXToyRequestType;
import kr.co.callalin.toy.api.result.NXToyResult;
import kr.co.callalin.toy.listener.NPListener;

public class NPDataBackupDialog extends NPDialogFragment {
    
    public static final String TAG = "NPDataBackupDialog";
    
    public static final String KEY_TITLE = "title";
    public static final String KEY_MIGRATION_TOKEN = "mgToken";
    
    /**
     * Optional; when it is null, closing the dialog notifies nobody.
     */
    private NPListener resultListener;
    
    /**
     * Values go into the arguments Bundle rather than fields so they survive fragment recreation,
     * when onCreateDialog reads them again.
     */
    public static NPDataBackupDialog newInstance(String title, String mgToken) {
        
        NPDataBackupDialog newFragment = new NPDataBackupDialog();
        
        Bundle args = new Bundle();
        args.putInt("android:theme", R.style.ToyDialogTheme);
        args.putString(KEY_TITLE, title);
        args.putString(KEY_MIGRATION_TOKEN, mgToken);
        
        newFragment.setArguments(args);
        
        return newFragment;
    }
    
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setContentView(R.layout.data_backup);
        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        
        NXToyLocaleManager l10nManager =  NXToyLocaleManager.getInstance();
    
        RelativeLayout backButton = (RelativeLayout)dialog.findViewById(R.id.backBtn);
        TextView titleTextView = (TextView)dialog.findViewById(R.id.title);
        TextView descriptionCodeTextView = (TextView)dialog.findViewById(R.id.descCode);
        TextView mgTokenTextView = (TextView)dialog.findViewById(R.id.mgToken);
        
        RelativeLayout closeButton = (RelativeLayout)dialog.findViewById(R.id.closeBtn);

        String title = getArguments().getString(KEY_TITLE);
        String mgToken = getArguments().getString(KEY_MIGRATION_TOKEN);
    
        // The back arrow is hidden, which leaves the close button as the only on-screen way out.
        backButton.setVisibility(View.GONE);
        
        // Falls back to the localized default title when no title was passed.
        if(NXStringUtil.isNull(title) == false)	titleTextView.setText(title);
        else									titleTextView.setText(l10nManager.getString(R.string.npres_data_backup_title));
        
        descriptionCodeTextView.setText(l10nManager.getString(R.string.npres_backup_description_code));
        
        // show the token in groups of four characters
        StringBuilder tmpMGToken = new StringBuilder();
        // Each insert offset counts the spaces already added, so a 16-character token
        // ABCDEFGHIJKLMNOP becomes ABCD EFGH IJKL MNOP.
        tmpMGToken.append(mgToken);
        tmpMGToken.insert(4, " ");
        tmpMGToken.insert(9, " ");
        tmpMGToken.insert(14, " ");
        
        mgTokenTextView.setText(tmpMGToken.toString());
        
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes the close button through the same path as the back key, so the listener
                // is told either way.
                onBackPressed();
            }
        });
        
        return dialog;
    }
    
    
    /**
     * Before closing, reports a cancel result with code 90104, tagged with the data backup request
     * code, to the listener if one is set. Closing this dialog never reports success.
     */
    @Override
    public void onBackPressed() {
        
        if(resultListener != null) {
    
            String errorText = NXToyLocaleManager.getInstance().getString(R.string.npres_cancel);
            final NXToyResult result = new NXToyResult(90104, errorText, errorText);
            result.requestTag = NXToyRequestType.DataBackup.getCode();
    
            resultListener.onResult(result);
        }
        
        super.onBackPressed();
    }
    
    public void setResultListener(NPListener resultListener) {
        this.resultListener = resultListener;
    }
}
