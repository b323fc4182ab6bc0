/*
 * Keeps one BluetoothClient for the whole process, built lazily from the application context so it
 * never holds the caller's Activity, with getClient synchronized so that concurrent first calls
 * create only one.
 */
package cn.selmetro.platform.plugin;

import android.content.Context;

import com.inuker.bluetooth.library.BluetoothClient;

/**
 * The app's one Bluetooth client.
 */
public class BleClientManager {

    private static BluetoothClient client;

    public static synchronized BluetoothClient getClient(Context context) {
        if (client == null) {
            client = new BluetoothClient(context.getApplicationContext());
        }
        return client;
    }
}
