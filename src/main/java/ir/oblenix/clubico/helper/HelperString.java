/*
 * String validation, parsing and formatting helpers: checks for email, mobile number, URL and a
 * ten-digit national code checksum; number parsing that yields 0 on failure; and price, card, time
 * and padding formatters. The getSpannable overloads share one loop that calls indexOf from the
 * previous match plus one and adds a span at each hit until it returns -1. Overloads taking a
 * String build a new SpannableString, while those taking a Spannable add spans to it in place and
 * return the same object. The colouring overloads treat color as a resource id resolved through
 * G.resources, but the clickable ones paint with it directly as a colour value.
 */
package ir.oblenix.clubico.helper;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.View;

import ir.oblenix.clubico.R;
import ir.oblenix.clubico.app.G;
import ir.oblenix.clubico.app.Logger;
import ir.oblenix.clubico.custom_view.CustomTextView;

import java.text.DecimalFormat;
import java.util.Locale;

public class HelperString {

    /**
     * Null or empty input returns false before the pattern runs; otherwise the whole string must
     * match Patterns.EMAIL_ADDRESS.
     */
    public static boolean isEmail(String email) {
        if (TextUtils.isEmpty(email)) return false;
        else return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Accepts exactly 11 ASCII digits starting with "09": "09123456789" passes, "9123456789" (10
     * digits) fails. The input must not be null.
     */
    public static boolean isMobile(String input) {
        return input.matches("[0-9]+") && input.length() == 11 && input.startsWith("09");
    }

    public static Spannable getSpannable(String word , String source , int color){
        Spannable spannable = new SpannableString(source);
        String text = source;
        int startIndexOfLink = -1 ;
        if (text.contains(word)){
            while (true){
                // Restarting the search one character after the previous start also catches
                // overlapping matches: "aa" in "aaa" gets spans at [0,2) and [1,3).
                startIndexOfLink = text.indexOf(word,startIndexOfLink+1);
                if (startIndexOfLink == -1)
                    break;
                else {
                    spannable.setSpan(new ForegroundColorSpan(G.resources.getColor(color)) , startIndexOfLink ,
                            startIndexOfLink+word.length()  ,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return spannable;
    }

    /**
     * Each match gets its own ClickableSpan. All of them run the same runnable on tap and paint
     * the text with color as a raw colour value.
     */
    public static Spannable getSpannable(String word , String source , int color, Runnable runnable){
        Spannable spannable = new SpannableString(source);
        String text = source;
        int startIndexOfLink = -1 ;
        if (text.contains(word)){
            while (true){
                startIndexOfLink = text.indexOf(word,startIndexOfLink+1);
                if (startIndexOfLink == -1)
                    break;
                else {
                    spannable.setSpan( new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            Logger.Log("NEWS CLICKED2");
                            runnable.run();
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            // super is not called, so ClickableSpan's default underline and link
                            // colour are not applied; only the colour is set.
                            ds.setColor(color);
                        }
                    }, startIndexOfLink , startIndexOfLink+word.length()  ,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return spannable;
    }

    /**
     * Adds colour spans to the caller's Spannable in place, so any spans it already carries are
     * kept.
     */
    public static Spannable getSpannable(String word , Spannable spannable, int color){
        String text = spannable.toString();
        int startIndexOfLink = -1 ;
        if (text.contains(word)){
            while (true){
                startIndexOfLink = text.indexOf(word,startIndexOfLink+1);
                if (startIndexOfLink == -1)
                    break;
                else {
                    spannable.setSpan(new ForegroundColorSpan(G.resources.getColor(color)) , startIndexOfLink ,
                            startIndexOfLink+word.length()  ,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return spannable;
    }

    /**
     * In-place clickable variant; it logs the text and the word before adding spans.
     */
    public static Spannable getSpannable(String word , Spannable spannable, int color, Runnable runnable){
        String text = spannable.toString();
        int startIndexOfLink = -1 ;
        if (text.contains(word)){
            Logger.Log("NEWS CLICKED: " + spannable.toString());
            Logger.Log("NEWS CLICKED: " + word);

            while (true){
                // The text is read again on each pass, but setSpan never changes the characters,
                // so the indices match a cached copy.
                startIndexOfLink = spannable.toString().indexOf(word, startIndexOfLink + 1);
                if (startIndexOfLink == -1)
                    break;
                else {
                    Logger.Log("NEWS CLICKED: " + word);
                    spannable.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            Logger.Log("NEWS CLICKED2");
                            runnable.run();
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            ds.setColor(color);
                        }
                    }, startIndexOfLink, startIndexOfLink + word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return spannable;
    }

    public static boolean isUrl(String address){
        return android.util.Patterns.WEB_URL.matcher(address).matches();
    }

    /**
     * Formats with a default DecimalFormat, which uses grouping in the default locale. In an
     * English locale, "1500000" becomes "1,500,000" and "12.50" becomes "12.5". Any parse failure,
     * null included, returns the input unchanged, so "abc" stays "abc".
     */
    public static String formatPrice(String price){
        String strPrice = price;
        try{
            double dPrice = Double.parseDouble(price);
            DecimalFormat decimalFormat = new DecimalFormat();
            decimalFormat.setDecimalSeparatorAlwaysShown(false);
            strPrice  = decimalFormat.format(dPrice);
        }catch (Exception e){

        }
        return strPrice;
    }

    /**
     * Appends two spaces after every fourth character, and trim drops the trailing pair when the
     * length is a multiple of 4. For example, "1234567890123456" becomes "1234  5678  9012  3456"
     * and "123456" becomes "1234  56".
     */
    public static String formatBankCard(String s){
        String formattedValue = "";
        for (int i = 1; i <= s.length() ;i++){
            formattedValue += s.substring(i-1,i);
            if (i % 4 ==0){
                formattedValue += "  ";
            }
        }
        return formattedValue.trim();
    }

    /**
     * Wraps s with an optional "t" at either end and colours each added character with
     * colorPrimary. For s = "Ab" with both flags set, the text is "tAbt" with spans at [0,1) and
     * [3,4).
     */
    public static Spannable getSpannableForStickyHeader(String s , boolean beginEmptyStranger,boolean lastEmptyStranger ){
        String text = "" ;
        if (beginEmptyStranger)
            text += "t";
        text += s;

        if (lastEmptyStranger)
            text += "t";

        Spannable spannable = new SpannableString(text);
        if (beginEmptyStranger) {
            spannable.setSpan(new ForegroundColorSpan(G.resources.getColor(R.color.colorPrimary)), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (lastEmptyStranger) {
            spannable.setSpan(new ForegroundColorSpan(G.resources.getColor(R.color.colorPrimary)), text.length() - 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;

    }

    /**
     * Any failure, including null or non-numeric text, yields 0 instead of an exception.
     */
    public static Long getLong(String data){
        try{
            return Long.parseLong(data);
        }catch (Exception e){
            return 0l;
        }
    }

    public static int getInt(String data){
        try{
            return Integer.parseInt(data);
        }catch (Exception e){
            return 0;
        }
    }

    /**
     * Strips ASCII commas and the Arabic thousands separator (٬) before parsing, so "1,250,000"
     * gives 1250000. A value outside int range, such as "3,000,000,000", throws inside parseInt
     * and returns 0; the long variant returns 3000000000.
     */
    public static int convertCurrencyToInt(String currency){
        try {
            return Integer.parseInt(currency
                    .replaceAll(",", "")
                    .replaceAll("٬", ""));
        }catch (Exception e){
            return 0;
        }
    }

    public static long convertCurrencyToLong(String currency){
        try {
            return Long.parseLong(currency
                    .replaceAll(",", "")
                    .replaceAll("٬", ""));
        }catch (Exception e){
            return 0l;
        }
    }

    /**
     * Joins the hour and minute parts that HelperDate derives from minutes, each padded to two
     * digits, with a colon between them.
     */
    public static String timeFormat(int minutes) {
        return format2Digit(HelperDate.getHourFromMinutes(minutes)) + ":"
                + format2Digit(HelperDate.getMinFromMinutes(minutes));
    }

    /**
     * Pads with zeros to at least two digits: 7 gives "07", and 123 stays "123". Passing a fixed
     * locale keeps the output independent of the device default.
     */
    public static  String format2Digit(int number){
        Locale locale = new Locale("en_US");
        return String.format(locale,"%02d",number);
    }

    /**
     * Pads with zeros to at least three digits: 5 gives "005".
     */
    public static  String format3Digit(int number){
        Locale locale = new Locale("en_US");
        return String.format(locale,"%03d",number);
    }

    /**
     * Anything other than 10 characters or any non-digit returns false. The first nine digits are
     * weighted 10 down to 2, and the sum modulo 11 is compared with the last digit. For
     * "0000000019", the sum is 1×2 = 2 and 11 − 9 = 2, so it is accepted.
     */
    public static boolean isNationalCode(String nationalCode){
        if (nationalCode.length() != 10)
            return false;
        char[] digits = nationalCode.toCharArray();

        int sum = 0;

        for (int i = 0; i < digits.length - 1; i++) {
            char item = digits[i];
            if (!Character.isDigit(item))
                return false;
            int cNumber = Integer.parseInt("" + item);
            sum = sum + (cNumber * (digits.length - i));
        }

        if (!Character.isDigit(digits[digits.length - 1]))
            return false;
        int lastNumber = Integer.parseInt("" + digits[digits.length - 1]);

        return ((lastNumber == 0 || lastNumber == 1) && (sum % 11) == lastNumber) || ((sum % 11) == (11 - lastNumber));


    }

    /**
     * Scales by 10^places, rounds half up with Math.round, then scales back: round(3.14159, 2) →
     * 314.159 → 314 → 3.14.
     */
    public static double round(double value, int places) {

        double val = (int) Math.pow(10, places);

        return Math.round(value * val) / val;
    }

    /**
     * Adds underlined colorPrimary click spans onto spannable at each position where
     * textToHighlight occurs in tv's text, so spannable must hold that same text. The search
     * resumes after each match's end, so unlike getSpannable, matches never overlap: "aa" in "aaa"
     * marks only [0,2). With empty text or an empty target, spannable is returned untouched.
     */
    public static Spannable setClickableHighLightedText(CustomTextView tv, Spannable spannable, String textToHighlight, View.OnClickListener onClickListener) {


        int startindex = tv.getText().toString().indexOf(textToHighlight, 0);


        if (!tv.getText().toString().isEmpty() && !textToHighlight.isEmpty()) {

            Logger.Log("textToHighlight : " + textToHighlight);

            while (startindex != -1) {

                Logger.Log("start : " + startindex);
                Logger.Log("end : " + (startindex + textToHighlight.length()));

                spannable.setSpan(new ClickableSpan() {
                                      @Override
                                      public void onClick(View view) {
                                          // A null listener makes taps on the span do nothing.
                                          if (onClickListener != null)
                                              onClickListener.onClick(view);
                                      }

                                      @Override
                                      public void updateDrawState(TextPaint ds) {
                                          // super applies the default link styling first, then the
                                          // colour and underline are overridden.
                                          super.updateDrawState(ds);
                                          ds.setColor(G.context.getResources().getColor(R.color.colorPrimary));
                                          ds.setUnderlineText(true);
                                      }
                                  }, startindex,
                        startindex + textToHighlight.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                startindex = tv.getText().toString().indexOf(textToHighlight, startindex + textToHighlight.length());
            }
            return spannable;
        } else {
            return spannable;
        }
    }
}
