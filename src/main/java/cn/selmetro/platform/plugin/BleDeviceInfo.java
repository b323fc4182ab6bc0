/*
 * Mutable record of one search hit (address, name, primary flag), of which only the address can be
 * read back, because name and primary have setters but no getters.
 */
package cn.selmetro.platform.plugin;

/**
 * A thermometer found by the search.
 */
public class BleDeviceInfo {

    private String address;
    private String name;
    private boolean primary;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }
}
