/*
 * Lets the user type a 16-character migration token into four 4-character fields, validates it
 * with the server, and on success hands off to a confirmation dialog. Typing is constrained by
 * input filters and a text watcher shared by all fields, and the watcher moves focus forward as
 * each field fills. The restore button, or Enter in the last field, collects the fields in
 * onRestore, which starts an asynchronous validation whose answer arrives in onComplete. Outcomes
 * are shown through showMessage, whose confirm callback forwards a result to the listener and
 * dismisses this dialog. Backing out reports a cancel instead.
 */
package kr.co.callalin.toy.android.ui.backup;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callalin.core.session.NXToySessionManager;
import com.callalin.npaccount.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import kr.co.callalin.mdev.android.view.dialog.NPDialogFragment;
import kr.co.callalin.mdev.util.NXStringUtil;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.toy.app.NXToyRequestFactory;
import kr.co.callalin.toy.api.request.NXToyRequestListener;
import kr.co.callalin.toy.api.request.NXToyRequestType;
import kr.co.callalin.toy.api.request.NXToyValidateMGTokenRequest;
import kr.co.callalin.toy.api.result.NXToyResult;
import kr.co.callalin.toy.listener.NPListener;

public class NPDataRestoreDialog extends NPDialogFragment implements NXToyRequestListener {
    
    public static final String TAG = "NPDataRestoreDialog";
    public static final String KEY_TITLE = "title";
    
    /**
     * Title and token are kept in fields because the request callback and the follow-on dialogs
     * need them after onCreateDialog returns.
     */
    private String title;
    private String mgToken;
    private NPListener resultListener;
    private NXToyLocaleManager localeManager;
    
    /**
     * Four fields of 4 characters each make up the 16-character token that onRestore requires.
     */
    private static final int LENGTH_EDIT_TEXT_LENGTH = 4;
    private static final int LENGTH_MGTOKEN = 16;
    
    public static NPDataRestoreDialog newInstance(String title) {
        
        NPDataRestoreDialog newFragment = new NPDataRestoreDialog();
        
        Bundle args = new Bundle();
        args.putInt("android:theme", R.style.ToyDialogTheme);
        args.putString(KEY_TITLE, title);
        
        newFragment.setArguments(args);
        
        return newFragment;
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The locale manager is set here, before onCreateDialog and the callbacks use it.
        localeManager = NXToyLocaleManager.getInstance();
    }
    
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setContentView(R.layout.data_restore);
        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        
        TextView titleTextView = (TextView)dialog.findViewById(R.id.title);
        TextView codeDescriptionTextView = (TextView)dialog.findViewById(R.id.descCode);
        
        RelativeLayout backButton = (RelativeLayout)dialog.findViewById(R.id.backBtn);
        RelativeLayout closeButton = (RelativeLayout)dialog.findViewById(R.id.closeBtn);
        
        Button dataRestoreButton = (Button)dialog.findViewById(R.id.dataRestoreCodeLoginBtn);
        
        // Stored in the field so onComplete and showMessage can pass the same title on to the
        // follow-on dialogs.
        title = getArguments().getString(KEY_TITLE);
        
        if(NXStringUtil.isNotNull(title)) titleTextView.setText(title);
        else                              titleTextView.setText(localeManager.getString(R.string.npres_data_restore_title));
        
        codeDescriptionTextView.setText(localeManager.getString(R.string.npres_restore_description_code));
        
        backButton.setVisibility(View.GONE);
    
        // Order matters, because the text watcher and the Enter key listener address the fields by
        // their index in this order.
        int[] mgTokenEditTextIdList = {
                R.id.dataRestoreInputCodeA,
                R.id.dataRestoreInputCodeB,
                R.id.dataRestoreInputCodeC,
                R.id.dataRestoreInputCodeD
        };
        
        final List<EditText> mgTokenEditTextList = new ArrayList<>();
        
        // One filter array is shared by all four fields. Android applies the filters in order, so
        // input is cut to 4 characters and upper-cased before the alphanumeric check.
        InputFilter[] inputFilter = new InputFilter[] {
                new InputFilter.LengthFilter(LENGTH_EDIT_TEXT_LENGTH),
            new InputFilter.AllCaps(),
                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        // Rejects the whole inserted chunk if any character is not a letter or
                        // digit, so pasting AB-C inserts nothing. Deletions still pass, because
                        // their empty source equals the empty string returned.
                        Pattern alphanumericPattern = Pattern.compile("^[a-zA-Z0-9]+$");
                        if (!alphanumericPattern.matcher(source).matches()) {
                            return "";
                        }
                        return source;
                    }
                }
        };
        
        // moves focus to the next field once the current one is full
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        
            }
        
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
        
            }
        
            @Override
            public void afterTextChanged(Editable s) {
                
                int length = s.toString().length();
                
                View focusedView = getDialog().getCurrentFocus();
                
                if(focusedView != null)
                {
                    // When the focused field reaches 4 characters, focus moves to the next field
                    // in list order; from the last field it moves to the restore button.
                    if (focusedView.getId() == R.id.dataRestoreInputCodeA && length == LENGTH_EDIT_TEXT_LENGTH) {
                        mgTokenEditTextList.get(1).requestFocus();
                    } else if (focusedView.getId() == R.id.dataRestoreInputCodeB && length == LENGTH_EDIT_TEXT_LENGTH) {
                        mgTokenEditTextList.get(2).requestFocus();
                    } else if (focusedView.getId() == R.id.dataRestoreInputCodeC && length == LENGTH_EDIT_TEXT_LENGTH) {
                        mgTokenEditTextList.get(3).requestFocus();
                    } else if (focusedView.getId() == R.id.dataRestoreInputCodeD && length == LENGTH_EDIT_TEXT_LENGTH) {
                        dataRestoreButton.requestFocus();
                    }
                }
            }
        };
    
        // Each field gets an English input mode hint, no suggestions, a single line, the shared
        // filters and the watcher. It is then added to the list in id order.
        for(int mgTokenEditTextId : mgTokenEditTextIdList)
        {
            EditText mgTokenEditText = ((EditText)dialog.findViewById(mgTokenEditTextId));
            mgTokenEditText.setPrivateImeOptions("defaultInputmode=english;");
            mgTokenEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            mgTokenEditText.setSingleLine(true);
    
            mgTokenEditText.setFilters(inputFilter);
            mgTokenEditText.addTextChangedListener(textWatcher);
    
            mgTokenEditTextList.add(mgTokenEditText);
        };
        
        // Pressing Enter in the last field submits, as the button does. Only key-up triggers, so
        // one press sends one request, and returning false lets the field still handle the key as
        // usual.
        mgTokenEditTextList.get(3).setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                    onRestore(mgTokenEditTextList);
                }
                return false;
            }
        });
        
        dataRestoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRestore(mgTokenEditTextList);
            }
        });
    
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NPDataRestoreDialog.this.onBackPressed();
            }
        });
        
        return dialog;
    }
    
    
    /**
     * Before closing, reports a cancel result with code 90105, tagged with the data restore
     * request code, to the listener if one is set.
     */
    @Override
    public void onBackPressed() {
        
        if(resultListener != null) {
            
            String errorText = localeManager.getString(R.string.npres_cancel);
            final NXToyResult result = new NXToyResult(90105, errorText, errorText);
            result.requestTag = NXToyRequestType.DataRestore.getCode();
            
            resultListener.onResult(result);
        }
        
        super.onBackPressed();
    }
    
    
    /**
     * Receives the validation result. Error code 0 means the token was accepted and opens the
     * confirm dialog with the stored title and token. Success or failure there ends in showMessage
     * with that result, while cancelling leaves this dialog open. Any other code shows the
     * server's error text with no result to forward.
     */
    @Override
    public void onComplete(NXToyResult result) {
        
        if(result.errorCode == 0) {
            String message = localeManager.getString(R.string.npres_restore_restore);
            
            NPDataRestoreConfirmDialog dataRestoreConfirmDialog = NPDataRestoreConfirmDialog.newInstance(title, message, mgToken);
            dataRestoreConfirmDialog.setCallback(new NPDataRestoreConfirmDialog.NPDataRestoreConfirmDialogCallback() {
                @Override
                public void onSuccess(NXToyResult result) {
                    showMessage(1, localeManager.getString(R.string.npres_restore_restore_success), result.errorCode, result);
                }
    
                @Override
                public void onCancel() {
        
                }
    
                @Override
                public void onFail(NXToyResult result) {
                    showMessage(1, result.errorText, result.errorCode, result);
                }
            });
            
            dataRestoreConfirmDialog.show(getActivity().getFragmentManager(), "NXPDataRestoreConfirm");
        }else {
            showMessage(1, result.errorText, result.errorCode, null);
        }
    }
    
    public void setResultListener(NPListener resultListener) {
        this.resultListener = resultListener;
    }
    
    
    /**
     * Joins the four fields in list order and strips spaces. Only a token of exactly 16 characters
     * is sent for validation, with this dialog as listener. For example, fields ABCD, EFGH, IJKL
     * and MN give 14 characters, so the code error 90103 is shown and no request is sent.
     */
    private void onRestore(List<EditText> mgTokenEditTextlist) {
        String tempMGToken = "";
        
        for(EditText mgTokenEditText : mgTokenEditTextlist)
        {
            tempMGToken += mgTokenEditText.getText().toString();
        }
        
        mgToken = tempMGToken.replace(" ", "");
        
        if(mgToken != null && mgToken.length() == LENGTH_MGTOKEN)
        {
            // The request is built for the current session and cast to its concrete type so the
            // token can be set on it.
            final NXToyValidateMGTokenRequest validateMGTokenRequest = (NXToyValidateMGTokenRequest)NXToyRequestFactory.createRequest(NXToyRequestType.ValidateMGToken, NXToySessionManager.getInstance().getSession());
            
            validateMGTokenRequest.setListener(this);
            validateMGTokenRequest.set(mgToken);
            validateMGTokenRequest.execAsync();
        }
        else {
            
            showMessage(1, localeManager.getString(R.string.npres_restore_fail_code), 90103, null);
        }
    }
    
    /**
     * Shows a message dialog under this dialog's title. On confirm, a non-null result is tagged as
     * a data restore, forwarded to the listener, and this dialog is dismissed. With a null result,
     * confirming leaves this dialog open so the user can try again.
     */
    private void showMessage(int uiType, String errorText, int errorCode, final NXToyResult result) {
        
        NPDataTransferMessageDialog dataTransferMessageDialog = NPDataTransferMessageDialog.newInstance(title, uiType, errorCode, errorText);
        dataTransferMessageDialog.setCallback(new NPDataTransferMessageDialog.NPDataTransferMessageDialogCallback() {
            @Override
            public void onConfirm() {
                if(result != null) {
                    result.requestTag = NXToyRequestType.DataRestore.getCode();
                    if(resultListener != null) resultListener.onResult(result);

                    dismiss();
                }
            }
        });
        
        dataTransferMessageDialog.show(getActivity().getFragmentManager(), "NXPDataBackupRestoreMessage");
    }

}
