/*
 * Two string helpers: a membership test that ignores surrounding whitespace, and a DecimalFormat
 * factory that always uses '.' as the decimal separator.
 */
package com.solrafen.norranex.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.List;

public class StringUtils {

    public static boolean containsTrimSpaces(String[] items, String toSearch) {
        return containsTrimSpaces(Arrays.asList(items), toSearch);
    }

    /**
     * Both sides are trimmed before comparing, so " a " matches "a"; a null search matches only a
     * null item.
     */
    public static boolean containsTrimSpaces(List<String> items, String toSearch) {
        for (String item : items) {
            if (toSearch == null && item == null ||
                item != null && toSearch != null &&
                toSearch.trim().equals(item.trim())) {
                return true;
            }
        }
        return false;
    }


    public static DecimalFormat createFormatWithDecimalSeparator(String formatString) {
        // The symbols start from the default locale, and the separator is overridden so that 1.5
        // with "0.00" prints "1.50" even where the locale uses a comma.
        DecimalFormat df = new DecimalFormat(formatString);
        DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        df.setDecimalFormatSymbols(dfs);

        return df;
    }

}
