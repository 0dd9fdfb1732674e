/*
 * Dialog fragment that opens a DatePickerDialog at the date given by the "year", "month" and "day"
 * ints of its arguments, and reports the chosen date to the listener set through
 * setOnDateSetListener.
 */
package com.zenvovel.prat;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

// Muestra un DatePickerDialog con la fecha recibida en los argumentos
public class DatePickerFragment extends DialogFragment {
    private int year, month, day;
    DatePickerDialog.OnDateSetListener listener;
    public void setOnDateSetListener(DatePickerDialog.OnDateSetListener dateSetListener){
        listener = dateSetListener;
    }

    @Override
    public void setArguments(Bundle args){
        super.setArguments(args);
        // Month is zero-based, as DatePickerDialog expects, so 0 is January.
        year = args.getInt("year");
        month = args.getInt("month");
        day = args.getInt("day");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        return new DatePickerDialog(getActivity(), listener, year, month, day);
    }
}
