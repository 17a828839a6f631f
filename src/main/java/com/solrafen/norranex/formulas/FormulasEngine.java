/*
 * Evaluates text formulas and supplies the static helpers they use. executeExpression replaces
 * user, device and subscription tags, wraps the formula in a conversion function chosen by the
 * target DataType, and parses it with FormulaLexer and FormulaParser, reading the result string
 * from the formula rule. Results are kept in a static map, except for formulas that name a time-
 * or randomness-dependent function; clearCache empties that map. The valueToString methods turn
 * control and field values into escaped, typed literals such as NUMBER{"1.0"} or STRING{"a"} for
 * embedding in formulas. The remaining methods handle distance, date, number, rounding, random and
 * substring work.
 */
package com.solrafen.norranex.formulas;

import android.util.Log;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.controls.CalculatedField;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.DataType;
import com.solrafen.norranex.config.controls.DatetimeInput;
import com.solrafen.norranex.config.controls.RadioGroup;
import com.solrafen.norranex.config.controls.TextInput;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.formulas.parser.FormulaLexer;
import com.solrafen.norranex.formulas.parser.FormulaParser;
import com.solrafen.norranex.utils.DateTimeUtils;
import com.solrafen.norranex.utils.DistanceUtils;
import com.solrafen.norranex.utils.LocationUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SCalendarValue;
import com.solrafen.norranex.values.SCodeValue;
import com.solrafen.norranex.values.SNumericValue;
import com.solrafen.norranex.values.SValue;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.atn.PredictionMode;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class FormulasEngine {
    private static final String TAG = FormulasEngine.class.getSimpleName();
    /**
     * Maps the wrapped formula plus the DataType name to its unescaped result. Entries stay until
     * clearCache runs, so the map grows with each distinct key.
     */
    private static HashMap<String, String> cache = new HashMap<String, String>();
    /**
     * Matches one pair of angle brackets with no angle brackets inside, and captures the text
     * between them.
     */
    public static final Pattern variablesPattern = Pattern.compile("<([^<>]*)>");
    /**
     * US locale, so the decimal separator is a period. The static block turns grouping off and
     * allows up to six fraction digits. prepareNumberToEvaluate parses stored number values with
     * it.
     */
    public final static DecimalFormat numberFieldValueFormat = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
    private static Random randomGenerator;
    static {
        // set default settings for formatting saved values of number fields
        numberFieldValueFormat.setGroupingUsed(false);
        numberFieldValueFormat.setMaximumFractionDigits(6);
        numberFieldValueFormat.setMinimumFractionDigits(0);
        // Seeded once per process. Only rand draws from it; the random methods create a new Random
        // on each call.
        randomGenerator = new Random(System.currentTimeMillis());
    }
    /**
     * Names of functions whose results can differ between calls with the same text.
     * hasNotCachedFunctions does a plain substring test, so RAND also covers RANDOM, and a match
     * anywhere in the key, including inside a string literal, turns caching off.
     */
    public static final String[] NOT_CACHED_FUNCTIONS =
            { "NOW", "RAND", "IS_ONLINE", "GUID", "RANDOM" };

    public static String executeExpression(String formulaString, DataType dataType) {
        String cachedResult = null;
        try {
            // Tags are replaced before the cache key is built, so the key already holds the
            // substituted values and formulas for different users or devices do not share entries.
            formulaString = UserLoginInfo.replaceUserTags(
                    formulaString, NorranexApplication.getInstance().getUserInfo(), true);
            formulaString = Utils.replaceDeviceTags(formulaString, true);
            formulaString = Utils.replaceSubscriptionTags(formulaString, true);
            // TEXT and any other type not listed here are evaluated unwrapped.
            switch (dataType) {
                case NUMBER:
                case CURRENCY:
                    formulaString = "IN_TEXT(" + formulaString + ")";
                    break;
                case TIME:
                    formulaString = "GET_TIME(" + formulaString + ")";
                    break;
                case DATE:
                    formulaString = "GET_DATE(" + formulaString + ")";
                    break;
                case DATETIME:
                    formulaString = "DATE_OPERATION(" + formulaString + ")";
                    break;
                case BOOLEAN:
                    formulaString = "BOOLEAN_OPERATION(" + formulaString + ")";
                    break;
            }

            // The type name is appended so the same text evaluated for two target types gets two
            // entries.
            String cacheKey = formulaString + dataType.name();
            boolean cacheAllowed = isCacheAllowed(cacheKey);
            if (cacheAllowed) {
                if (cache.containsKey(cacheKey))
                    cachedResult = cache.get(cacheKey);
            }
            if (cachedResult == null) {
                // A miss, or a cached null, runs the full parse. The grammar's result can contain
                // ECMAScript-style escapes, which are undone before the result is stored and
                // returned.
                String result = getExpressionResultString(formulaString);
                cachedResult = StringEscapeUtils.unescapeEcmaScript(result);
            } else {
                Log.v(TAG, "From cache: " + formulaString + " = " + cachedResult);
            }
            if(cacheAllowed) {
                // Runs after a hit as well, storing the same value again.
                cache.put(cacheKey, cachedResult);
            }
        } catch (Exception exc) {
            // Parse or evaluation errors are only logged, and the method returns null. A value
            // taken from the cache before the failure is still returned.
            Log.e(TAG, " on executeExpression: " + formulaString + "   " + exc.getClass().getSimpleName());
        }
        return cachedResult;
    }

    private static boolean isCacheAllowed(String formulaString) {
        return cache != null && !hasNotCachedFunctions(formulaString);
    }

    private static boolean hasNotCachedFunctions(String formulaString) {
        for (String fun : NOT_CACHED_FUNCTIONS) {
            if (formulaString.contains(fun)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parses without building a tree, so the value comes only from the result field the grammar
     * fills in. SLL prediction runs first. If that throws RecognitionException, the token stream
     * and parser are rewound to the start and the parse is repeated with full LL prediction. An
     * exception from the LL pass propagates.
     */
    public static String getExpressionResultString(String formulaString) throws IOException {
        StringReader stringReader = new StringReader(formulaString);
        FormulaLexer lex = new FormulaLexer(new ANTLRInputStream(stringReader));
        CommonTokenStream tokens = new CommonTokenStream(lex);
        FormulaParser parser = new FormulaParser(tokens);
        parser.setBuildParseTree(false);
        parser.getInterpreter().setPredictionMode(PredictionMode.SLL);
        FormulaParser.FormulaContext result;
        try {
            result = parser.formula();
        } catch (RecognitionException ex) {
            tokens.reset();
            parser.reset();
            parser.getInterpreter().setPredictionMode(PredictionMode.LL);
            result = parser.formula();
        }
        return result.result;
    }

    /**
     * Expects each argument as "a,b", optionally wrapped in double quotes. With fewer than two
     * parts the array access throws. A part that does not parse gives null from stringToDecimal,
     * and doubleValue then throws. Neither is caught here.
     */
    public static Double getDistance(String location1, String location2) {
        location1 = trimString(location1);
        location2 = trimString(location2);
        String[] l1 = location1.split(",");
        String[] l2 = location2.split(",");
        BigDecimal lg1 = stringToDecimal(l1[0]);
        BigDecimal ln1 = stringToDecimal(l1[1]);
        BigDecimal lg2 = stringToDecimal(l2[0]);
        BigDecimal ln2 = stringToDecimal(l2[1]);
        // The overload below swaps the first and second values, and distanceInSettingsUnit swaps
        // them back, so DistanceUtils.calcDistance receives the two parts of each point in their
        // original order.
        return getDistance(lg1.doubleValue(), ln1.doubleValue(), lg2.doubleValue(), ln2.doubleValue());
    }

    /**
     * Removes exactly one pair of surrounding double quotes. A lone quote character is left as it
     * is, because the length check needs at least two characters. A null argument throws.
     */
    public static String trimString(String location1) {
        if ( location1.startsWith("\"") && location1.endsWith("\"") && location1.length() >= 2) {
            location1 = location1.substring(1, location1.length() - 1);
        }
        return location1;
    }

    public static Double getDistance(double lg1, double ln1, double lg2, double ln2) {
        return distanceInSettingsUnit(ln1, lg1, ln2, lg2);
    }

    /**
     * Returns null for null, empty or unparsable input. Surrounding quotes are removed before
     * whitespace is trimmed, so "\"12.5\"" gives 12.5, while a quoted value with spaces outside
     * the quotes keeps its quotes and fails to parse.
     */
    public static BigDecimal stringToDecimal(String doubleString) {
        BigDecimal val = null;
        try {
            doubleString = trimString(doubleString);
            if(!StringUtils.isEmpty(doubleString)) {
                val = new BigDecimal(doubleString.trim());
            }
        } catch (Exception ignored) {
        }
        return val;
    }

    /**
     * Drops trailing zeros without exponent notation: 1.500 becomes "1.5", and 100 stays "100"
     * instead of "1E+2".
     */
    public static String decimalToString(BigDecimal value) {
        return value.stripTrailingZeros().toPlainString();
    }

    private static Double distanceInSettingsUnit(Double latitude1, Double longtitude1, Double latitude2, Double longtitude2) {
        Double d = null;
        // A point at exactly 0,0 counts as not set, and the method then returns null.
        if ((latitude1 != 0 || longtitude1 != 0)
                && (latitude2 != 0 || longtitude2 != 0)) {
            double miles = DistanceUtils.calcDistance(longtitude1, latitude1, longtitude2, latitude2);
            // When the distance unit setting is "Kilometers", the calcDistance value is returned
            // as is; with any other setting it goes through km2mi.
            if ("Kilometers".equals(NorranexApplication.getInstance().getDistanceUnits())) {
                d = miles;
            } else {
                d = DistanceUtils.km2mi(miles);
            }
        }
        return d;
    }

    /**
     * Any exception, such as an unparsable part giving null, makes the result null. After the
     * argument swap inside distanceInSettingsUnit, calcDistance receives latitude1, longitude1,
     * latitude2, longitude2 in that order.
     */
    public static Double getDistance(String latitude1, String longitude1, String latitude2, String longitude2) {
        Double d = null;
        try {
            d = distanceInSettingsUnit(stringToDecimal(longitude1).doubleValue(), stringToDecimal(latitude1).doubleValue(),
                    stringToDecimal(longitude2).doubleValue(), stringToDecimal(latitude2).doubleValue());
        } catch (Exception ignored) {
        }
        return d;
    }

    public static String formatToDate(Date date) {
        return formatDate(date, DateTimeUtils.getDateFormat());
    }

    /**
     * A new SimpleDateFormat in the default locale is built on each call. A null date gives an
     * empty string.
     */
    public static String formatDate(Date date, String dateFormat) {
        String resultString = "";
        if (date != null) {
            SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat);
            resultString = dateFormatter.format(date);
        }
        return resultString;
    }

    public static String formatToTime(Date date) {
        return formatDate(date, DateTimeUtils.getTimeFormat());
    }

    public static String dateToString(Date date) {
        if (date == null) {
            return "";
        }
        return formatDate(date, DateTimeUtils.getDateTimeFormat());
    }

    public static String formatToCurrency(BigDecimal costString) {
        return Utils.getCurrencyFromBigDecimal(costString);
    }

    public static String formatToCurrency(String costString) {
        // A non-numeric string makes the BigDecimal constructor throw NumberFormatException.
        return formatToCurrency(new BigDecimal(costString));
    }

    public static String formatToLocation(String addressString) {
        return LocationUtils.getLocationStringByAddress(addressString);
    }

    /**
     * Splits "latitude,longitude" on the comma. If either part does not parse, the result is an
     * empty string. Input without a comma throws.
     */
    public static String formatToAddress(String locationString) {
        String resultString = "";
        String[] l = locationString.split(",");
        BigDecimal latitude = stringToDecimal(l[0]);
        BigDecimal longitude = stringToDecimal(l[1]);
        if (latitude != null && longitude != null) {
            resultString = LocationUtils.getAddressStringByLocation(
                    latitude.doubleValue(), longitude.doubleValue());
        }
        return resultString;
    }

    public static Date stringToDateWithDefaultFormat(String dateString) {
        // Fixed M/d/yyyy pattern. The two methods below add the time as h:m a, with a 12-hour
        // clock and AM/PM marker.
        return DateTimeUtils.localStringToDateWithFormat(dateString, "M/d/yyyy");
    }

    public static Date stringToDateTimeWithDefaultFormat(String dateString) {
        return DateTimeUtils.localStringToDateWithFormat(dateString, "M/d/yyyy h:m a");
    }

    public static Date stringToTimeWithDefaultFormat(String dateString) {
        return DateTimeUtils.localStringToDateWithFormat(dateString, "h:m a");
    }

    /**
     * remainder takes the sign of a, and the floor to scale 0 then drops any fraction. 7.5 mod 2
     * gives 1.5, which becomes 1. -7 mod 3 gives -1. A zero b throws from remainder.
     */
    public static BigDecimal mod(BigDecimal a, BigDecimal b) {
        return a.remainder(b).setScale(0, RoundingMode.FLOOR);
    }

    public static BigDecimal divide(BigDecimal a, BigDecimal b) {
        // equals depends on scale, so 0.00 does not match here. Both divide calls then throw for
        // it anyway, so any zero divisor ends in ArithmeticException.
        if (b.equals(BigDecimal.ZERO)) {
            throw new ArithmeticException();
        }
        BigDecimal result;
        try {
            // 7 is BigDecimal.ROUND_UNNECESSARY, which keeps a's scale and throws if rounding is
            // needed. 10 / 2 gives 5 here. 10 / 4 would need 2.5 at scale 0, so it falls through
            // to the rounded division, which gives 2.500000.
            result = a.divide(b, 7);
        } catch (ArithmeticException ex) {
            result = a.divide(b, 6, BigDecimal.ROUND_HALF_UP);
        }
        return result;
    }

    /**
     * Parse failures are logged, and the method returns null.
     */
    public static Date stringToDate(String dateString) {
        Date date = null;
        try {
            date = DateTimeUtils.parseUTCStringDateForFormulas(dateString);
        } catch (ParseException e) {
            Log.e(TAG, e.toString());
        }
        if (date == null) {
            Log.v(TAG, "Error parsing for date: " + dateString);
        }
        return date;
    }

    /**
     * Both times are set to midnight before subtracting, so only calendar days count. Milliseconds
     * are not cleared, and the rounding absorbs them along with 23- or 25-hour days around
     * daylight saving changes. The result is positive when date1 is later: late on one day against
     * early on the day before gives 1.
     */
    public static Double inDays(Date date1, Date date2) {
        Double result = null;
        if (date1 != null && date2 != null) {
            Calendar cal1 = Calendar.getInstance();
            cal1.setTime(date1);
            cal1.set(Calendar.HOUR_OF_DAY, 0);
            cal1.set(Calendar.MINUTE, 0);
            cal1.set(Calendar.SECOND, 0);

            Calendar cal2 = Calendar.getInstance();
            cal2.setTime(date2);
            cal2.set(Calendar.HOUR_OF_DAY, 0);
            cal2.set(Calendar.MINUTE, 0);
            cal2.set(Calendar.SECOND, 0);

            result = (double)Math.round((cal1.getTimeInMillis() - cal2.getTimeInMillis()) / ((double)(1000 * 60 * 60 * 24)));
        }
        return result;
    }

    public static BigDecimal dateDiff(Date date1, Date date2) {
        if(date1 == null || date2 == null) {
            return null;
        }
        // Whole seconds, date1 minus date2, truncated toward zero: a 1500 ms gap gives 1.
        long diffInSec = (date1.getTime() - date2.getTime()) / 1000;
        return BigDecimal.valueOf(diffInSec);
    }

    /**
     * A start past the end gives an empty string, and stop is clamped to the length, so ("abc", 1,
     * 10) gives "bc". A negative start, or a stop below start, still throws from String.substring.
     */
    public static String substring(String str, int start, int stop) {
        int maxLen = str.length();
        if (start >= maxLen) {
            str = "";
        } else {
            str = str.substring(start, stop > maxLen ? maxLen : stop);
        }
        return str;
    }

    public static String substring(String str, int start) {
        int maxLen = str.length();
        if (start >= maxLen) {
            str = "";
        } else {
            str = str.substring(start);
        }
        return str;
    }

    public static void log(Object... str) {
    }

    public static boolean stringEqualsIgnoreCase(String first, String second) {
        return StringUtils.equalsIgnoreCase(first, second);
    }

    /**
     * Picks the DataType from the control's class; controls of any other class are formatted as
     * TEXT.
     */
    public static String valueToString(Control comp, SValue sValue) {
        DataType dataType;
        if (comp instanceof TextInput) {
            TextInput input = (TextInput) comp;
            dataType = input.getDataType();
        } else if (comp instanceof RadioGroup){
            RadioGroup input = (RadioGroup) comp;
            dataType = input.getDataType();
        } else if (comp instanceof CalculatedField) {
            CalculatedField input = (CalculatedField) comp;
            dataType = input.getFieldType();
        } else if (comp instanceof DatetimeInput) {
            DatetimeInput input = (DatetimeInput) comp;
            dataType = input.getFormat();
        } else {
            dataType = DataType.TEXT;
        }
        return valueToString(dataType, sValue);
    }

    /**
     * Produces a typed literal such as STRING{"He said \"hi\""}. An empty value gives STRING{""}
     * or the matching wrapper for its type. A null sValue throws at isEmpty.
     */
    public static String valueToString(DataType dataType, SValue sValue) {
        String typeString = getStringFormatForType(dataType);
        String value = "";
        if (!sValue.isEmpty()) {
            if(sValue instanceof SCalendarValue) {
                SCalendarValue calendarValue = (SCalendarValue) sValue;
                if (((SCalendarValue) sValue).getCalendar() != null) {
                    // Calendar values are turned into UTC text in the layout for the given type.
                    value = DateTimeUtils.formatLocalDateTimeToUTC(dataType, calendarValue.getCalendar().getTime());
                } else {
                    value = "";
                }
            } else if (sValue instanceof SNumericValue) {
                value = sValue.toString();
            } else if (sValue instanceof SCodeValue) {
                value = sValue.getTextValue();
            } else {
                value = sValue.toString();
            }
        }
        // escape \" - replace " with \"
        value = escapeString(value);
        return String.format(typeString, "\"" + value + "\"");
    }

    /**
     * Parses the leading number with the US format and re-quotes it via Double.toString, so "12"
     * becomes "\"12.0\"" and "12abc" also gives 12.0. Large values can come out in exponent form.
     * If parsing fails, an empty, unquoted string is returned.
     */
    private static String prepareNumberToEvaluate(String value) {
        String number = "";
        try {
            number = Double.toString(numberFieldValueFormat.parse(value).doubleValue());
            return prepareStringToEvaluate(number);
        } catch (ParseException exc) {
        }
        return number;
    }

    /**
     * Null or empty input gives two quote characters, so the formula always receives a string
     * literal.
     */
    private static String prepareStringToEvaluate(String string) {
        String result = "\"\"";
        if (StringUtils.isNotEmpty(string)) {
            result = "\"" + string + "\"";
        }
        return result;
    }

    /**
     * Each value becomes IN_TEXT(literal), and the parts are joined so the formula concatenates
     * them with ", ". The transform is lazy, so the conversion runs when the strings are counted
     * and joined.
     */
    public static String valuesArrayToString(final DataField field, final Iterable<? extends SValue> values, DataType targetType) {
        final String convertFunc = "IN_TEXT";
        FluentIterable<String> strings = FluentIterable.from(values)
                .transform(new Function<SValue, String>() {
                    @Override
                    public String apply(SValue input) {
                        return convertFunc + "(" + valueToString(field, input, true) + ")";
                    }
                });
        DataType dataType = getDataTypeFromField(field);
        // Several values are only allowed when the target is TEXT. A non-TEXT target must also
        // match the field's own type. In any unsupported case the result is an empty string.
        boolean supported = strings.size() <= 1 || targetType == DataType.TEXT;
        if(targetType != dataType && targetType != DataType.TEXT) {
            supported = false;
        }
        return supported ? StringUtils.join(strings, "+ \", \" + ") : "";
    }

    public static String valueToString(DataField field, SValue sValue) {
        return valueToString(field, sValue, true);
    }

    /**
     * Numeric fields produce a quoted number, or the quoted word null when empty. Date and time
     * fields produce escaped UTC text, location fields produce unescaped text, and the other
     * string types produce escaped text. Any other field type stays empty. With wrapping,
     * non-numeric text is quoted, and the result is placed in the field type's wrapper. A numeric
     * 3 could end up as NUMBER{"3.0"}.
     */
    public static String valueToString(DataField field, SValue sValue, boolean wrapWithOperation) {
        String fieldValueAsString = "";
        String fieldType = field.getFieldType();
        boolean isString = true; // numeric values are already quoted by prepareNumberToEvaluate
        if ("numeric".equals(fieldType)) {
            if (sValue == null || sValue.isEmpty()) {
                fieldValueAsString = "";
            } else {
                fieldValueAsString = sValue.toString();
            }
            if (StringUtils.isNotBlank(fieldValueAsString)) {
                fieldValueAsString = prepareNumberToEvaluate(fieldValueAsString);
            } else {
                // An empty number becomes the quoted word null, not an empty string, before it is
                // wrapped.
                fieldValueAsString = "\"null\"";
            }
            isString = false;
        } else if (isDateTimeField(field)) {
            if(sValue instanceof SCalendarValue) {
                SCalendarValue calendarValue = (SCalendarValue) sValue;
                if (calendarValue.getCalendar() != null) {
                    fieldValueAsString = DateTimeUtils.formatLocalDateTimeToUTC(fieldType, calendarValue.getCalendar().getTime());
                } else {
                    fieldValueAsString = "";
                }
            } else if(sValue == null) {
                fieldValueAsString = "";
            } else {
                fieldValueAsString = sValue.toString();
            }
            fieldValueAsString = escapeString(fieldValueAsString);
        } else if ("location".equals(fieldType)) {
            if (sValue == null) {
                fieldValueAsString = "";
            } else {
                fieldValueAsString = sValue.toString();
            }
        } else if (isStringField(field)) {
            if (sValue == null) {
                fieldValueAsString = "";
            } else {
                fieldValueAsString = sValue.toString();
            }
            fieldValueAsString = escapeString(fieldValueAsString);
        }
        String result;
        if (wrapWithOperation) {
            if(isString) {
                // add quotes to string value
                fieldValueAsString = prepareStringToEvaluate(fieldValueAsString);
            }
            result = String.format(getStringFormatForType(field), fieldValueAsString);
        } else {
            // Without wrapping, numeric values still carry the quotes added by
            // prepareNumberToEvaluate.
            result = fieldValueAsString;
        }
        return result;
    }

    /**
     * NUMBER and CURRENCY map to NUMBER{%s}, the three date and time types map to DATE{%s}, and
     * every other type, BOOLEAN included, maps to STRING{%s}.
     */
    private static String getStringFormatForType(DataType dataType) {
        String typeString;
        switch (dataType) {
            case NUMBER:
            case CURRENCY:
                typeString = "NUMBER{%s}";
                break;
            case DATE:
            case TIME:
            case DATETIME:
                typeString = "DATE{%s}";
                break;
            case TEXT:
            default:
                typeString = "STRING{%s}";
                break;
        }
        return typeString;
    }

    public static String getStringFormatForType(DataField field) {
        DataType dataType = getDataTypeFromField(field);
        return getStringFormatForType(dataType);
    }

    /**
     * Date, time and datetime fields all map to DATE. Numeric maps to NUMBER, and every other
     * field type maps to TEXT.
     */
    private static DataType getDataTypeFromField(DataField field) {
        String fieldType = field.getFieldType();
        DataType dataType;
        if ("numeric".equals(fieldType)) {
            dataType = DataType.NUMBER;
        } else if (isDateTimeField(field)) {
            dataType = DataType.DATE;
        } else if ("location".equals(fieldType)) {
            dataType = DataType.TEXT;
        } else if (isStringField(field)) {
            dataType = DataType.TEXT;
        } else {
            dataType = DataType.TEXT;
        }
        return dataType;
    }

    private static boolean isStringField(DataField field) {
        String fieldType = field.getFieldType();
        return "image".equals(fieldType) || "boolean".equals(fieldType)
                || "text".equals(fieldType) || "address".equals(fieldType)
                || "audio".equals(fieldType) || "video".equals(fieldType);
    }

    private static boolean isDateTimeField(DataField field) {
        String fieldType = field.getFieldType();
        return "date".equals(fieldType) || "time".equals(fieldType) || "datetime".equals(fieldType);
    }

    public static BigDecimal round(BigDecimal value, String precision) {
        // A non-integer precision string throws NumberFormatException.
        return round(value, Integer.parseInt(precision));
    }

    public static BigDecimal round(BigDecimal value, int precision) {
        // HALF_UP: 2.345 at precision 2 gives 2.35. A negative precision rounds to the left of the
        // point: 1234 at precision -2 gives 1.2E+3, which is 1200. A null value gives null.
        return value != null ? value.setScale(precision, RoundingMode.HALF_UP) : null;
    }

    public static BigDecimal floor(BigDecimal value) {
        // Rounds toward negative infinity, so -1.5 gives -2.
        return value != null ? value.setScale(0, RoundingMode.FLOOR) : null;
    }

    public static BigDecimal random() {
        // Returns an integer from 0 up to Integer.MAX_VALUE - 1.
        return new BigDecimal(new Random().nextInt(Integer.MAX_VALUE));
    }

    public static BigDecimal random(int min, int max) {
        // Both ends are included, so (1, 6) gives 1 to 6. If max is below min, the bound is zero
        // or less and nextInt throws. Very wide ranges overflow the int bound.
        return new BigDecimal(new Random().nextInt((max - min) + 1) + min);
    }

    public static double rand(double max) {
        // Returns a value from 0 up to, but not including, max.
        return randomGenerator.nextDouble() * max;
    }

    public static void clearCache() {
        cache.clear();
    }

    /**
     * Null and "" both count as empty; whitespace does not.
     */
    public static boolean isEmpty(String value) {
        return StringUtils.isEmpty(value);
    }

    public static boolean isEmpty(Date value) {
        return value == null;
    }

    public static boolean isEmpty(BigDecimal value) {
        return value == null;
    }

    public static String guid() {
        return UUID.randomUUID().toString();
    }

    public static boolean isOnline() {
        return Utils.isConnected();
    }

    // returns field correspondent to calendar field val: Calendar.DAY_OF_WEEK, Calendar.MONTH etc.
    public static double extractDatePart(Date datetime, int fieldValue) {
        Calendar c = Calendar.getInstance();
        c.setTime(datetime);
        double value;
        if (fieldValue == Calendar.MONTH) {
            value = c.get(fieldValue) + 1; // Calendar.get(Calendar.MONTH) returns 0 for january
        } else {
            value = c.get(fieldValue);
        }
        if (fieldValue == Calendar.DAY_OF_WEEK) { // always start to count from monday instead of sunday
            // Sunday (1) becomes 7, Monday (2) becomes 1 and Saturday (7) becomes 6.
            if (value == 1) {
                value = 7;
            } else {
                value--;
            }
        }
        return value;
    }

    /**
     * Backslashes are doubled first, so the backslashes added before quotes are not doubled again:
     * a"b\c becomes a\"b\\c.
     */
    private static String escapeString(String result) {
        result = result.replace("\\", "\\\\");
        result = result.replace("\"", "\\\"");
        return result;
    }
}
