/*
 * Builds HTTP header maps for three kinds of request. initHeader gathers device identifiers from
 * DeviceUtil, app details from AppUtil, a cached user agent and an ocs build string. When OcsTool
 * allows, it also adds an app key plus sign and sg values computed from the request URL by
 * addSign. initHeaderForRelayServer sends a device claim, a fresh request ID and optional IMEI and
 * OAID taken from a sharing dialog. signHeaders hashes appId, timestamp, nonce and the bean's
 * content and key into a sign header.
 */
package com.jalrovik.utils;

import android.os.Build;
import android.text.TextUtils;

import com.privinor.utils.EncryptRequestBean;
import com.heytap.cdo.OcsTool;
import com.oplus.cardigitalkey.account.AccountManager;
import com.oplus.cardigitalkey.dkf.storage.CarKeySharingDialog;
import com.oplus.cardigitalkey.utils.ByteUtils;
import com.oplus.cardigitalkey.utils.ConfigUtil;
import com.oplus.cardigitalkey.utils.HashUtil;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Random;
import java.util.UUID;

import kotlin.text.Charsets;

import okhttp3.Request;

public class HeaderUtils {


    public static final String TAG = "Wallet_HeaderUtil";
    public static final String KEY_PROTOCOL_VERSION = "X-Protocol-Version";
    public static final String UA = "User-Agent";
    public static final String TIMESTAMP = "t";
    public static final String IMEI_ID = "id";
    public static final String CHANNEL = "ch";
    public static final String KEY_APP_VERSION = "apv";  // 应用版本
    public static final String KEY_PACKAGE_NAME = "pkg";    // 包名
    public static final String KEY_OTAV = "otav";//OS 版本
    public static final String KEY_LOCALE = "locale"; // 语言环境
    public static final String PARAM = "ocs";//構造參數
    public static final String SIGN = "sign";
    public static final String LIGHT_MODE = "lightMode";
    public static final String KEY = "oak";
    public static final String SG = "sg";
    public static final String NET_STATUS = "nw";
    public static final String HID = "hid";
    public static final String PRODUCT_ID = "000";
    public static final String OAID = "oaid";
    public static final String IMEI = "imei";
    public static final String SN = "sn";
    public static final String KEY_PRODUCT_ID = "pid";
    public static final String KEY_HTML_VERSION = "hv";
    public static final String HTML_VERSION = "2";
    public static final String DEVICE_OEM_ID = "Device-OEM-ID";
    public static final String MAILBOX_REQUEST_ID = "Mailbox-Request-ID";
    public static final String CPLC = "X-Cplc";
    public static final String X_TOKEN = "X-Token";
    public static final String DEVICE_CLAIM = "Device-Claim";
    /**
     * Read into the cached build string on first use, so it must be set before the first header or
     * user agent is built; later changes are not picked up.
     */
    public static int mStatAppCode;
    public static final String CURRENT_CHANNEL = "8";  // ch
    private final static String OFFICIAL_CHANNEL_ID = "8";
    private final static String CAR_APP_ID = "cardigitalkey";
    private static final String ENCODE_ENC = "utf-8";
    private static final String KEY_X_NFC_SUPPORT = "X-NfcSupport";
    /**
     * v_buildStr and v_userAgent are built once and reused; an empty value means not built yet.
     */
    private static String v_buildStr = "";
    private static String v_userAgent = "";

    /**
     * 增加验签参数
     */
    private static HashMap<String, String> addSign(Request request,
                                                   String encodeUrl,
                                                   String time,
                                                   String imei_oaid) {
        HashMap<String, String> resultMap = new HashMap<>();
        URI uri = request.url().uri();
        String param = uri.getQuery();
        // A URI without a query or path contributes nothing rather than the text "null".
        if (TextUtils.isEmpty(param)) {
            param = "";
        }
        String url = uri.getPath();
        if (TextUtils.isEmpty(url)) {
            url = "";
        }

        try {
            StringBuilder signBuilder = new StringBuilder(encodeUrl);
            // The sign input is ocs, timestamp, id, path and raw query in that order; for example,
            // "X", "T", "I", "/a" and "b=1" give "XTI/ab=1".
            signBuilder.append(time).append(imei_oaid).append(url).append(param);
            String sign;
            //计算sign
            sign = OcsTool.c(signBuilder.toString(), signBuilder.length());
            resultMap.put(SIGN, sign);

            // 计算sg
            String context = url + param;
            String contextVUtf8;
            try {
                contextVUtf8 = URLEncoder.encode(context, ENCODE_ENC);
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
                contextVUtf8 = context;
            }
            // sg takes the sign computed above, so these steps cannot be reordered.
            String sg = OcsTool.d(request, contextVUtf8, time + imei_oaid, sign);
            resultMap.put(SG, sg);
        } catch (Throwable e) {
            // 签名失败时返回已计算的部分
        }
        // Any Throwable is swallowed, so the caller gets whatever entries were added before a
        // failure: both, only sign, or none.
        return resultMap;
    }

    /**
     * 获取默认的user-agent
     */
    private static String getParamsBuild() {
        // The result has the form brand/model/SDK int/release/ROM version/app code; ROM version
        // and app code come from static state and may be empty or 0.
        if (!TextUtils.isEmpty(v_buildStr)) {
            return v_buildStr;
        }
        int intVersion = DeviceUtil.getOSIntVersion();
        String osVersion = DeviceUtil.getOSName();
        StringBuilder builder = (new StringBuilder(AppUtil.getPhoneBrand(AppUtil.getAppContext())))
                .append("/")
                .append(Build.MODEL)
                .append("/")
                .append(intVersion)
                .append("/")
                .append(osVersion)
                .append("/")
                .append(DeviceUtil.getMobileRomVersion())
                .append("/")
                .append(mStatAppCode);

        v_buildStr = builder.toString();
        return v_buildStr;
    }

    public static String getUserAgent() {
        if (!TextUtils.isEmpty(v_userAgent)) {
            return v_userAgent;
        }
        StringBuilder builder = (new StringBuilder()).append(getParamsBuild()).append("/").append(CURRENT_CHANNEL).append("/").append(AppUtil.getAppVersionCode(AppUtil.getAppContext()));
        String userAgent;
        try {
            // Encoding turns each "/" separator into %2F, and the encoded form is what gets
            // cached.
            userAgent = URLEncoder.encode(builder.toString(), ENCODE_ENC);
        } catch (UnsupportedEncodingException e) {
            userAgent = builder.toString();
        }
        v_userAgent = userAgent;
        return v_userAgent;
    }

    public static HashMap<String, String> initHeader(Request request) {
        HashMap<String, String> headerMap = new HashMap<>();
        // 时间戳
        String timestamp = "" + System.currentTimeMillis();
        // Unlike the user agent, ocs carries the ROM display name where the UA has the channel,
        // and it is rebuilt on every call.
        StringBuilder builder = (new StringBuilder()).append(getParamsBuild()).append("/").append(DeviceUtil.getRomName()).append("/").append(AppUtil.getAppVersionCode(AppUtil.getAppContext()));
        String ocs;
        try {
            ocs = URLEncoder.encode(builder.toString(), ENCODE_ENC);
        } catch (UnsupportedEncodingException e) {
            ocs = builder.toString();
        }
        //校验因子
        StringBuilder timeKey = new StringBuilder(16);
        timeKey.append(timestamp);
        // A 13-digit millisecond timestamp gets three '0' characters appended to reach the 16
        // characters getAESImei requires; a longer value would make hid empty.
        while (timeKey.length() < 16) {
            timeKey.append("0");
        }
        //加密的IMEI
        String hid = DeviceUtil.getAESImei(AppUtil.getAppContext(), timeKey.toString());
        String imei = DeviceUtil.getIMEI(AppUtil.getAppContext());
        String oaid = DeviceUtil.getOaid(AppUtil.getAppContext());
        String sn = DeviceUtil.getSN();
        //产品ID
        headerMap.put(KEY_PRODUCT_ID, PRODUCT_ID);
        headerMap.put(UA, HeaderUtils.getUserAgent());
        //时间戳
        headerMap.put(TIMESTAMP, timestamp);
        //加密的IMEI
        headerMap.put(HID, hid);
        //构造参数
        headerMap.put(PARAM, ocs);
        // 渠道
        headerMap.put(CHANNEL, CURRENT_CHANNEL);
        headerMap.put(OAID, oaid);
        headerMap.put(KEY_HTML_VERSION, HTML_VERSION);
        //支持NFC
        headerMap.put(KEY_X_NFC_SUPPORT, "true");
        headerMap.put(KEY_PACKAGE_NAME, AppUtil.getPackageName(AppUtil.getAppContext()));
        headerMap.put(KEY_APP_VERSION, AppUtil.getAppVersionName(AppUtil.getAppContext()));

        boolean isDarkMode = DeviceUtil.isNightMode(AppUtil.getAppContext());

        headerMap.put(LIGHT_MODE, !isDarkMode ? "1" : "2");
        headerMap.put(IMEI, imei);
        headerMap.put(SN, sn);
        headerMap.put(CPLC, ByteUtils.Companion.toHex(ConfigUtil.ConfigHelper.getCplc()));
        headerMap.put(X_TOKEN, AccountManager.Companion.getInstance().getToken());
        // oak, sign and sg are added only when ls() is true; signing also needs a non-null
        // request, and a failure leaves the map without them.
        if (OcsTool.get().ls()) {
            try {
                String appid = "103";
                String ok = OcsTool.b(appid);
                headerMap.put(KEY, ok);
                if (null != request) {
                    // The signature binds the encrypted IMEI joined to the OAID, not the plain
                    // IMEI.
                    String sftm_oaid = hid + oaid;
                    HashMap<String, String> sgMap = addSign(request, ocs, timestamp, sftm_oaid);
                    headerMap.putAll(sgMap);
                }
            } catch (Throwable e) {
                //no need handle
            }
        }
        return headerMap;
    }

    public static HashMap<String, String> initHeaderForRelayServer(Request request, CarKeySharingDialog carKeySharingDialog) {
        HashMap<String, String> headerMap = new HashMap<>();
        String imei = DeviceUtil.getIMEI(AppUtil.getAppContext());
        String oaid = DeviceUtil.getOaid(AppUtil.getAppContext());
        headerMap.put(DEVICE_CLAIM, carKeySharingDialog.getDeviceClaim().toString());  // UUID
        // A new random UUID on every call, so no two relay requests share an ID.
        headerMap.put(MAILBOX_REQUEST_ID, UUID.randomUUID().toString());
        // IMEI and OAID are looked up before this check but sent only when the dialog asks for
        // them.
        if (carKeySharingDialog.getIncludeImei()) {
            headerMap.put(IMEI, imei);
            headerMap.put(OAID, oaid);
        }
        return headerMap;
    }


    public static HashMap<String, String> signHeaders(EncryptRequestBean encryptRequestBean) {
        HashMap<String, String> headerMap = new HashMap<>();
        String appId = CAR_APP_ID;
        Random random = new SecureRandom();
        // 6位随机数
        int randomNum = random.nextInt(900000) + 100000;
        long ts = System.currentTimeMillis() / 1000L;
        String content = "content=" + encryptRequestBean.getContent() + "&key=" + encryptRequestBean.getKey();
        // For example, "cardigitalkey&<ts>&123456&content=abc&key=k"; the appId, ts and nonce
        // headers repeat the exact values hashed.
        String signDataStr = appId + "&" + ts + "&" + randomNum + "&" + content;
        headerMap.put("appId", appId);
        headerMap.put("ts", String.valueOf(ts));
        headerMap.put("nonce", String.valueOf(randomNum));
        byte[] bytes = signDataStr.getBytes(Charsets.UTF_8);
        // ts here is in seconds, unlike the millisecond t header of initHeader.
        byte[] sign = HashUtil.Companion.digest(bytes);
        headerMap.put("sign", ByteUtils.Companion.toHex(sign));
        return headerMap;
    }
}
