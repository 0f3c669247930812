/*
 * Inflates a layout with two pickers into an AlertDialog and wires OK and Cancel to the listener.
 * On OK the listener receives the picked year and a month counted from 1. Both pickers start at
 * the current year and month from the device clock.
 */
package kr.co.callalin.toy.android.ui.etc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.callalin.npaccount.R;

import java.util.Calendar;

/**
 * 생년월 선택 팝업: a year and a month (1-12), up to this year; confirm hands them to the listener.
 */
public class NPDatePickerDialog extends AlertDialog {

    private final NumberPicker yearPicker;
    private final NumberPicker monthPicker;

    public NPDatePickerDialog(Activity activity, final NXToyDatePickerDialogListener listener) {
        super(activity);

        View view = LayoutInflater.from(activity).inflate(R.layout.npdatepicker, null);
        yearPicker = (NumberPicker) view.findViewById(R.id.npdatepicker_year);
        monthPicker = (NumberPicker) view.findViewById(R.id.npdatepicker_month);

        // The current year is the pickers' upper bound, so no future year can be chosen.
        Calendar now = Calendar.getInstance();
        yearPicker.setMinValue(1900);
        yearPicker.setMaxValue(now.get(Calendar.YEAR));
        yearPicker.setValue(now.get(Calendar.YEAR));
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        // Calendar.MONTH counts from 0, so the +1 makes January appear, and be reported, as 1.
        monthPicker.setValue(now.get(Calendar.MONTH) + 1);
        setView(view);

        setButton(BUTTON_POSITIVE, activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The values are read at tap time, so the listener gets exactly what the pickers
                // show.
                listener.onClickConfirmButton(yearPicker.getValue(), monthPicker.getValue());
            }
        });
        setButton(BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Closing with the back key or an outside touch cancels the dialog without
                // reaching this handler, so the listener hears nothing in that case.
                listener.onClickCancelButton();
            }
        });
    }

    public interface NXToyDatePickerDialogListener {
        void onClickConfirmButton(int year, int month);
        void onClickCancelButton();
    }
}
