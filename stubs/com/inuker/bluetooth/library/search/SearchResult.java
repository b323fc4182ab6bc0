// Stand-in for BluetoothKit (com.inuker.bluetooth.library, served by no registry here): a device that a search found.
package com.inuker.bluetooth.library.search;

public class SearchResult {

    public byte[] scanRecord;
    private final String address;
    private final String name;

    public SearchResult(String address, String name, byte[] scanRecord) {
        this.address = address;
        this.name = name;
        this.scanRecord = scanRecord;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }
}
