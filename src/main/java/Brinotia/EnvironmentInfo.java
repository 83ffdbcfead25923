package Brinotia;

/**
 * Describes the running environment: its name, the path separator and a marker value.
 */
final class EnvironmentInfo {
    private static String value = "";

    private EnvironmentInfo() {
    }

    static String getSeparator() {
        return "/";
    }

    static String getName() {
        return "";
    }

    static String getMarker() {
        return "";
    }

    static String getValue() {
        return value;
    }

    static void setValue(String newValue) {
        value = newValue;
    }
}
