/*
 * Checks the feature's smaller methods (DES encrypt and decrypt, phone number, screen
 * orientation), the reply of the WebViewMode feature and the manifest entry for
 * WXPayEntryActivity, each on a freshly loaded HostExample. Arguments go in as JSON-array text;
 * replies are read from the callback, except for WebViewMode, whose answer is execute's direct
 * return kept in host.returned.
 */
package cn.selmetro.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.telephony.TelephonyManager;

import cn.selmetro.platform.plugin.crypto.DesCipher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeaturesTest {

    private static final String PLUGIN = "PGPluginbluetooth";
    private final HostExample host = new HostExample();

    @Before
    public void setUp() throws Exception {
        host.load();
    }

    @Test
    public void encryptsText() throws Exception {
        String cipher = host.call(PLUGIN, "OperateForDES", "[\"体温 36.52 ok\"]");
        assertNotEquals("体温 36.52 ok", cipher);
        // The round trip through DesCipher shows that the feature uses the same key and the same
        // single-line Base64 form.
        assertEquals("体温 36.52 ok", DesCipher.decrypt(cipher));
    }

    @Test
    public void decryptsCipherAndAnswersEmptyForOtherText() throws Exception {
        String cipher = DesCipher.encrypt("userId:u1;hasM:Y");
        assertEquals("userId:u1;hasM:Y", host.call(PLUGIN, "OperateForDecodeDES", "[\"" + cipher + "\"]"));
        // Text that does not decrypt must give an empty reply, not an error.
        assertEquals("", host.call(PLUGIN, "OperateForDecodeDES", "[\"not-a-cipher\"]"));
    }

    @Test
    public void answersLineOneNumberOrNodata() throws Exception {
        // Before the shadow TelephonyManager has a line-1 number, the reply is nodata; once one is
        // set, the number comes back unchanged.
        assertEquals("nodata", host.call(PLUGIN, "OperateForGetPhoneNumber", "[\"\"]"));
        TelephonyManager telephony = (TelephonyManager) host.activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setLine1Number("13800138000");
        assertEquals("13800138000", host.call(PLUGIN, "OperateForGetPhoneNumber", "[\"\"]"));
    }

    @Test
    public void setsRequestedOrientation() throws Exception {
        // The orientation is expected to change synchronously and the reply to be empty.
        assertEquals("", host.call(PLUGIN, "OperateOrientation", "[\"landscape\"]"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.activity.getRequestedOrientation());
        host.call(PLUGIN, "OperateOrientation", "[\"portrait\"]");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.activity.getRequestedOrientation());
    }

    @Test
    public void webViewModeAnswersTestOnly() throws Exception {
        // Only the method name test is expected to return a JSON string literal directly from
        // execute; any other method returns null.
        host.call("WebViewMode", "test", "[]");
        assertEquals("\"xxxxxxxxxx\"", host.returned);
        host.call("WebViewMode", "other", "[]");
        assertNull(host.returned);
    }

    @Test
    public void wxPayEntryIsExportedAndAnswersUnpaid() throws Exception {
        Intent intent = new Intent().setComponent(
                ComponentName.unflattenFromString("cn.selmetro.platform/.wxapi.WXPayEntryActivity"));
        ActivityInfo info = host.activity.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        assertTrue(info.exported);
        // The class is loaded by the name the manifest gives, and setup runs it through create,
        // start and resume.
        Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent)
                .setup().get();
        assertTrue(activity.isFinishing());
        // The entry Activity is expected to finish at once with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
