/*
 * Plays the host runtime's part for the app's features under Robolectric. load builds a bare
 * Activity, creates every feature named in dcloud_properties.xml by reflection and starts those
 * that are StandardFeatures; call then hands a feature a method, a fresh callback id and JSON
 * arguments, as a page would, and pumps the main looper until execCallback has recorded that id.
 * The class is itself the IWebview passed to every feature, so all callbacks land in its callbacks
 * map. As a test, run reads a device properties file and a calls file named by system properties,
 * puts the device in range and replays each call line, printing every reply.
 */
package cn.selmetro.platform;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import io.dcloud.common.DHInterface.IFeature;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;

import java.io.FileReader;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import standin.Servers;
import standin.Thermometer;

/**
 * The start: does the host app's part, then runs each call of a calls file and prints what comes back.
 * mvn test -Dtest=HostExample -Dcalls=FILE -Ddevice=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample implements IWebview {

    /**
     * Slice of both real time and looper time per pump step, in ms; TIMEOUT caps one call's wait
     * at 10000 / 10 = 1000 steps.
     */
    private static final long STEP = 10;
    private static final long TIMEOUT = 10000;

    Activity activity;
    final Map<String, IFeature> features = new HashMap<>();
    /**
     * Callback messages by id; the status is only printed. Ids never repeat within one instance,
     * so no entry is overwritten except by a second callback on the same id.
     */
    final Map<String, String> callbacks = new HashMap<>();
    /**
     * execute's direct return from the latest call, whether or not any callback follows.
     */
    String returned;
    private int calls;

    @Test
    public void run() throws Exception {
        Properties device = new Properties();
        try (Reader in = new FileReader(System.getProperty("device"), StandardCharsets.UTF_8)) {
            device.load(in);
        }
        inRange(device);
        load();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                // A limit of 3 keeps the argument text whole even if it contains spaces: "F m [\"a
                // b\"]" gives F, m and ["a b"]; a line with no arguments sends [].
                String[] call = line.trim().split("\\s+", 3);
                System.out.println("> " + line);
                call(call[0], call[1], call.length > 2 ? call[2] : "[]");
            }
        }
    }

    /** Puts a stand-in thermometer in range and gives the key server its key and unlock command. */
    static Thermometer inRange(Properties device) throws Exception {
        // Each call puts a new key into UNLOCK and clears IN_RANGE, so only the newest thermometer
        // can be found.
        Servers.start();
        Servers.UNLOCK.put(device.getProperty("key"), device.getProperty("unlock"));
        Thermometer thermometer = new Thermometer(device);
        Thermometer.IN_RANGE.clear();
        Thermometer.IN_RANGE.add(thermometer);
        return thermometer;
    }

    /** Creates the features that assets/data/dcloud_properties.xml names, as the runtime does. */
    void load() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        try (InputStream in = activity.getAssets().open("data/dcloud_properties.xml")) {
            // Each feature element's name attribute is the name callers use, and its value
            // attribute is the class to instantiate.
            NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("feature");
            for (int i = 0; i < list.getLength(); i++) {
                Element element = (Element) list.item(i);
                IFeature feature = (IFeature) Class.forName(element.getAttribute("value")).getConstructor().newInstance();
                feature.init(null, element.getAttribute("name"));
                if (feature instanceof StandardFeature) {
                    ((StandardFeature) feature).onStart(activity, null, null);
                }
                features.put(element.getAttribute("name"), feature);
            }
        }
    }

    /** Calls a feature as the page does; returns the callback's message, once it came (or null at the time-out). */
    String call(String feature, String method, String args) throws Exception {
        // Ids run cb1, cb2 and so on per instance, so a late callback of an earlier call cannot be
        // taken for this one.
        String callbackId = "cb" + ++calls;
        IFeature target = features.get(feature);
        returned = target.execute(this, method, new String[]{callbackId, args});
        System.out.println("returned: " + returned);
        boolean callsBack = target instanceof StandardFeature;
        // Only StandardFeatures are waited for; the loop ends on the callback or after TIMEOUT,
        // and then the result is null.
        for (long waited = 0; callsBack && waited < TIMEOUT && !callbacks.containsKey(callbackId); waited += STEP) {
            run(STEP);
        }
        return callbacks.get(callbackId);
    }

    /** Runs the main looper for that many milliseconds, in step with the real clock. */
    void run(long millis) throws InterruptedException {
        // Sleeping keeps pace with HTTP threads that run on real time, while idleFor advances the
        // looper clock so that delayed posts come due; millis is rounded up to whole steps, so 15
        // ms runs two steps, 20 ms.
        for (long ran = 0; ran < millis; ran += STEP) {
            Thread.sleep(STEP);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP));
        }
    }

    @Override
    public Context getContext() {
        return activity;
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public void execCallback(String callbackId, int status, String message) {
        callbacks.put(callbackId, message);
        System.out.println("callback " + callbackId + " (" + status + "): " + message);
    }
}
