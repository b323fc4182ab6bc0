// Stand-in for the BLE basal thermometer (a device): it answers the plug-in's line protocol from the
// values it is given (a device file's properties); the BluetoothClient stand-in reaches those in IN_RANGE.
package standin;

import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;

import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class Thermometer {

    public static final List<Thermometer> IN_RANGE = new ArrayList<>();
    public static final UUID SERVICE = UUID.fromString("65333333-A115-11E2-9E9A-0800200CA100");
    public static final UUID CHARACTERISTIC = UUID.fromString("65333333-a115-11e2-9e9a-0800200ca101");
    /** The clock counts seconds from 2000-01-01 00:00:00 plus one day. */
    private static final long CLOCK_BASE = new GregorianCalendar(2000, 0, 2).getTimeInMillis() / 1000;

    public final String name;
    public final String address;
    private final String serial;
    private final String key;
    private final String unlock;
    /** Seconds that the clock is behind true time. */
    public long clockOffset;
    private final Map<String, String> records = new HashMap<>();

    public boolean connected;
    public final List<BleConnectStatusListener> listeners = new ArrayList<>();
    public BleNotifyResponse subscriber;
    private boolean unlocked;
    private final StringBuilder input = new StringBuilder();

    public Thermometer(Properties values) {
        name = values.getProperty("name");
        address = values.getProperty("address");
        serial = values.getProperty("serial");
        key = values.getProperty("key");
        unlock = values.getProperty("unlock");
        clockOffset = Long.parseLong(values.getProperty("clockOffset", "0"));
        for (String property : values.stringPropertyNames()) {
            if (property.startsWith("record.")) {
                records.put(property.substring(7), values.getProperty(property));
            }
        }
    }

    public static Thermometer find(String address) {
        for (Thermometer device : IN_RANGE) {
            if (device.address.equals(address)) {
                return device;
            }
        }
        return null;
    }

    /** Flags, then the complete local name. */
    public byte[] scanRecord() {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[5 + nameBytes.length];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (nameBytes.length + 1);
        record[4] = 0x09;
        System.arraycopy(nameBytes, 0, record, 5, nameBytes.length);
        return record;
    }

    public void disconnect() {
        connected = false;
        unlocked = false;
        subscriber = null;
        input.setLength(0);
    }

    /** Takes written bytes; gives the answer line when they end a command that has one, else null. */
    public String receive(byte[] bytes) {
        input.append(new String(bytes, StandardCharsets.UTF_8));
        int end = input.indexOf("\n");
        if (end < 0) {
            return null;
        }
        String command = input.substring(0, end);
        input.delete(0, end + 1);
        String answer = answer(command);
        return answer == null ? null : answer + "\n";
    }

    private String answer(String command) {
        long now = System.currentTimeMillis() / 1000;
        if ("~S".equals(command)) {
            return serial;
        } else if ("~K?".equals(command)) {
            return key;
        } else if ("T?".equals(command)) {
            return Long.toHexString(now - clockOffset - CLOCK_BASE);
        } else if (command.equals(unlock)) {
            unlocked = true;
            return command;
        } else if (command.startsWith("~R") && !unlocked) {
            return "?";
        } else if ("~R-".equals(command)) {
            List<String> days = new ArrayList<>(records.keySet());
            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yy");
            days.sort(Comparator.comparing(day -> format.parse(day, new ParsePosition(0))));
            return days.isEmpty() ? "~R-no data" : "~R-" + days.get(0) + "-" + days.get(days.size() - 1);
        } else if (command.startsWith("~R?")) {
            return "~R: " + records.getOrDefault(command.substring(3), "");
        } else if (command.matches("T[0-9a-fA-F]+")) {
            clockOffset = now - CLOCK_BASE - Long.parseLong(command.substring(1), 16);
            return null;
        }
        return "";
    }
}
