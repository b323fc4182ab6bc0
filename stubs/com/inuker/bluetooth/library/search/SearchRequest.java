// Stand-in for BluetoothKit (com.inuker.bluetooth.library, served by no registry here): how long a search runs.
package com.inuker.bluetooth.library.search;

public class SearchRequest {

    public final int duration;

    private SearchRequest(int duration) {
        this.duration = duration;
    }

    public static class Builder {

        private int duration;

        public Builder searchBluetoothLeDevice(int duration, int times) {
            this.duration += duration * times;
            return this;
        }

        public Builder searchBluetoothLeDevice(int duration) {
            return searchBluetoothLeDevice(duration, 1);
        }

        /**
         * Here a classic search only adds its time to the LE duration, while BluetoothKit queues a
         * separate classic search task.
         */
        public Builder searchBluetoothClassicDevice(int duration) {
            return searchBluetoothLeDevice(duration, 1);
        }

        public SearchRequest build() {
            return new SearchRequest(duration);
        }
    }
}
