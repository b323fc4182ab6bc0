/*
 * Drives the bluetooth feature through HostExample the way a page would, against one Thermometer
 * holding three day records and the Servers from standin, and checks the text that each method
 * calls back. setUp fills a Properties with the device's name, address, serial, key, unlock
 * command and records, puts it in range and then loads the features, so every test starts from the
 * same device. Most replies are DES ciphers and are decrypted with DesCipher before they are
 * compared. Tests that change Servers' static state (the unlock table, timeDelay, logCheck, LOGS)
 * set or reset it themselves.
 */
package cn.selmetro.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.selmetro.platform.plugin.BleClientManager;
import cn.selmetro.platform.plugin.LogReporter;
import cn.selmetro.platform.plugin.crypto.DesCipher;

import java.util.GregorianCalendar;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Servers;
import standin.Thermometer;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

    private static final String PLUGIN = "PGPluginbluetooth";
    /**
     * JSON argument array shared by most calls; its last entry, u1, comes back as the userId in
     * HEAD and in the check replies.
     */
    private static final String DEVICE = "[\"BBT\",\"auth\",\"sn1\",\"u1\"]";
    /**
     * Records are compared only verbatim after the "~R: " prefix; R25 alone carries the M field,
     * and checksForMFromDate expects that record to be reported with hasM:Y.
     */
    private static final String R24 = "0630 36.42 36.45 36.47 36.50 36.44 36.48 36.51 N1";
    private static final String R25 = "0631 36.40 36.43 36.46 36.52 36.47 36.49 36.50 M N2";
    private static final String R27 = "0629 36.55 36.58 36.61 36.60 36.57 36.59 36.62 N3";
    /**
     * Expected head of every bound or read reply, made from DEVICE's userId and serial and the
     * thermometer's name set in setUp.
     */
    private static final String HEAD = "userId:u1;sn:sn1;PeripheralName=BBT-Thermo 01";

    private final HostExample host = new HostExample();
    private final Properties device = new Properties();
    private Thermometer thermometer;

    @Before
    public void setUp() throws Exception {
        device.setProperty("name", "BBT-Thermo 01");
        device.setProperty("address", "C4:7C:8D:6A:31:0F");
        device.setProperty("serial", "~SN:BT20180425001");
        device.setProperty("key", "~K:8F3A5C7E9B1D2F46A0");
        device.setProperty("unlock", "~U:4f1c9a7e2b5d3c8a6e0f");
        // The key's day.month.year suffix is what the date arguments such as 2018-04-25 select on,
        // and records come back in date order.
        device.setProperty("record.24.04.18", R24);
        device.setProperty("record.25.04.18", R25);
        device.setProperty("record.27.04.18", R27);
        // The thermometer is kept so that tests can move its clock and read its connection state.
        thermometer = HostExample.inRange(device);
        host.load();
    }

    private String plain(String cipher) {
        return DesCipher.decrypt(cipher);
    }

    /**
     * Passes an empty callback id and does not wait for any callback, so the caller has to pump
     * the looper itself with host.run.
     */
    private void exec(String method) throws Exception {
        host.features.get(PLUGIN).execute(host, method, new String[]{"", DEVICE});
    }

    @Test
    public void bindsAllRecordsOrAnswersNoData() throws Exception {
        String bound = host.call(PLUGIN, "OperateiOSBleForFirst", DEVICE);
        assertEquals(HEAD + "~R: " + R24 + "~R: " + R25 + "~R: " + R27, plain(bound));

        // stringPropertyNames returns a set that the Properties does not back, so removing keys
        // during the stream is allowed; inRange then replaces the thermometer with one that has no
        // records.
        device.stringPropertyNames().stream().filter(p -> p.startsWith("record.")).forEach(device::remove);
        HostExample.inRange(device);
        assertEquals("no data", host.call(PLUGIN, "OperateiOSBleForFirst", DEVICE));
    }

    @Test
    public void oldDeviceHasData() throws Exception {
        assertEquals("haveData", host.call(PLUGIN, "OperateiOSBleForOldDeviceConnect", DEVICE));
    }

    @Test
    public void justConnectsOrFailsToUnlock() throws Exception {
        assertEquals("连接成功", host.call(PLUGIN, "OperateiOSBleJustConnect", DEVICE));

        // Giving the key a different unlock command makes unlocking fail, and a later read is then
        // expected to give the generic retry message.
        Servers.UNLOCK.put(device.getProperty("key"), "~U:0000000000000000");
        assertEquals("解锁失败!", host.call(PLUGIN, "OperateiOSBleJustConnect", DEVICE));
        assertEquals("出现错误请重试！", host.call(PLUGIN, "OperateiOSBleGetAllData", DEVICE));
    }

    @Test
    public void checksForMFromDate() throws Exception {
        // The check arguments carry a from-date in fourth place and the userId last; from
        // 2018-04-24 the M record R25 is found, while from 2018-04-27 only R27 remains, so hasM is
        // N.
        String found = host.call(PLUGIN, "OperateiOSBleForCheck", "[\"BBT\",\"auth\",\"sn1\",\"2018-04-24\",\"u1\"]");
        assertEquals("userId:u1;hasM:Y;mDay:" + R25, plain(found));
        String none = host.call(PLUGIN, "OperateiOSBleForCheck", "[\"BBT\",\"auth\",\"sn1\",\"2018-04-27\",\"u1\"]");
        assertEquals("userId:u1;hasM:N;mDay:" + R27, plain(none));
    }

    @Test
    public void readsRecordsFromDate() throws Exception {
        host.call(PLUGIN, "OperateiOSBleJustConnect", DEVICE);
        // From 2018-04-25 the reply holds R25 and R27: the from-date is inclusive, and the missing
        // 26th is simply absent.
        String data = host.call(PLUGIN, "OperateiOSBleForGetData", "[\"BBT\",\"auth\",\"sn1\",\"2018-04-25\"]");
        assertEquals(HEAD + "~R: " + R25 + "~R: " + R27, plain(data));
    }

    @Test
    public void readsAllRecords() throws Exception {
        host.call(PLUGIN, "OperateiOSBleJustConnect", DEVICE);
        String data = host.call(PLUGIN, "OperateiOSBleGetAllData", DEVICE);
        assertEquals(HEAD + "~R: " + R24 + "~R: " + R25 + "~R: " + R27, plain(data));
    }

    @Test
    public void readsOneRecord() throws Exception {
        host.call(PLUGIN, "OperateiOSBleJustConnect", DEVICE);
        // Unlike the other reads, the one-record reply is compared as plain text, not decrypted.
        assertEquals("~R: " + R25, host.call(PLUGIN, "OperateiOSBleGetOneData", DEVICE));
    }

    @Test
    public void synchronisesClock() throws Exception {
        host.call(PLUGIN, "OperateiOSBleJustConnect", DEVICE);
        // Device time is counted in seconds from local midnight of 2000-01-02, so a device in step
        // should report now/1000 minus this base, within 3 s.
        long clockBase = new GregorianCalendar(2000, 0, 2).getTimeInMillis() / 1000;

        Servers.timeDelay = 1000; // the device answers first
        try {
            long seconds = Long.parseLong(host.call(PLUGIN, "OperateiOSBleForSynTime", DEVICE));
            assertEquals(System.currentTimeMillis() / 1000 - clockBase, seconds, 3);
        } finally {
            // Reset in finally so that a failed assertion cannot leave later tests with delayed
            // servers.
            Servers.timeDelay = 0;
        }

        // A positive clockOffset puts the device that many seconds behind. Here 36 h is expected
        // to be reported and then corrected within 500 ms of looper time, 1000 s to be reported
        // and left alone, and 3 days to get the reply "yes" instead of a number.
        thermometer.clockOffset = 36 * 3600;
        long seconds = Long.parseLong(host.call(PLUGIN, "OperateiOSBleForSynTime", DEVICE));
        assertEquals(System.currentTimeMillis() / 1000 - 36 * 3600 - clockBase, seconds, 3);
        host.run(500);
        assertEquals(0, thermometer.clockOffset, 3);

        thermometer.clockOffset = 1000;
        seconds = Long.parseLong(host.call(PLUGIN, "OperateiOSBleForSynTime", DEVICE));
        assertEquals(System.currentTimeMillis() / 1000 - 1000 - clockBase, seconds, 3);
        host.run(500);
        assertEquals(1000, thermometer.clockOffset);

        thermometer.clockOffset = 3 * 86400;
        assertEquals("yes", host.call(PLUGIN, "OperateiOSBleForSynTime", DEVICE));
    }

    @Test
    public void closeDisconnects() throws Exception {
        host.call(PLUGIN, "OperateiOSBleJustConnect", DEVICE);
        assertTrue(thermometer.connected);
        exec("OperateiOSBleClose");
        // Close works through posted callbacks, so the looper has to run before the disconnect
        // shows on the thermometer.
        host.run(100);
        assertFalse(thermometer.connected);
    }

    @Test
    public void sendsUnfinishedLogOnlyAfterCheckSaysY() throws Exception {
        // needSend and the log buffer are static, so they are reset here rather than trusted from
        // earlier tests.
        LogReporter.needSend = false;
        Servers.LOGS.clear();
        Servers.logCheck = "Y";
        // The upload is checked only after two connect-and-close rounds with the check answering
        // Y; the first uploaded text has to start with the user and the search step.
        connectAndClose();
        connectAndClose();
        assertTrue(Servers.LOGS.get(0).startsWith("userId:u1&&logInfo:searchDeviceFilterByDeviceName"));

        // Once the check answers N, a further round must upload nothing and must leave the shared
        // log buffer empty.
        Servers.logCheck = "N";
        connectAndClose();
        Servers.LOGS.clear();
        connectAndClose();
        assertTrue(Servers.LOGS.isEmpty());
        assertEquals("", LogReporter.logBuffer());
    }

    /**
     * 300 ms lets the connect finish before close; 1000 ms leaves room for the close and for any
     * log check and upload over real HTTP.
     */
    private void connectAndClose() throws Exception {
        exec("OperateiOSBleJustConnect");
        host.run(300);
        exec("OperateiOSBleClose");
        host.run(1000);
    }

    @Test
    public void sharesOneClient() throws Exception {
        exec("OpenBlueTooth");
        // getClient keeps one static instance, so the Activity and its Application must give back
        // the same client.
        assertSame(BleClientManager.getClient(host.activity), BleClientManager.getClient(host.activity.getApplication()));
    }
}
