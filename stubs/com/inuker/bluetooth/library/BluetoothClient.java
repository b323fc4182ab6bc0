// Stand-in for BluetoothKit (com.inuker.bluetooth.library, served by no registry here): the client reaches
// the stand-in thermometers in range (standin.Thermometer) instead of a radio; every callback is
// posted on the main looper, as the library does.
package com.inuker.bluetooth.library;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;

import java.util.Arrays;
import java.util.UUID;

import standin.Thermometer;

import static com.inuker.bluetooth.library.Constants.REQUEST_FAILED;
import static com.inuker.bluetooth.library.Constants.REQUEST_SUCCESS;
import static com.inuker.bluetooth.library.Constants.STATUS_CONNECTED;
import static com.inuker.bluetooth.library.Constants.STATUS_DISCONNECTED;

public class BluetoothClient {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private SearchResponse searching;
    private final Runnable searchStopped = () -> {
        SearchResponse response = searching;
        searching = null;
        response.onSearchStopped();
    };

    /**
     * The context is ignored in this stub, unlike BluetoothKit, whose client builds its
     * implementation from it.
     */
    public BluetoothClient(Context context) {
    }

    public void search(SearchRequest request, final SearchResponse response) {
        stopSearch();
        searching = response;
        // Here every device in range is reported in one posted pass right after onSearchStarted,
        // where BluetoothKit reports devices as the radio sees them during the search.
        handler.post(() -> {
            response.onSearchStarted();
            for (Thermometer device : Thermometer.IN_RANGE) {
                if (searching == response) {
                    response.onDeviceFounded(new SearchResult(device.address, device.name, device.scanRecord()));
                }
            }
        });
        handler.postDelayed(searchStopped, request.duration);
    }

    public void stopSearch() {
        if (searching != null) {
            handler.removeCallbacks(searchStopped);
            handler.post(searching::onSearchCanceled);
            searching = null;
        }
    }

    public void registerConnectStatusListener(String mac, BleConnectStatusListener listener) {
        Thermometer device = Thermometer.find(mac);
        if (device != null && !device.listeners.contains(listener)) {
            device.listeners.add(listener);
        }
    }

    public void connect(String mac, BleConnectOptions options, BleConnectResponse response) {
        Thermometer device = Thermometer.find(mac);
        if (device != null && !device.connected) {
            device.connected = true;
            tellStatus(device, STATUS_CONNECTED);
        }
        handler.post(() -> response.onResponse(device == null ? REQUEST_FAILED : REQUEST_SUCCESS, new BleGattProfile()));
    }

    public void disconnect(String mac) {
        Thermometer device = Thermometer.find(mac);
        if (device != null && device.connected) {
            device.disconnect();
            tellStatus(device, STATUS_DISCONNECTED);
        }
    }

    public void indicate(String mac, UUID service, UUID character, BleNotifyResponse response) {
        Thermometer device = reachable(mac, service, character);
        if (device != null) {
            device.subscriber = response;
        }
        handler.post(() -> response.onResponse(device == null ? REQUEST_FAILED : REQUEST_SUCCESS));
    }

    public void write(String mac, UUID service, UUID character, byte[] value, BleWriteResponse response) {
        Thermometer device = reachable(mac, service, character);
        handler.post(() -> response.onResponse(device == null ? REQUEST_FAILED : REQUEST_SUCCESS));
        String answer = device == null ? null : device.receive(value);
        if (answer != null && device.subscriber != null) {
            BleNotifyResponse subscriber = device.subscriber;
            byte[] bytes = answer.getBytes();
            for (int i = 0; i < bytes.length; i += 20) {
                byte[] part = Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20));
                handler.post(() -> subscriber.onNotify(service, character, part));
            }
        }
    }

    private Thermometer reachable(String mac, UUID service, UUID character) {
        Thermometer device = Thermometer.find(mac);
        boolean open = device != null && device.connected
                && Thermometer.SERVICE.equals(service) && Thermometer.CHARACTERISTIC.equals(character);
        return open ? device : null;
    }

    private void tellStatus(Thermometer device, int status) {
        for (BleConnectStatusListener listener : device.listeners) {
            handler.post(() -> listener.onConnectStatusChanged(device.address, status));
        }
    }
}
