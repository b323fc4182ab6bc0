// Stand-in for BluetoothKit (com.inuker.bluetooth.library, served by no registry here): an advertising record split into
// its length/type/data items.
package com.inuker.bluetooth.library.beacon;

public class Beacon {

    private final StringBuilder items = new StringBuilder();

    public Beacon(byte[] scanRecord) {
        for (int i = 0; i + 1 < scanRecord.length && scanRecord[i] > 0; i += scanRecord[i] + 1) {
            items.append(String.format("len=%d type=0x%02X data=", scanRecord[i], scanRecord[i + 1]));
            for (int j = i + 2; j <= i + scanRecord[i] && j < scanRecord.length; j++) {
                items.append(String.format("%02X", scanRecord[j]));
            }
            items.append('\n');
        }
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
