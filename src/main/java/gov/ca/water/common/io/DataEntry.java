package gov.ca.water.common.io;

/**
 * Null-safe helpers for the entry of String values.
 */
public class DataEntry {

    // <editor-fold defaultstate="collapsed" desc="Static Methods">
    /**
     * Trim the value and return null if it is null or blank.
     *
     * @param value the value to clean
     * @return the trimmed value or null
     */
    public static String cleanString(String value) {
        String result = null;
        // The assignment keeps the trimmed text for the result, so whitespace-only input, like
        // null, yields null.
        if ((value != null) && !(value = value.trim()).isEmpty()) {
            result = value;
        }
        return result;
    }

    /**
     * Compare two values (case-sensitive). Two null values are equal.
     */
    public static boolean isEq(String value1, String value2) {
        return isEq(value1, value2, false);
    }

    /**
     * Compare two values. Two null values are equal.
     */
    public static boolean isEq(String value1, String value2, boolean ignoreCase) {
        // The reference check covers two nulls and the same instance; only a pair of non-null
        // values reaches equals.
        boolean result = (value1 == value2);
        if (!result && (value1 != null) && (value2 != null)) {
            result = (ignoreCase) ? value1.equalsIgnoreCase(value2) : value1.equals(value2);
        }
        return result;
    }
    // </editor-fold>
}
