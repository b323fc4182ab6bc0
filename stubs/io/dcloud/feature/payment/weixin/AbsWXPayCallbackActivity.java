// Stand-in for the app runtime's WeChat pay result page (io.dcloud SDK, a billing service): with no
// payment service here it answers unpaid whatever WeChat's result says.
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class AbsWXPayCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("WXPay", "result: " + getIntent().getExtras());
        setResult(RESULT_CANCELED);
        finish();
    }
}
