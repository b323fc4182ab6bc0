/*
 * WeChat Pay callback activity that inherits its parent's behaviour unchanged, adding nothing.
 */
package cn.selmetro.platform.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {
    
}
