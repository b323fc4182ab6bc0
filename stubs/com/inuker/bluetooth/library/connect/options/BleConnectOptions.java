// Stand-in for BluetoothKit (com.inuker.bluetooth.library, served by no registry here): how a connection is tried (the
// stand-in connects at once, so it keeps none of it).
package com.inuker.bluetooth.library.connect.options;

public class BleConnectOptions {

    public static class Builder {

        public Builder setConnectRetry(int retry) {
            return this;
        }

        public Builder setConnectTimeout(int timeout) {
            return this;
        }

        public Builder setServiceDiscoverRetry(int retry) {
            return this;
        }

        public Builder setServiceDiscoverTimeout(int timeout) {
            return this;
        }

        public BleConnectOptions build() {
            return new BleConnectOptions();
        }
    }
}
