/*
 * Opens three NumberPicker wheels on a given or default date, limits the day wheel to the length
 * of the chosen month, and returns the result as text. initialize parses selectedDate, so
 * setSelectedDate must be called before the view is created to take effect. Confirming builds the
 * zero-padded string and passes it, with its year and month, to the listener; clearing calls
 * onDeselect instead. Either button closes the dialog, and with no listener it only closes.
 */
package ir.oblenix.clubico.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import ir.oblenix.clubico.R;
import ir.oblenix.clubico.custom_view.CustomTextView;
import ir.oblenix.clubico.helper.HelperString;
import ir.oblenix.clubico.utility.UIHelper;

/**
 * Picks a Persian (Shamsi) date with three wheels for year, month and day. The date is read and
 * given back as "yyyy/MM/dd", for example "1370/05/12". The first six months have 31 days and the
 * rest 30.
 */
public class DialogSelectDate extends DialogBase {

    /**
     * Year wheel range, inclusive at both ends; parsed years are also clamped to it.
     */
    private static final int MIN_YEAR = 1300;
    private static final int MAX_YEAR = 1405;
    /**
     * Labels for month values 1 to 12; value 1 shows the first entry.
     */
    private static final String[] MONTHS = {"فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
            "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"};

    private UI ui;
    /**
     * The date the wheels open on; null or anything not of the form "yyyy/MM/dd" opens on
     * 1370/01/01.
     */
    private String selectedDate;
    private OnSelectDate onSelectDate;

    public void setSelectedDate(String selectedDate) {
        this.selectedDate = selectedDate;
    }

    public void setOnSelectDate(OnSelectDate listener) {
        onSelectDate = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.dialog_select_date, container, false);
        initialize();
        setOnClicks();
        return view;
    }

    private void initialize() {
        ui = new UI(view);
        // Default wheel position, kept when selectedDate is null or not in three parts.
        int year = 1370;
        int month = 1;
        int day = 1;
        if (selectedDate != null) {
            String[] parts = selectedDate.split("/");
            // Any other number of parts keeps the default; with three, for example "1250/13/05"
            // opens on year 1300, month 12, day 5.
            if (parts.length == 3) {
                // Values out of range are pulled to the nearest end of their wheel.
                year = Math.min(Math.max(HelperString.getInt(parts[0]), MIN_YEAR), MAX_YEAR);
                month = Math.min(Math.max(HelperString.getInt(parts[1]), 1), 12);
                day = Math.min(Math.max(HelperString.getInt(parts[2]), 1), 31);
            }
        }

        ui.npYear.setMinValue(MIN_YEAR);
        ui.npYear.setMaxValue(MAX_YEAR);
        // The year wheel stops at 1300 and 1405 instead of cycling from one end to the other.
        ui.npYear.setWrapSelectorWheel(false);
        ui.npYear.setValue(year);

        ui.npMonth.setMinValue(1);
        ui.npMonth.setMaxValue(12);
        // Twelve labels match the twelve values 1 to 12; a different count would not fit the
        // range.
        ui.npMonth.setDisplayedValues(MONTHS);
        ui.npMonth.setValue(month);

        ui.npDay.setMinValue(1);
        // The maximum is set before the value, so a parsed day of 31 in months 7 to 12 is held to
        // 30.
        ui.npDay.setMaxValue(getDaysOfMonth(month));
        ui.npDay.setValue(day);
    }

    private int getDaysOfMonth(int month) {
        return month <= 6 ? 31 : 30;
    }

    @Override
    public void setOnClicks() {
        // Only a month change resizes the day wheel; the year wheel has no listener.
        ui.npMonth.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Lowering the maximum also pulls a day of 31 back to 30.
                ui.npDay.setMaxValue(getDaysOfMonth(newVal));
            }
        });
        ui.frameSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The year is not padded; with month 9 and day 3 the result is "1370/09/03", and
                // the listener also gets "1370" and "09".
                String year = "" + ui.npYear.getValue();
                String month = HelperString.format2Digit(ui.npMonth.getValue());
                String date = year + "/" + month + "/" + HelperString.format2Digit(ui.npDay.getValue());
                if (onSelectDate != null)
                    onSelectDate.onSelect(date, year, month);
                dismiss();
            }
        });
        // Reports that no date is wanted, without reading the wheels.
        ui.frameClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onSelectDate != null)
                    onSelectDate.onDeselect();
                dismiss();
            }
        });
    }

    public class UI extends UIHelper {

        public NumberPicker npYear, npMonth, npDay;
        public FrameLayout frameSubmit, frameClear;
        public CustomTextView txtSubmit, txtClear;

        public UI(View view) {
            super(view);
        }
    }

    public interface OnSelectDate {
        /**
         * The year and month are the same strings used to build date, passed separately so callers
         * need not split it.
         */
        void onSelect(String date, String selectedYear, String selectedMonth);

        void onDeselect();
    }
}
