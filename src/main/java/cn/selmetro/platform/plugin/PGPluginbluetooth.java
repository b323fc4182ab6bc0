/*
 * Bridges JavaScript calls from the hosting webview to a BLE device, using one service and one
 * characteristic, and reports each result through the stored callback id. An entry method stores
 * the webview, callback id and mode in fields, then scans for the device or writes a command to it
 * directly. Once connected, indications are enabled and every notification is tagged with the
 * current commandIndex. responseHandler then routes each notification into handleNotifyResponse,
 * which collects fragments until a reply is complete and queues the next command on
 * commandHandler. Finished stages go through resultHandler to dispatchResult, which starts the
 * next phase or encrypts the data and returns it. All handlers and callbacks share mutable fields
 * such as responseBuffer, commandIndex and currentCommand, so a flow started mid-way overwrites
 * the state of the one already running.
 */
package cn.selmetro.platform.plugin;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.Constants;
import com.inuker.bluetooth.library.beacon.Beacon;
import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;
import com.inuker.bluetooth.library.utils.BluetoothLog;
import com.inuker.bluetooth.library.utils.StringUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import cn.selmetro.platform.plugin.crypto.DesCipher;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

public class PGPluginbluetooth extends StandardFeature {

    /**
     * Id of the JavaScript callback that receives the result of the current flow; entry points
     * overwrite it, and asynchronous replies answer whichever id was stored last.
     */
    private String callbackId;

    private String userId;
    private String peripheralName;
    /**
     * Server clock in epoch milliseconds from the time-sync request; 0 means it has not arrived
     * yet, which makes dispatchResult park the device time in deviceTimeData instead of comparing.
     */
    private long serverTimeMillis = 0;
    /**
     * Decimal device time held back when the device answers before the server; the HTTP success
     * callback replays it as a what=2 message.
     */
    private String deviceTimeData;
    private String lastLogMessage = "";
    private String serialNumber;
    /**
     * Together with currentCommand, decides in dispatchResult whether an unlock goes on to a data
     * request and whether the check-mode result branch runs in the 888 stage.
     */
    private boolean isBindFlow = false;
    private String unlockResult;
    /**
     * currentCommand is always assigned one of these array elements, and dispatchResult compares
     * several of them with ==, so any new assignment must take the element from this array rather
     * than an equal literal.
     */
    private String[] commandNames = new String[]{"GET_ALL", "GET_SELCTION", "JUST_CONNECTIONED", "GET_SELCTION_FOR_CHECK", "OLD_FIRST_BIND"};
    private String currentCommand = "";
    /**
     * Date limit for check and selection reads, stored as day.month.year with the year as the
     * caller sent it; it replaces the device's first stored day when later, and is cleared after
     * one use.
     */
    private String checkDate = null;

    /**
     * Unlock string decrypted from the server's reply to the device key; static, so it outlives
     * any one plugin instance, and commandHandler sends it for what=3.
     */
    private static String decodedKey = "";
    /**
     * Payload for command 8 and for each 888 day read; the 888 loop rewrites it per day as "~R?"
     * plus the day in dd.MM.yy form.
     */
    private static String customCommand = "~R?25.04.18\n";
    /**
     * Address of the connected device, stored once indication is enabled; static and reused by
     * time sync, data requests and close, none of which scan again.
     */
    private static String deviceMac = "";

    private final String newline = "\n";
    private final UUID serviceUuid = UUID.fromString("65333333-A115-11E2-9E9A-0800200CA100");
    private final UUID characteristicUuid = UUID.fromString("65333333-a115-11e2-9e9a-0800200ca101");
    /**
     * Fixed commands indexed by stage number and written by writeCommand; entries 3 and 8 stay
     * empty because commandHandler sends decodedKey or customCommand for them, and entry 10 is
     * rewritten with the computed time before it is sent.
     */
    private final String[] commandTable = new String[]{
            "~S\n",//0 取得设备编号
            "~K?\n",//1 获取密钥
            "T?\n",//2 读取时间
            "", //3 解锁
            "T",
            "?B\n",
            "?H\n",
            "~X\n",
            "",//8 获取数据
            "~R-\n",//9 获取数据
            "T"};//10 设置时间
    /**
     * Stage of the command last queued; each notification is tagged with the value current when it
     * arrives, so it must be set before a command is queued or the reply is handled as another
     * stage.
     */
    private int commandIndex = 0;
    private String searchName;
    private String authCode;
    /**
     * Devices whose names matched during the current scan, keyed by address; the first one added
     * is marked primary and is the only one connected.
     */
    private Map<String, BleDeviceInfo> foundDevices = new HashMap<>();
    /**
     * Collects notification fragments of the reply now awaited; each stage empties it before
     * queuing its next command so that the next reply starts fresh.
     */
    private String responseBuffer = "";
    /**
     * Concatenation of every accepted 888 day reply, each ending in a newline, sent as the result
     * when the date loop ends.
     */
    private String allData = "";
    private Date startTime = new Date();
    private Date endTime = new Date();
    /**
     * Check-mode reply kept for the result: the first day's reply, or the first day whose reply
     * contains "M".
     */
    private String mDayInfo = "";
    private String orientation;
    /**
     * Moves forward one day per 888 read, starting at the first date of the range the device
     * reported.
     */
    Calendar calendar = Calendar.getInstance();
    private String currentDate;
    /**
     * Day after the last date of the device's range, in dd.MM.yy; the 888 loop stops when the
     * advanced day equals it.
     */
    private String endDate;
    /**
     * Number of 888 day replies handled in the current check; 0 marks the first reply, which is
     * kept in mDayInfo.
     */
    private int dateIterations = 0;

    /**
     * Runs when the feature starts and asks BleClientManager for a client with the start context;
     * the entry points fetch the client again from their own webview context.
     */
    @Override
    public void onStart(Context context, Bundle savedInstanceState, String[] pRuntimeArgs) {
        BleClientManager.getClient(context);

    }


    /**
     * Stops any scan and disconnects the stored address if there is one; no callback is made, and
     * responseBuffer and checkDate are reset so a later flow does not see stale values.
     */
    public void OperateiOSBleClose(IWebview pWebview, JSONArray array) {
        lastLogMessage = String.format("OperateiOSBleClose");
        BluetoothLog.d(lastLogMessage);
        LogReporter.log(lastLogMessage);

        responseBuffer = "";
        checkDate = "";
        callbackId = array.optString(0);
        webview = pWebview;
        bleClient = BleClientManager.getClient(pWebview.getContext());
        bleClient.stopSearch();

        if (StringUtils.isNotBlank(deviceMac)) {
            bleClient.disconnect(deviceMac);
        }
    }

    /**
     * Starts the first-bind flow. The inner array holds the search name, auth code, serial number
     * and user id, in that order. After connection the chain runs device number, key and unlock,
     * and then the range request, because isBindFlow is true with GET_ALL. A malformed or short
     * array is only logged, and no callback fires.
     */
    public void OperateiOSBleForFirst(IWebview pWebview, JSONArray array) {
        lastLogMessage = String.format("OperateiOSBleForFirst");
        BluetoothLog.d(lastLogMessage);
        LogReporter.log(lastLogMessage);

        responseBuffer = "";
        checkDate = "";
        callbackId = array.optString(0);
        isBindFlow = true;
        webview = pWebview;
        currentCommand = commandNames[0];
        bleClient = BleClientManager.getClient(pWebview.getContext());
        commandIndex = 0;

        try {
            // The second argument is itself a JSON array encoded as a string, so it is parsed
            // again here.
            JSONArray cSubArray = new JSONArray(array.optString(1));
            searchName = cSubArray.getString(0);
            authCode = cSubArray.getString(1);
            serialNumber = cSubArray.getString(2);
            userId = cSubArray.getString(3);

            startSearch(searchName);
        } catch (JSONException e) {
            lastLogMessage = String.format("OperateiOSBleForFirst:%s", e);
            BluetoothLog.d(lastLogMessage);
            LogReporter.log(lastLogMessage);
            e.printStackTrace();
        }
    }

    /**
     * Same argument layout and scan as the first-bind flow, but with OLD_FIRST_BIND a range reply
     * whose '-' sits past index 5 (after "~R-" is removed) is answered as "haveData" instead of
     * being read day by day.
     */
    public void OperateiOSBleForOldDeviceConnect(IWebview pWebview, JSONArray array) {
        lastLogMessage = String.format("OperateiOSBleForOldDeviceConnect");
        BluetoothLog.d(lastLogMessage);
        LogReporter.log(lastLogMessage);

        responseBuffer = "";
        checkDate = "";
        callbackId = array.optString(0);
        isBindFlow = true;
        webview = pWebview;
        currentCommand = commandNames[4];
        bleClient = BleClientManager.getClient(pWebview.getContext());
        commandIndex = 0;

        try {
            JSONArray cSubArray = new JSONArray(array.optString(1));
            searchName = cSubArray.getString(0);
            authCode = cSubArray.getString(1);
            serialNumber = cSubArray.getString(2);
            userId = cSubArray.getString(3);

            startSearch(searchName);
        } catch (JSONException e) {
            lastLogMessage = String.format("OperateiOSBleForOldDeviceConnect:%s", e);
            BluetoothLog.d(lastLogMessage);
            LogReporter.log(lastLogMessage);
            e.printStackTrace();
        }
    }

    /**
     * Connect-only flow with the first-bind argument layout: after the unlock, dispatchResult
     * matches JUST_CONNECTIONED and answers with the connected message instead of requesting data.
     */
    public void OperateiOSBleJustConnect(IWebview pWebview, JSONArray array) {
        lastLogMessage = String.format("OperateiOSBleJustConnect");
        BluetoothLog.d(lastLogMessage);
        LogReporter.log(lastLogMessage);

        checkDate = "";
        isBindFlow = false;
        responseBuffer = "";
        callbackId = array.optString(0);
        isBindFlow = true;
        webview = pWebview;
        currentCommand = commandNames[2];
        bleClient = BleClientManager.getClient(pWebview.getContext());
        commandIndex = 0;

        try {
            JSONArray cSubArray = new JSONArray(array.optString(1));
            searchName = cSubArray.getString(0);
            authCode = cSubArray.getString(1);
            serialNumber = cSubArray.getString(2);
            userId = cSubArray.getString(3);

            startSearch(searchName);
        } catch (JSONException e) {
            lastLogMessage = String.format("OperateiOSBleJustConnect:%s", e);
            BluetoothLog.d(lastLogMessage);
            LogReporter.log(lastLogMessage);
            e.printStackTrace();
        }
    }

    /**
     * Check flow. The arguments are the search name, auth code, serial number, a date with '-'
     * separators, and the user id. The date must have three parts; they are reversed and joined
     * with dots, and the result limits where the day-by-day read starts. dateIterations and
     * mDayInfo are reset here because the 888 loop uses them to pick which reply to report.
     */
    public void OperateiOSBleForCheck(IWebview pWebview, JSONArray array) {
        lastLogMessage = "OperateiOSBleForCheck";
        LogReporter.log(lastLogMessage);
        BluetoothLog.d(lastLogMessage);

        responseBuffer = "";
        webview = pWebview;
        callbackId = array.optString(0);
        isBindFlow = false;
        dateIterations = 0;
        mDayInfo = "";
        try {
            JSONArray cSubArray = new JSONArray(array.optString(1));
            searchName = cSubArray.getString(0);
            authCode = cSubArray.getString(1);
            serialNumber = cSubArray.getString(2);
            String dateStr = cSubArray.getString(3);
            userId = cSubArray.getString(4);

            currentCommand = commandNames[3];
            String[] dateParts = dateStr.split("-");
            // Example: parts "Y", "M", "D" become "D.M.Y".
            dateStr = String.format("%s.%s.%s", dateParts[2], dateParts[1], dateParts[0]);
            checkDate = dateStr;

            startSearch(searchName);
        } catch (JSONException e) {
            lastLogMessage = String.format("OperateiOSBleForCheck:%s", e);
            LogReporter.log(lastLogMessage);
            BluetoothLog.d(lastLogMessage);
            e.printStackTrace();
        }
    }

    /**
     * Encrypts the first inner element with DesCipher and returns it; on any failure the callback
     * still fires, with an empty string.
     */
    public void OperateForDES(IWebview pWebview, JSONArray array) {
        lastLogMessage = String.format("OperateForDES");
        LogReporter.log(lastLogMessage);
        BluetoothLog.d(lastLogMessage);

        String newCallbackId = array.optString(0);
        String str = "";
        try {
            JSONArray cSubArray = new JSONArray(array.optString(1));
            String keyStr = cSubArray.getString(0);
            str = DesCipher.encrypt(keyStr);
        } catch (JSONException e) {
            lastLogMessage = String.format("OperateForDES:%s", e);
            LogReporter.log(lastLogMessage);
            BluetoothLog.d(lastLogMessage);
            e.printStackTrace();
        } catch (Exception e) {
            lastLogMessage = String.format("OperateForDES:%s", e);
            LogReporter.log(lastLogMessage);
            BluetoothLog.d(lastLogMessage);
            e.printStackTrace();
        }
        JSUtil.execCallback(pWebview, newCallbackId, str, JSUtil.OK, false);
    }


    /**
     * Mirror of OperateForDES using DesCipher.decrypt; failures also answer with an empty string.
     */
    public void OperateForDecodeDES(IWebview pWebview, JSONArray array) {
        lastLogMessage = String.format("OperateForDecodeDES");
        LogReporter.log(lastLogMessage);
        BluetoothLog.d(lastLogMessage);

        String newCallbackId = array.optString(0);
        String str = "";
        try {
            JSONArray cSubArray = new JSONArray(array.optString(1));
            String keyStr = cSubArray.getString(0);
            str = DesCipher.decrypt(keyStr);
        } catch (JSONException e) {
            lastLogMessage = String.format("OperateForDecodeDES:%s", e);
            LogReporter.log(lastLogMessage);
            BluetoothLog.d(lastLogMessage);
            e.printStackTrace();
        } catch (Exception e) {
            lastLogMessage = String.format("OperateForDecodeDES:%s", e);
            LogReporter.log(lastLogMessage);
            BluetoothLog.d(lastLogMessage);
            e.printStackTrace();
        }
        JSUtil.execCallback(pWebview, newCallbackId, str, JSUtil.OK, false);
    }

    /**
     * Returns the SIM line number. When the reflective getSimStateGemini lookup succeeds, the
     * states of slots 0 and 1, joined by a comma, are returned in its place. An empty result is
     * reported as "nodata".
     */
    public void OperateForGetPhoneNumber(IWebview pWebview, JSONArray array) {
        BluetoothLog.d(String.format("OperateForGetPhoneNumber"));

        String str = "";
        String simState = "";
        try {
            JSONArray cSubArray = new JSONArray(array.optString(1));
            String keyStr = cSubArray.getString(0);
            TelephonyManager telephonyManager = (TelephonyManager) pWebview.getContext().getSystemService(
                    Context.TELEPHONY_SERVICE);
            str = telephonyManager.getLine1Number();
            try {
                // Looked up by reflection, so on a device without this method the exception is
                // swallowed and simState stays empty.
                Method getSimState = TelephonyManager.class.getMethod("getSimStateGemini", int.class);
                simState = "" + getSimState.invoke(telephonyManager, 0);
                simState += "," + getSimState.invoke(telephonyManager, 1);
            } catch (Exception e) {

            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        } catch (Exception e1) {
            e1.printStackTrace();
            str = "";
            simState = "";
        }
        if (!"".equals(simState)) {
            str = simState;
        }
        JSUtil.execCallback(pWebview, array.optString(0), StringUtils.isBlank(str) ? "nodata" : str, JSUtil.OK, false);
    }


    /**
     * Requests data over the link already open. It does no scan and goes straight to command 9 on
     * the stored deviceMac with GET_SELCTION, so the range reply is clamped to the given date. The
     * arguments are the check-flow ones without the user id.
     */
    public void OperateiOSBleForGetData(IWebview pWebview, JSONArray array) {
        lastLogMessage = String.format("OperateiOSBleForCheck");
        LogReporter.log(lastLogMessage);
        BluetoothLog.d(lastLogMessage);


        responseBuffer = "";
        webview = pWebview;
        callbackId = array.optString(0);
        isBindFlow = false;
        try {
            JSONArray cSubArray = new JSONArray(array.optString(1));
            searchName = cSubArray.getString(0);
            authCode = cSubArray.getString(1);
            serialNumber = cSubArray.getString(2);
            String dateStr = cSubArray.getString(3);
            currentCommand = commandNames[1];
            String[] dateParts = dateStr.split("-");
            dateStr = String.format("%s.%s.%s", dateParts[2], dateParts[1], dateParts[0]);
            checkDate = dateStr;

            sendDataRequest();
        } catch (JSONException e) {
            lastLogMessage = String.format("OperateiOSBleForCheck:%s", e);
            LogReporter.log(lastLogMessage);
            BluetoothLog.d(lastLogMessage);
            e.printStackTrace();
        }
    }

    /**
     * Sets the activity orientation for "landscape" or "portrait"; any other value leaves it
     * unchanged, and the callback gets an empty string either way. Malformed arguments throw
     * JSONException to the caller.
     */
    public void OperateOrientation(IWebview pWebview, JSONArray array) throws JSONException {
        JSONArray cSubArray = new JSONArray(array.optString(1));
        webview = pWebview;
        callbackId = array.optString(0);
        orientation = cSubArray.getString(0);
        if ("landscape".equals(orientation)) {// 如果设置A横屏
            pWebview.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if ("portrait".equals(orientation)) {// 如果设置A竖屏
            pWebview.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        JSUtil.execCallback(pWebview, callbackId, "", JSUtil.OK, false);
    }

    /**
     * Time sync. The server timestamp request and device read command 2 run in parallel, and
     * whichever finishes last triggers the comparison in dispatchResult stage 2. Both fields are
     * reset first so that a value from an earlier sync is not compared. It uses the stored
     * deviceMac, webview and bleClient, so a device must already be connected by an earlier flow.
     */
    public void OperateiOSBleForSynTime(IWebview pWebview, JSONArray array) {
        lastLogMessage = String.format("============================== OperateiOSBleForSynTime ======================================= ");
        LogReporter.log(lastLogMessage);
        BluetoothLog.d(lastLogMessage);

        responseBuffer = "";
        callbackId = array.optString(0);
        serverTimeMillis = 0;
        deviceTimeData = null;
        try {
            // The reply's data.t is read as epoch milliseconds; if the device time arrived first,
            // it is waiting in deviceTimeData and is replayed here.
            OkGo.<String>get("http://api.m.taobao.com/rest/api3.do?api=mtop.common.getTimestamp").tag(this).execute(new StringCallback() {
                @Override
                public void onSuccess(Response<String> response) {
                    if (response == null) {
                        showRetryError();
                    } else {
                        lastLogMessage = String.format("OperateiOSBleForSynTime:onSuccess(Response<String> response:[%s])", response.body().toString());
                        LogReporter.log(lastLogMessage);
                        BluetoothLog.d(lastLogMessage);
                        JsonObject json = JsonParser.parseString(response.body().toString()).getAsJsonObject();
                        JsonObject dataJson = json.getAsJsonObject("data");
                        serverTimeMillis = dataJson.get("t").getAsLong();
                        if (deviceTimeData != null) {
                            // 设备时间先到，现在再比较
                            Message msg = resultHandler.obtainMessage(2);
                            // Replays the parked device time so that the comparison runs now that
                            // serverTimeMillis is set.
                            msg.getData().putString("data", deviceTimeData);
                            resultHandler.sendMessage(msg);
                        }
                    }
                }

                @Override
                public void onError(Response<String> response) {
                    lastLogMessage = String.format("OperateiOSBleForSynTime:onError(Response<String> response):[%s])", response.getException().getMessage());
                    LogReporter.log(lastLogMessage);
                    BluetoothLog.d(lastLogMessage);
                    showRetryError();
                }
            });


            lastLogMessage = String.format("OperateiOSBleForSynTime ======================================= mac :" + deviceMac);
            LogReporter.log(lastLogMessage);
            BluetoothLog.d(lastLogMessage);

            Message msg = new Message();
            // commandIndex is set before queuing so that the device's reply is routed to stage 2.
            commandIndex = 2;
            msg.what = 2;
            Bundle bundle = new Bundle();
            bundle.putString("mac", deviceMac);
            msg.setData(bundle);
            responseBuffer = "";
            // 发送读取时间命令
            commandHandler.sendMessageDelayed(msg, 200);

        } catch (Exception e) {
            lastLogMessage = String.format("  OperateiOSBleForSynTime:%s", e);
            LogReporter.log(lastLogMessage);
            BluetoothLog.d(lastLogMessage);
            e.printStackTrace();
        }
    }

    /**
     * Sends the retry message to the last stored webview and callback id; it is used for failed
     * server requests, unreadable hex time replies and a "?" reply to the range request.
     */
    private void showRetryError() {
        lastLogMessage = String.format("出现错误请重试");
        BluetoothLog.d(lastLogMessage);
        LogReporter.log(lastLogMessage);

        JSUtil.execCallback(webview, callbackId, "出现错误请重试！", JSUtil.OK, false);
    }

    /**
     * Requests the whole stored range (GET_ALL) from the device already connected, via command 9;
     * startTime marks the start of the duration logged when the day loop ends.
     */
    public void OperateiOSBleGetAllData(IWebview pWebview, JSONArray array) throws Exception {
        lastLogMessage = String.format("OperateiOSBleGetAllData");
        LogReporter.log(lastLogMessage);
        BluetoothLog.d(lastLogMessage);

        startTime = new Date(System.currentTimeMillis());
        responseBuffer = "";
        allData = "";

        callbackId = array.optString(0);
        webview = pWebview;
        // Parsed only so that malformed input throws to the caller.
        new JSONArray(array.optString(1));
        currentCommand = commandNames[0];
        sendDataRequest();
    }

    /**
     * Starts the range request: it clears customCommand and allData, sets stage 9 and writes
     * commandTable[9] after 200 ms. The reply is handled by handleNotifyResponse stage 9, which
     * begins the 888 day loop.
     */
    private void sendDataRequest() {
        lastLogMessage = String.format("getAllDate.......CUSTOM_COMMAND_STR:%s", customCommand);
        LogReporter.log(lastLogMessage);
        BluetoothLog.d(lastLogMessage);

        customCommand = "";
        allData = "";

        Message msg = new Message();
        commandIndex = 9;
        msg.what = 9;
        Bundle bundle = new Bundle();
        bundle.putString("mac", deviceMac);
        msg.setData(bundle);
        responseBuffer = "";
        commandHandler.sendMessageDelayed(msg, 200);
    }

    /**
     * Sends command 8 with a fixed read payload; the newline-terminated reply is returned
     * unchanged through dispatchResult stage 8.
     */
    public void OperateiOSBleGetOneData(IWebview pWebview, JSONArray array) throws Exception {
        lastLogMessage = String.format("OperateiOSBleGetOneData: ...........");
        LogReporter.log(lastLogMessage);
        BluetoothLog.d(lastLogMessage);

        callbackId = array.optString(0);
        webview = pWebview;
        new JSONArray(array.optString(1));

        Message msg = new Message();
        commandIndex = 8;
        msg.what = 8;
        customCommand = "~R?25.04.18\n";
        Bundle bundle = new Bundle();
        bundle.putString("mac", deviceMac);
        msg.setData(bundle);
        responseBuffer = "";
        commandHandler.sendMessageDelayed(msg, 200);
    }

    /**
     * Runs on the looper of the thread that builds the plugin, so queued commands go out one at a
     * time. Stage 3 sends the unlock key, stages 8 and 888 send customCommand, and every other
     * stage writes its fixed commandTable entry; only writeCommand uses the mac from the bundle.
     */
    private Handler commandHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String mac = bundle.getString("mac");
            if (3 == msg.what) {
                sendCommand(mac, msg.what, decodedKey);
            } else if (8 == msg.what || 888 == msg.what) {
                sendCommand(mac, msg.what, customCommand);
            } else {
                writeCommand(mac, msg.what);
            }
        }
    };

    /**
     * Writes a fixed command in one packet as ISO-8859-1 bytes; the response code is only logged,
     * so a failed write shows up only as a missing notification.
     */
    private void writeCommand(String mac, int index) {
        BluetoothLog.d("sendCommand: " + index);
        bleClient.write(mac, serviceUuid, characteristicUuid, commandTable[index].getBytes(Charset.forName("iso8859-1")), new BleWriteResponse() {
            @Override
            public void onResponse(int code) {
                if (code == Constants.REQUEST_SUCCESS) {
                    BluetoothLog.d("write onResponse: " + code);

                }
            }

        });
    }


    /**
     * Handles each notification fragment on the handler thread; msg.what carries the stage that
     * was current when the fragment arrived.
     */
    private Handler responseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String mac = bundle.getString("mac");
            String res = bundle.getString("res");
            handleNotifyResponse(res, mac, msg.what);
        }
    };

    /**
     * Passes the command to writeChunked with a 19-byte step; the target is always deviceMac
     * rather than the mac argument, and commandIndex is set to this stage.
     */
    private void sendCommand(String mac, int index, String command) {
        BluetoothLog.d("sendCommand: " + index + " extendsCommand:" + command);
        commandIndex = index;
        // Unlike writeCommand, which uses ISO-8859-1, this path encodes with the default charset.
        byte[] commandBytes = command.getBytes(Charset.defaultCharset());
        writeChunked(ByteBuffer.allocate(20), 0, commandBytes.length, 19, true, command, commandBytes);

    }

    // 命令超过20字节时按19字节分包写入
    private void writeChunked(final ByteBuffer byteBuffer, int offset, final int allLength, int wLength, boolean write, final String commandstr, final byte[] commandBytes) {
        // Commands of up to 20 bytes go in one write. Longer ones are cut into 19-byte pieces;
        // each piece is written, and the next is started by recursion from position without
        // waiting for the previous write's response. Example with 45 bytes: bytes 0-18 go first,
        // then 19-37. At position 38, adding 19 exceeds 45, so wLength becomes 7 and bytes 38-44
        // are sent. Position then reaches 45, write turns false and the recursion stops.
        if (allLength <= 20) {
            BluetoothLog.d(String.format("[sendCommandOn len < 20 MAC:%s, serviceUUID:%s, characterUUID:%s, commandBytes:%s]", deviceMac, serviceUuid, characteristicUuid, new String(commandBytes)));
            bleClient.write(deviceMac, serviceUuid, characteristicUuid, commandBytes, new BleWriteResponse() {
                @Override
                public void onResponse(int code) {
                    BluetoothLog.d("write onResponse: REQUEST_SUCCESS :" + code);
                    if (code == Constants.REQUEST_SUCCESS) {
                        BluetoothLog.d("write onResponse: " + code);
                    }
                }
            });

        } else {

            // The buffer is shared across the recursion, so it is cleared before each piece and
            // flipped before being read.
            byteBuffer.clear();
            int max = offset + wLength;
            int position = offset;
            for (int i = offset; i < max; ++i) {
                ++position;
                byteBuffer.put(commandBytes[i]);
                if (position == allLength) {
                    write = false;
                    break;
                }
            }
            // Shrinks the last piece to the bytes that remain, so the loop never indexes past the
            // array.
            if ((position + wLength) > allLength) {
                wLength = allLength - position;
            }

            byteBuffer.flip();
            // The piece is decoded and re-encoded with the default charset before writing, rather
            // than sent as the raw slice.
            String str = Charset.defaultCharset().decode(byteBuffer).toString();
            BluetoothLog.d("commandstr-------------->" + str);
            bleClient.write(deviceMac, serviceUuid, characteristicUuid, str.getBytes(Charset.defaultCharset()), new BleWriteResponse() {
                @Override
                public void onResponse(int code) {
                    if (code == Constants.REQUEST_SUCCESS) {
                        BluetoothLog.d("write onResponse: " + code);
                    }
                }
            });
            if (write) {
                writeChunked(byteBuffer, position, allLength, wLength, write, str, commandBytes);
            }
        }
    }


    /**
     * Clears the report log, then scans on the schedule below. The first device whose name
     * contains deviceName, ignoring case, is connected, and devices without a name are skipped.
     * Connection progress arrives through connectStatusListener; the connect response itself does
     * nothing.
     */
    private void startSearch(final String deviceName) {
        LogReporter.clearLog();

        lastLogMessage = String.format("searchDeviceFilterByDeviceName");
        LogReporter.log(lastLogMessage);
        BluetoothLog.d(lastLogMessage);

        bleClient = BleClientManager.getClient(webview.getContext());

        SearchRequest request = new SearchRequest.Builder()
                .searchBluetoothLeDevice(3000, 10) // 先扫BLE设备3次，每次3s
                .searchBluetoothClassicDevice(5000) // 再扫经典蓝牙5s
                .searchBluetoothLeDevice(2000)      // 再扫BLE设备2s
                .build();
        bleClient.search(request, new SearchResponse() {
            @Override
            public void onSearchStarted() {
                lastLogMessage = String.format("onSearchStarted: deviceName:[%s]", deviceName);
                BluetoothLog.d(lastLogMessage);
                LogReporter.log(lastLogMessage);
                // Reset at every scan start so that a device found in an earlier scan does not
                // block the first-match rule.
                foundDevices = new HashMap<>();
            }

            @Override
            public void onDeviceFounded(SearchResult device) {
                // The beacon is parsed only for logging.
                Beacon beacon = new Beacon(device.scanRecord);
                String beaconString = String.format("beacon for %s\n%s", device.getAddress(), beacon.toString());
                lastLogMessage = String.format("onDeviceFounded:[%s] ", beaconString);
                BluetoothLog.d(lastLogMessage);
                LogReporter.log(lastLogMessage);

                // Names are matched by substring, so a search name that fits several devices
                // connects whichever is seen first.
                if (!StringUtils.isNotBlank(device.getName()) || !device.getName().toLowerCase().contains(deviceName.toLowerCase())) {
                    return;
                }
                BleDeviceInfo item = new BleDeviceInfo();
                item.setAddress(device.getAddress());
                item.setName(device.getName());
                // Only the first match of a scan connects; later matches are recorded by address
                // and otherwise ignored.
                if (!(foundDevices.size() == 0)) {
                    if (!foundDevices.containsKey(item.getAddress())) {
                        foundDevices.put(item.getAddress(), item);
                    }
                    return;
                }
                item.setPrimary(true);
                foundDevices.put(item.getAddress(), item);

                commandIndex = 0;
                String address = device.getAddress();
                peripheralName = device.getName();
                // The listener is registered before connecting so that the connected status, which
                // starts indication and the command chain, is not missed.
                bleClient.registerConnectStatusListener(device.getAddress(), connectStatusListener);

                // Any existing link to the address is dropped first, so the connect starts from a
                // disconnected state.
                bleClient.disconnect(address);
                BleConnectOptions options = new BleConnectOptions.Builder()
                        .setConnectRetry(3)   // 连接如果失败重试3次
                        .setConnectTimeout(30000)   // 连接超时30s
                        .setServiceDiscoverRetry(3)  // 发现服务如果失败重试3次
                        .setServiceDiscoverTimeout(20000)  // 发现服务超时20s
                        .build();

                bleClient.connect(address, options, new BleConnectResponse() {
                    @Override
                    public void onResponse(int code, BleGattProfile data) {
                    }
                });
            }

            @Override
            public void onSearchStopped() {
                lastLogMessage = String.format("onSearchStopped: ");
                BluetoothLog.d(lastLogMessage);
                LogReporter.log(lastLogMessage);
            }

            @Override
            public void onSearchCanceled() {
                lastLogMessage = String.format("onSearchCanceled: ");
                BluetoothLog.d(lastLogMessage);
                LogReporter.log(lastLogMessage);
            }
        });
    }
    /**
     * Passes completed stage results to dispatchResult on the handler thread; a ParseException
     * from date handling is only printed, and the flow then stops without a callback.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();

            String data = bundle.getString("data");
            try {
                dispatchResult(data, msg.what);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Acts on a completed stage. Stage 2 compares the device and server clocks, and stage 3
     * decides after the unlock whether to request data or report the connection. Stages 8 and 9
     * return data, and 888 builds and encrypts the final result. Every path that answers uses the
     * last stored webview and callbackId.
     */
    private void dispatchResult(String data, int what) throws ParseException {


        if (1 == what) {

        } else if (2 == what) {
            BluetoothLog.d("done.");
            lastLogMessage = String.format("done:%s", 2);
            BluetoothLog.d(lastLogMessage);
            LogReporter.log(lastLogMessage);
            // The server time has not arrived yet; the HTTP callback posts this value again as
            // stage 2 once it sets serverTimeMillis.
            if (serverTimeMillis == 0) {
                deviceTimeData = data; // 等服务器时间
                return;
            }

            // Device time is seconds counted from the fixed base parsed below plus one day, in the
            // default time zone. Example: a reply "3C" arrives here as "60", so deviceDate is base
            // + 86460 s. If the server is exactly one day ahead, at base + 172860 s, daysApart is
            // 1. serverSeconds is then 172860 - 86400 = 86460, and the command sent is "T151bc\n".
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
            long base = sdf.parse("20000101 00:00:00").getTime() / 1000;
            Date deviceDate = new Date((86400 + base + Integer.valueOf(data)) * 1000); // 加24小时
            Date date = new Date(serverTimeMillis);
            // Whole days between the clocks, truncated toward zero, so any gap under 24 hours
            // counts as 0 and triggers nothing.
            int daysApart = (int) Math.abs((deviceDate.getTime() - date.getTime()) / 1000 / 24 / 3600);
            long serverSeconds = date.getTime() / 1000 - 86400 - base;
            String time = Integer.toHexString((int) serverSeconds);

            // A one-day gap resets the device clock with command 10, built from serverSeconds. A
            // larger gap answers "yes" and sends no reset. The callback below fires in either
            // case, so with a one-day gap the caller gets the old device seconds while the reset
            // is still queued.
            if (daysApart != 0) {
                if (daysApart == 1) {
                    // 再次发送设置时间命令
                    Message msg = new Message();
                    commandIndex = 10;
                    msg.what = 10;
                    commandTable[commandIndex] = "T" + time + "\n";
                    Bundle bundle = new Bundle();
                    bundle.putString("mac", deviceMac);
                    msg.setData(bundle);
                    responseBuffer = "";
                    commandHandler.sendMessageDelayed(msg, 200);

                } else if (daysApart > 1) {
                    data = "yes";
                }

            }
            // For stage 2, data is the device time in decimal seconds, or "yes" when the clocks
            // differ by more than one day.
            JSUtil.execCallback(webview, callbackId, data, JSUtil.OK, false);

        } else if (3 == what) {
            unlockResult = data;
            lastLogMessage = String.format("data:[%s] done. go on get more data ...", data);
            BluetoothLog.d(lastLogMessage);
            LogReporter.log(lastLogMessage);

            // An empty unlock reply ends the flow with the unlock-failed message; otherwise the
            // next step depends on the mode set by the entry method.
            if (StringUtils.isBlank(unlockResult)) {
                lastLogMessage = String.format("解锁失败");
                BluetoothLog.d(lastLogMessage);
                LogReporter.log(lastLogMessage);

                JSUtil.execCallback(webview, callbackId, "解锁失败!", JSUtil.OK, false);
            } else if (currentCommand == commandNames[4]) {
                sendDataRequest();
            } else if (isBindFlow && currentCommand == commandNames[0]) {
                sendDataRequest();
            } else if (!isBindFlow && (currentCommand == commandNames[1] || currentCommand == commandNames[3])) {
                sendDataRequest();
            } else if (commandNames[2].equalsIgnoreCase(currentCommand)) {

                lastLogMessage = String.format("连接成功");
                BluetoothLog.d(lastLogMessage);
                LogReporter.log(lastLogMessage);

                JSUtil.execCallback(webview, callbackId, "连接成功", JSUtil.OK, false);
            }

        } else if (8 == what) {
            lastLogMessage = String.format("done");
            BluetoothLog.d(lastLogMessage);
            LogReporter.log(lastLogMessage);
            JSUtil.execCallback(webview, callbackId, data, JSUtil.OK, false);
        } else if (9 == what) {
            BluetoothLog.d("done.");
            JSUtil.execCallback(webview, callbackId, data, JSUtil.OK, false);
        } else if (888 == what) {
            // Check-mode result: hasM is Y when any day reply contained "M", and mDay is the kept
            // reply without its "~R: " prefix and newlines. The string is encrypted with
            // DesCipher; if encryption fails, the concatenated day data without newlines is sent
            // instead.
            if (!isBindFlow && currentCommand == commandNames[3]) {
                data = data.replaceAll(newline, "");
                String hasMStr = data.indexOf("M") == -1 ? "N" : "Y";
                mDayInfo = mDayInfo.replace("~R: ", "");
                mDayInfo = mDayInfo.replace(newline, "");
                String checkInfo = String.format("userId:%s;hasM:%s;mDay:%s", userId, hasMStr, mDayInfo);
                lastLogMessage = String.format("888:%s", checkInfo);
                BluetoothLog.d(lastLogMessage);
                LogReporter.log(lastLogMessage);
                try {
                    data = DesCipher.encrypt(checkInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                    lastLogMessage = String.format("888:%s", e.getMessage());
                    BluetoothLog.d(lastLogMessage);
                    LogReporter.log(lastLogMessage);
                }
                lastLogMessage = String.format("888 done.");
                BluetoothLog.d(lastLogMessage);
                LogReporter.log(lastLogMessage);
                LogReporter.finishLog();
                JSUtil.execCallback(webview, callbackId, data, JSUtil.OK, false);
            } else {
                try {
                    data = data.replaceAll(newline, "");
                    // The layout is "userId:U;sn:S;PeripheralName=N" followed directly by the day
                    // replies, all DES-encrypted; a failure answers "exception".
                    data = String.format("userId:%s;sn:%s;PeripheralName=%s%s", userId, serialNumber, peripheralName, data);
                    lastLogMessage = String.format(data);
                    BluetoothLog.d(lastLogMessage);
                    LogReporter.log(lastLogMessage);

                    data = DesCipher.encrypt(data);

                    BluetoothLog.d("888 done.");
                    JSUtil.execCallback(webview, callbackId, data, JSUtil.OK, false);
                } catch (Exception e) {
                    lastLogMessage = String.format("exception:%s", e);
                    BluetoothLog.d(lastLogMessage);
                    LogReporter.log(lastLogMessage);

                    JSUtil.execCallback(webview, callbackId, "exception", JSUtil.OK, false);
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Called once per notification fragment, in arrival order. A reply counts as complete when the
     * latest fragment ends with a newline, or, for stage 888, once the buffer holds at least 48
     * characters; only then does the matching stage branch act. Each branch that continues empties
     * responseBuffer and queues the next command.
     */
    private synchronized void handleNotifyResponse(String res, String mac, int what) {


        responseBuffer += res;
        // 回传的判断条件，\n 结束
        boolean hasEnd = false;
        if (res.endsWith("\n")) {
            hasEnd = true;
        }
        lastLogMessage = String.format("++++synchronized notifyRes(res:%s, MAC:%s, index:%d endWith:%s) ++++++", responseBuffer, mac, what, hasEnd);
        BluetoothLog.d(lastLogMessage);
        LogReporter.log(lastLogMessage);

        // A reply containing "~Err" halts the chain here: no stage advances and the buffer is
        // kept.
        if (responseBuffer.contains("~Err")) {
            return;
        }

        // 回传的判断条件 根据长度
        if (888 == what) {
            // Stage 888 replies may arrive without a newline, so length is also used, and the
            // newline added here keeps day replies apart in allData. A shorter reply that does end
            // in a newline still advances the day but adds nothing to allData.
            if (responseBuffer != null && responseBuffer.length() >= 48) {
                responseBuffer += "\n";
                hasEnd = true;
                allData += responseBuffer;
            }
        }
        // Any complete reply to the device-number command stops scanning and asks for the device
        // key 300 ms later.
        if (what == 0 && hasEnd) {
            boolean hasTime = false;
            if (res.indexOf(res) != -1) {
                hasTime = true;
            }
            if (hasTime) {
                lastLogMessage = String.format("mClient.stopSearch() -->发送取得锁的命令======================================= ");
                BluetoothLog.d(lastLogMessage);
                LogReporter.log(lastLogMessage);

                bleClient.stopSearch();  // 停止搜索消息
                responseBuffer = "";
                Message msg = new Message();
                commandIndex = 1;
                msg.what = 1;
                Bundle bundle = new Bundle();
                bundle.putString("mac", mac);
                msg.setData(bundle);
                commandHandler.sendMessageDelayed(msg, 300);
            }
        }
        else if (what == 1 && hasEnd) {
            lastLogMessage = String.format("notifyRes()->commandIndex:%d,res:[%s]  hasEnd:%s：", what, responseBuffer, hasEnd);
            BluetoothLog.d(lastLogMessage);
            LogReporter.log(lastLogMessage);

            lastLogMessage = String.format("------------------------------------------------------------------------");
            BluetoothLog.d(lastLogMessage);
            LogReporter.log(lastLogMessage);

            // Key replies longer than 16 characters go to the key service. A success reply carries
            // key4, whose decryption becomes decodedKey and is sent as the unlock command. Shorter
            // replies, non-success replies and request errors end the chain without a callback.
            if (responseBuffer.length() > 16) {
                String finalRes = responseBuffer.trim();
                try { // 获取密钥
                    BluetoothLog.d(finalRes + "   end\n");
                    lastLogMessage = String.format("notifyRes()->commandIndex:%d,res:[%s]  hasEnd:%s：", what, responseBuffer, hasEnd);
                    BluetoothLog.d(lastLogMessage);
                    LogReporter.log(lastLogMessage);

                    // The key reply is DES-encrypted and URL-encoded before it is posted as the
                    // form field "data".
                    String enKey = DesCipher.encrypt(finalRes);
                    enKey = URLEncoder.encode(enKey);
                    BluetoothLog.d(enKey);
                    String url = "https://app.fertility-service.example/mobile-server/mobile/device/link/key";

                    BluetoothLog.d(url);
                    OkGo.<String>post(url).tag(this).params("data", enKey).execute(new StringCallback() {
                        @Override
                        public void onSuccess(Response<String> response) {
                            if (response == null) {
                                showRetryError();
                            } else {

                                lastLogMessage = String.format("onSuccess(Response<String> response:[%s])", response.body().toString());
                                BluetoothLog.d(lastLogMessage);
                                LogReporter.log(lastLogMessage);
                                JsonObject json = JsonParser.parseString(response.body().toString()).getAsJsonObject();
                                String type = json.get("msgType").getAsString();
                                if ("success".equals(type)) { // 获取到了密钥
                                    Message msg = new Message();
                                    Bundle bundle = new Bundle();
                                    decodedKey = DesCipher.decrypt(json.get("key4").getAsString()); // 解密得到的密钥
                                    BluetoothLog.d("key received");
                                    bundle.putString("data", decodedKey);
                                    msg.setData(bundle);
                                    responseBuffer = "";
                                    commandIndex = 3;
                                    msg.what = commandIndex;
                                    bundle.putString("mac", mac);
                                    msg.setData(bundle);
                                    // 300 ms pause before the unlock write, the same gap used
                                    // after the device-number reply.
                                    commandHandler.sendMessageDelayed(msg, 300);
                                }
                            }
                        }

                        @Override
                        public void onError(Response<String> response) {

                            lastLogMessage = String.format("onError(Response<String> response):[%s])", response.getException().getMessage());
                            BluetoothLog.d(lastLogMessage);
                            LogReporter.log(lastLogMessage);
                        }

                    });
                } catch (Exception e) {
                    lastLogMessage = String.format("notifyRes()->%s", e.getMessage());
                    BluetoothLog.d(lastLogMessage);
                    LogReporter.log(lastLogMessage);
                    e.printStackTrace();
                }
            }
            lastLogMessage = String.format("------------------------------------------------------------------------");
            BluetoothLog.d(lastLogMessage);
            LogReporter.log(lastLogMessage);

        }
        else if (what == 2 && hasEnd) {
            lastLogMessage = String.format("----------------------------notifyRes-----2------------Integer.toHexString(parseInt);---------------------------");
            BluetoothLog.d(lastLogMessage);
            LogReporter.log(lastLogMessage);

            Message msg = new Message();
            msg.what = 2;
            Bundle bundle = new Bundle();
            // The device time arrives as hex after a "~", for example "~3C\n" becomes "60". A
            // reply that does not parse as hex reports the retry message.
            String finalRes = responseBuffer.replace("~", "").trim();
            try {
                String deviceTime = Integer.toString(Integer.parseInt(finalRes, 16)); // 十六进制转为十进制
                BluetoothLog.d(deviceTime + "   end\n");
                bundle.putString("data", deviceTime);
                msg.setData(bundle);
                resultHandler.sendMessage(msg);
            } catch (Exception e) {

                e.printStackTrace();
                showRetryError();
            }
        }

        else if (what == 3 && hasEnd) {
            lastLogMessage = String.format("----------------------------unlock notifyRes-----3---------------------------------------");
            BluetoothLog.d(lastLogMessage);
            LogReporter.log(lastLogMessage);

            // The trimmed unlock reply goes on to dispatchResult as unlockResult, where an empty
            // one means the unlock failed.
            Message msg = new Message();
            msg.what = 3;
            Bundle bundle = new Bundle();
            String finalRes = responseBuffer.trim();
            try {
                BluetoothLog.d(finalRes + "   end\n");
                bundle.putString("data", finalRes);
                msg.setData(bundle);
                resultHandler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (what == 8 && hasEnd) {
            lastLogMessage = String.format("----------------------------notifyRes-----8---------------------------------------");
            BluetoothLog.d(lastLogMessage);
            LogReporter.log(lastLogMessage);

            Message msg = new Message();
            commandIndex = 8;
            msg.what = 8;
            Bundle bundle = new Bundle();
            String finalRes = responseBuffer.trim();
            try {
                BluetoothLog.d(finalRes + "   end\n");
                bundle.putString("data", finalRes);
                msg.setData(bundle);
                resultHandler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (what == 9 && hasEnd) {
            lastLogMessage = String.format(":------------------");
            BluetoothLog.d(lastLogMessage);
            LogReporter.log(lastLogMessage);

            Message msg = new Message();
            Bundle bundle = new Bundle();
            // A reply of exactly "?\n" ends the flow with the retry message and clears the buffer.
            if (responseBuffer.equalsIgnoreCase("?\n")) {
                showRetryError();
                responseBuffer = "";
            } else {
                String finalRes = responseBuffer.trim();
                try {

                    // The "no data" and "dateIsError" replies, once "~R-" is removed, are passed
                    // straight to the caller, and no day loop starts.
                    if ("no data".equalsIgnoreCase(responseBuffer.replace("~R-", "").trim())) {
                        Message messageNo = new Message();
                        commandIndex = 9;
                        messageNo.what = 9;
                        Bundle bundleNo = new Bundle();
                        bundleNo.putString("data", "no data");
                        messageNo.setData(bundleNo);
                        resultHandler.sendMessage(messageNo);
                        return;
                    } else if ("dateIsError".equalsIgnoreCase(responseBuffer.replace("~R-", "").trim())) {
                        Message messageNo = new Message();
                        commandIndex = 9;
                        messageNo.what = 9;
                        Bundle bundleNo = new Bundle();
                        bundleNo.putString("data", "dateIsError");
                        messageNo.setData(bundleNo);
                        resultHandler.sendMessage(messageNo);
                        return;
                    } else if (commandNames[4].equals(currentCommand) && responseBuffer.replace("~R-", "").indexOf("-") > 5) {
                        Message messageNo = new Message();
                        commandIndex = 9;
                        messageNo.what = 9;
                        Bundle bundleNo = new Bundle();
                        bundleNo.putString("data", "haveData");
                        messageNo.setData(bundleNo);
                        resultHandler.sendMessage(messageNo);
                        return;
                    } else {
                        // Otherwise the reply is read as two dd.MM.yy dates joined by '-', the
                        // first and last stored day; a reply without a second part throws and is
                        // only logged.
                        finalRes = finalRes.replace("~R-", "").trim();
                        String[] allDateStr = finalRes.split("-");
                        // Selection and check modes are the only ones that compare against
                        // checkDate, and they need checkDate to hold a parseable date.
                        if (!isBindFlow && (currentCommand.equals(commandNames[3]) || currentCommand.equals(commandNames[1]))) {
                            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy");

                            Date date = sdf.parse(checkDate);
                            Date today = sdf.parse(allDateStr[0]);
                            int compareResult = date.compareTo(today);
                            // Date.compareTo gives 1 when checkDate is later than the device's
                            // first day, and the read then starts at checkDate instead.
                            if (compareResult == 1) {
                                allDateStr[0] = checkDate;
                            }
                            checkDate = "";
                        }

                        finalRes = String.format(finalRes + "   end\n");
                        lastLogMessage = finalRes;
                        BluetoothLog.d(lastLogMessage);
                        LogReporter.log(lastLogMessage);

                        // Sets up the day loop: customCommand asks for the start day, endDate is
                        // set, and the first 888 read goes out after 200 ms.
                        commandIndex = 888;
                        msg.what = 888;
                        SimpleDateFormat sdf1 = new SimpleDateFormat("dd.MM.yy");
                        Date startDate = sdf1.parse(allDateStr[0]);
                        calendar = Calendar.getInstance();
                        calendar.setTime(startDate);// 设置当前日期
                        currentDate = sdf1.format(calendar.getTime());
                        customCommand = "~R?" + currentDate + "\n";

                        Date endDateT = sdf1.parse(allDateStr[1]);
                        Calendar calendar2 = Calendar.getInstance();
                        calendar2.setTime(endDateT);
                        // One day past the last stored date, so the end test in the 888 stage
                        // fires right after the last day has been read.
                        calendar2.add(Calendar.DAY_OF_MONTH, 1);
                        endDate = sdf1.format(calendar2.getTime()).trim();
                    }
                    bundle.putString("mac", mac);
                    msg.setData(bundle);
                    responseBuffer = "";
                    commandHandler.sendMessageDelayed(msg, 200);
                } catch (Exception e) {
                    lastLogMessage = String.format("notifyRes:%s", e.getMessage());
                    BluetoothLog.d(lastLogMessage);
                    LogReporter.log(lastLogMessage);
                    e.printStackTrace();
                }
            }
        } else if (888 == what && hasEnd) {
            // Advances one day before the end test. Example with a range from D to D+1: after D's
            // reply the calendar is at D+1, which is not endDate, so another read goes out. After
            // D+1's reply it is at D+2, which equals endDate, and the loop ends.
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            SimpleDateFormat sdf1 = new SimpleDateFormat("dd.MM.yy");
            currentDate = sdf1.format(calendar.getTime());
            // currentDate uses the same dd.MM.yy pattern as endDate, so equal days give equal
            // strings.
            boolean endSearch = endDate.equals(currentDate.trim());
            // In check mode, a reply containing "M" ends the loop early and is kept; otherwise
            // only the first day's reply is kept.
            if (currentCommand.equals(commandNames[3]) && responseBuffer.indexOf("M") != -1) {
                mDayInfo = responseBuffer;
                endSearch = true;
            } else if ((currentCommand.equals(commandNames[3])) && responseBuffer.indexOf("M") == -1 && dateIterations == 0) {
                mDayInfo = responseBuffer;
            }
            dateIterations += 1;
            if (!endSearch) {
                customCommand = "~R?" + currentDate + "\n";
                BluetoothLog.d(String.format("读取数据时间%s", customCommand));
                Message msg = new Message();
                Bundle bundle = new Bundle();
                commandIndex = 888;
                msg.what = 888;
                responseBuffer = "";
                bundle.putString("mac", mac);
                msg.setData(bundle);
                // The next day is queued with no delay, unlike the 200 ms used for the other
                // commands.
                commandHandler.sendMessage(msg);
            } else if (endSearch) {
                endTime = new Date(System.currentTimeMillis());
                BluetoothLog.d(String.format("-----------------------------------"));
                BluetoothLog.d(allData);
                BluetoothLog.d(String.format("-----------------------------------"));
                BluetoothLog.d(String.format(new SimpleDateFormat("HH:mm:ss:sss").format(startTime)));
                BluetoothLog.d(String.format("\n"));
                BluetoothLog.d(String.format(new SimpleDateFormat("HH:mm:ss:sss").format(endTime)));
                BluetoothLog.d(String.format("-----------------------------------"));
                BluetoothLog.d(String.format("\n"));
                BluetoothLog.d("" + startTime.getTime());
                BluetoothLog.d(String.format("\n"));
                BluetoothLog.d("" + endTime.getTime());
                LogReporter.finishLog();
                // Sends allData to dispatchResult stage 888, which builds the caller's result;
                // resultHandler reads only "data" from the bundle, not "usedDate".
                Message msg = new Message();
                commandIndex = 888;
                msg.what = 888;

                Bundle bundle = new Bundle();
                try {
                    bundle.putString("data", allData);
                    bundle.putLong("usedDate", endTime.getTime() - startTime.getTime());
                    msg.setData(bundle);
                    resultHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Set from BleClientManager by the entry points that store a webview and by startSearch; time
     * sync, single-day and range requests use whatever an earlier flow left here.
     */
    private BluetoothClient bleClient;
    /**
     * Webview of the latest entry call that stores one; results and retry messages go to it.
     */
    private IWebview webview;

    /**
     * On connection it stops scanning and enables indications, and every notification is posted to
     * responseHandler with the current commandIndex. Once indication is set up, the address is
     * stored in deviceMac and the device-number command 0 goes out after 5 seconds. On
     * disconnection, the pending report log is considered for upload.
     */
    private final BleConnectStatusListener connectStatusListener = new BleConnectStatusListener() {

        @Override
        public void onConnectStatusChanged(String mac, int status) {
            lastLogMessage = String.format("STATUS_CONNECTED: %s", status);
            BluetoothLog.d(lastLogMessage);
            LogReporter.log(lastLogMessage);

            if (status == Constants.STATUS_CONNECTED) {
                lastLogMessage = String.format("__________STATUS_CONNECTED: %s", status);
                BluetoothLog.d(lastLogMessage);
                LogReporter.log(lastLogMessage);

                bleClient.stopSearch();
                bleClient.indicate(mac, serviceUuid, characteristicUuid, new BleNotifyResponse() {
                    @Override
                    public void onNotify(UUID service, UUID character, byte[] value) {
                        // Decoded with the platform default charset; fragments are passed on as
                        // they come, and joining them is left to handleNotifyResponse.
                        String res = new String(value);
                        lastLogMessage = String.format("indicate onNotify:[%s] ", res);
                        BluetoothLog.d(lastLogMessage);
                        LogReporter.log(lastLogMessage);
                        if (res != null || commandIndex == 888) {
                            Message msg = new Message();
                            msg.what = commandIndex;
                            Bundle bundle = new Bundle();
                            bundle.putString("res", res);
                            bundle.putString("mac", mac);
                            msg.setData(bundle);
                            responseHandler.sendMessage(msg);
                        }
                    }

                    @Override
                    public void onResponse(int code) {
                        if (code == Constants.REQUEST_SUCCESS) {
                            lastLogMessage = String.format("通知监听成功后发送取得设备编号的命令 indicate onResponse  --> " + code);
                            BluetoothLog.d(lastLogMessage);
                            LogReporter.log(lastLogMessage);

                            Message msg = new Message();

                            msg.what = 0;
                            Bundle bundle = new Bundle();
                            bundle.putString("mac", mac);
                            // deviceMac is set only here, so entry points that skip scanning talk
                            // to the last device whose indication succeeded.
                            deviceMac = mac;
                            msg.setData(bundle);
                            // Emptied so that the device-number reply is collected from a clean
                            // start.
                            responseBuffer = "";
                            // 发送取得设备编号的命令
                            commandHandler.sendMessageDelayed(msg, 5000);


                        }
                    }
                });

            } else if (status == Constants.STATUS_DISCONNECTED) {
                lastLogMessage = String.format("STATUS_DISCONNECTED");
                BluetoothLog.d(lastLogMessage);
                sendPendingLogs();
            }
        }
    };

    /**
     * Fetches the client for the webview context and keeps the joined argument string in
     * responseBuffer, without making a callback; the next flow's reset of responseBuffer discards
     * that string.
     */
    public void OpenBlueTooth(IWebview pWebview, JSONArray array) {
        responseBuffer = null;
        callbackId = array.optString(0);
        try {
            JSONArray cSubArray = new JSONArray(array.optString(1));
            responseBuffer = cSubArray.getString(0) + "-" + cSubArray.getString(1) + "-" + cSubArray.getString(2) + "sss-ss"
                    + cSubArray.getString(3);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        bleClient = BleClientManager.getClient(pWebview.getContext());
    }

    /**
     * Clears the log when upload is not wanted. Otherwise, when the buffer is non-empty, does not
     * contain LogReporter.lastEntry and needSend is set, it uploads the pieces returned by
     * LogReporter.split.
     */
    private synchronized void sendPendingLogs() {
        if (!checkNeedSendLog()) {
            LogReporter.clearLog();
        } else if (LogReporter.logBuffer().indexOf(LogReporter.lastEntry()) == -1 && LogReporter.logBuffer().length() >= 1) {
            if (LogReporter.needSend) {
                sendLogEntry(LogReporter.split(LogReporter.logBuffer(), 3000), 0);
            }
        }
    }

    /**
     * Starts an asynchronous request and returns LogReporter.needSend at once, so the answer used
     * now comes from an earlier request; this reply only updates the flag, which becomes true when
     * the field "abc" is "Y".
     */
    private boolean checkNeedSendLog() {
        String url = LogReporter.checkUrl();
        OkGo.<String>post(url).tag(this).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                if (response == null) {
                    BluetoothLog.d(String.format("isNeedSendLog onSuccess(Response<String> response):[%s])", response.toString()));
                } else {
                    BluetoothLog.d(String.format("isNeedSendLog onSuccess(Response<String> response:[%s])", response.body().toString()));

                    JsonObject json = JsonParser.parseString(response.body().toString()).getAsJsonObject();
                    String type = json.get("abc").getAsString();
                    LogReporter.needSend = "Y".equals(type);
                }
            }

            @Override
            public void onError(Response<String> response) {
                BluetoothLog.d(String.format("sendLog onError(Response<String> response):[%s])", response.getException().getMessage()));
            }

        });
        return LogReporter.needSend;
    }

    /**
     * Sends the pieces one at a time, each prefixed with the user id and DES-encrypted. The next
     * piece goes only after a "success" reply, so an error or any other reply stops the chain. The
     * log is cleared after each accepted piece, while the list still holds the remaining text.
     */
    private void sendLogEntry(final List<String> logList, int index) {
        final int nextIndex = index + 1;
        if (logList.size() != index) {
            String entry = null;
            try {
                entry = String.format("userId:%s&&logInfo:%s", userId, logList.get(index));
                entry = DesCipher.encrypt(entry);
                index = nextIndex;
            } catch (Exception e) {
                e.printStackTrace();
            }

            OkGo.<String>post(LogReporter.logUrl()).tag(this)
                    .params("data", entry)
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(Response<String> response) {
                            if (response == null) {
                                BluetoothLog.d(String.format("sendLog onSuccess(Response<String> response):[%s])", response.toString()));
                            } else {
                                BluetoothLog.d(String.format("sendLog onSuccess(Response<String> response:[%s])", response.body().toString()));

                                JsonObject json = JsonParser.parseString(response.body().toString()).getAsJsonObject();
                                String type = json.get("msgType").getAsString();
                                if ("success".equals(type)) {
                                    LogReporter.clearLog();
                                    sendLogEntry(logList, nextIndex);
                                }
                            }
                        }

                        @Override
                        public void onError(Response<String> response) {
                            BluetoothLog.d(String.format("sendLog onError(Response<String> response):[%s])", response.getException().getMessage()));
                        }
                    });
        }
    }

}
