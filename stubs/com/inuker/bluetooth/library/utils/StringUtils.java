// Stand-in for BluetoothKit (com.inuker.bluetooth.library, served by no registry here): text checks.
package com.inuker.bluetooth.library.utils;

public class StringUtils {

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }
}
