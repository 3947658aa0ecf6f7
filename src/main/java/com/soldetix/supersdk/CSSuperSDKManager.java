/*
 * Connects the LYSDK layer to the UC game SDK (UCGameSdk) through a lazily created singleton. init
 * must run first. It registers an event receiver, reads the game id from
 * ly_developer_config.properties and starts UC in the current screen orientation. It also installs
 * activity callbacks and an LYSDK listener. The receiver's @Subscribe handlers turn UC events into
 * LYSDK result codes, login JSON, logout and exit notifications. The isSwitchAccount pair carries
 * a pending account switch from the receiver's switch handler to the listener's onAuthResult.
 * login, submitExtraData, pay, exit and logout forward to UC using LYSDK's context.
 */
package com.soldetix.supersdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.OrderInfo;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.open.UCOrientation;
import cn.gundam.sdk.shell.param.SDKParams;
import cn.uc.gamesdk.UCGameSdk;

import com.ly.sdk.ActivityCallbackAdapter;
import com.ly.sdk.LYSDK;
import com.ly.sdk.PayParams;
import com.ly.sdk.SDKTools;
import com.ly.sdk.UserExtraData;
import com.ly.sdk.base.ILYSDKListener;
import com.ly.sdk.verify.LRealNameInfo;
import com.ly.sdk.verify.UToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CSSuperSDKManager {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static CSSuperSDKManager instance = null;
    private ActivityCallbackAdapter activityAdapter = null;
    /**
     * first is true from a UC account-switch event until the next onAuthResult, and second holds
     * the new sid; onAuthResult resets it to (false, "").
     */
    private Pair<Boolean,String> isSwitchAccount = new Pair<Boolean,String>(false,"");

    /**
     * UC SDK 事件监听
     */
    SDKEventReceiver receiver = new SDKEventReceiver() {


        /**
         * 初始化成功回调
         */
        @Subscribe(event = 1)
        private void onInitSucc() {
            Log.i("LYSDK_ALIGAME", "onInitSucc >> ");
            LYSDK.getInstance().onResult(1,"init success");
        }

        /**
         * 初始化失败回调
         */
        @Subscribe(event = 2)
        private void onInitFailed(String msg) {
            Log.i("LYSDK_ALIGAME", "onInitFailed >> ");
            LYSDK.getInstance().onResult(2, "init failed.");
        }

        /**
         * 登录成功回调
         *
         * @param sid 用户的登录SID
         */
        @Subscribe(event = 4)
        private void onLoginSucc(String sid) {
            Log.i("LYSDK_ALIGAME", "onLoginSucc = " + sid);
            // The sid is wrapped as a JSON object with a single "sid" key, and its string form is
            // the login result LYSDK receives.
            Map<String,Object> data = new HashMap<>();
            data.put("sid",sid);
            JSONObject json = new JSONObject(data);
            LYSDK.getInstance().onLoginResult(json.toString());


        }

        /**
         * 登录失败回调
         */
        @Subscribe(event = 5)
        private void onLoginFailed(String msg) {
            Log.i("LYSDK_ALIGAME", "onLoginFailed = " + msg);
            LYSDK.getInstance().onResult(5, "login failed."+msg);
        }

        /**
         * 创建订单成功回调
         *
         * @param orderInfo 订单信息
         */
        @Subscribe(event = 7)
        private void onCreateOrderSucc(OrderInfo orderInfo) {
            Log.i("LYSDK_ALIGAME", "onCreateOrderSucc = " + orderInfo);

            // Code 10 is reported as soon as UC signals that the order was created; nothing else
            // in this class sends a pay-success result.
            LYSDK.getInstance().onResult(10, "pay success");

        }

        /**
         * 用户取消支付回调
         *
         * @param orderInfo 订单信息
         */
        @Subscribe(event = 8)
        private void onPayUserExit(OrderInfo orderInfo) {
            Log.i("LYSDK_ALIGAME", "onPayUserExit = " + orderInfo);
            // A user cancel reports 11, the same code pay() uses for its own failures, so LYSDK
            // cannot tell them apart by code.
            LYSDK.getInstance().onResult(11, "pay failed");


        }

        /**
         * 登出成功回调
         */
        @Subscribe(event = 13)
        private void onLogoutSucc() {
            Log.i("LYSDK_ALIGAME", "onLogoutSucc = ");

            LYSDK.getInstance().onLogout();
        }

        /**
         * 登出失败回调
         */
        @Subscribe(event = 14)
        private void onLogoutFailed() {
            Log.i("LYSDK_ALIGAME", "onLogoutFailed = ");

        }

        /**
         * 退出游戏
         */
        @Subscribe(event = 15)
        private void onExit(String msg) {
            Log.i("LYSDK_ALIGAME", "onExit = " + msg);
            // Confirmed exit reports 36; the cancel handler below reports 37 for the same exit
            // call.
            LYSDK.getInstance().onExit(36);
        }

        @Subscribe(event = 16)
        private void onExitCanceled(String msg) {
            Log.i("LYSDK_ALIGAME", "onExitCanceled = " + msg);
            LYSDK.getInstance().onExit(37);
        }

        /**
         *
         * 切换账号通知
         *
         * @param sid 切换后的sid
         */
        @Subscribe(event = 23)
        private void onAccountSwitchRequest(String sid) {
            Log.d("LYSDK", "onAccountSwitchRequest = " + sid);

            //执行登出
            LYSDK.getInstance().onLogout();
            //执行登录流程
            Map<String,Object> data = new HashMap<>();
            // LYSDK is first told of a logout and then given the new sid in the same JSON form as
            // a normal login.
            data.put("sid",sid);
            JSONObject json = new JSONObject(data);
            LYSDK.getInstance().onLoginResult(json.toString());
            // Set after the login result is forwarded; onAuthResult reads this sid later to
            // confirm the switch back to UC.
            isSwitchAccount = new Pair<Boolean,String>(true,sid);
        }
    };

    /**
     * Synchronized so concurrent first calls still build one instance; every call also logs the
     * instance.
     */
    public static synchronized CSSuperSDKManager getInstance() {
        if (instance == null) {
            instance = new CSSuperSDKManager();
        }
        Log.i("LYSDK_ALIGAME","instance = "+ instance.toString());
        return instance;

    }


    /**
     * @param activity Activity 不能为null.
     *
     */
    public void init(final Activity activity) {
        // The receiver is registered before initSdk so that UC's init success or failure event has
        // a handler.
        UCGameSdk.defaultSdk().registerSDKEventReceiver(receiver);
        // This read sits outside the try block, so anything it throws is not caught by the handler
        // below.
        int gameId = getSDKParams(activity).getInt("CHANNEL_GAMEID");

        try {
            final ParamInfo paramInfo = new ParamInfo();
            paramInfo.setGameId(gameId);
            // The orientation is fixed at init time from the current configuration; any value
            // other than portrait, including undefined, selects LANDSCAPE.
            final boolean isPortrait = isScreenOriatationPortrait(activity);
            if (isPortrait) {
                paramInfo.setOrientation(UCOrientation.PORTRAIT);
            } else {
                paramInfo.setOrientation(UCOrientation.LANDSCAPE);
            }
            SDKParams gameParam = new SDKParams();
            gameParam.put("gameParams", paramInfo);
            gameParam.put("game_had_request_permission", true);
            UCGameSdk.defaultSdk().initSdk(activity, gameParam);
        } catch (Exception e) {
            // A failure here is only printed and logged; no LYSDK result is sent from this catch.
            e.printStackTrace();
            Log.e("LYSDK", "splashActivityInit err!!!");
        }

        // Most lifecycle hooks only log. onDestroy unregisters the receiver, so events stop until
        // init runs again. onBackPressed starts the UC exit flow.
        activityAdapter = new ActivityCallbackAdapter() {
            // Activity的onCreate,
            @Override
            public void onCreate() {
                Log.i("LYSDK_ALIGAME", "onCreate");
            }

            // Activity的onDestroy;
            @Override
            public void onDestroy() {
                Log.i("LYSDK_ALIGAME", "onDestroy");
                UCGameSdk.defaultSdk().unregisterSDKEventReceiver(receiver);

            }

            // Activity的onActivityResult.
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                Log.i("LYSDK_ALIGAME", "onActivityResult");
            }

            // Activity的onPause.
            @Override
            public void onPause() {
                Log.i("LYSDK_ALIGAME", "onPause");
            }

            // Activity的onResume.
            @Override
            public void onResume() {
                Log.i("LYSDK_ALIGAME", "onResume");
            }

            // Activity的onNewIntent.
            @Override
            public void onNewIntent(Intent newIntent) {
                Log.i("LYSDK_ALIGAME", "onNewIntent");
            }

            // Activity的onStop;
            @Override
            public void onStop() {
                Log.i("LYSDK_ALIGAME", "onStop");
            }

            // Activity的onRestart
            @Override
            public void onRestart() {
                Log.i("LYSDK_ALIGAME", "onRestart");
            }

            // Activity的onBackPressed, 退出游戏按钮
            @Override
            public void onBackPressed() {
                Log.i("LYSDK_ALIGAME", "onBackPressed");
                try {
                    // Same call as exit(); exceptions are printed and otherwise ignored.
                    UCGameSdk.defaultSdk().exit(LYSDK.getInstance().getContext(), null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Activity的onStart
            @Override
            public void onStart() {
                Log.i("LYSDK_ALIGAME", "onStart");
            }

            // Activity的onConfigurationChanged
            @Override
            public void onConfigurationChanged(Configuration config) {
                Log.i("LYSDK_ALIGAME", "onConfigurationChanged");
            }

            @Override
            public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
                Log.i("LYSDK_ALIGAME", "onRequestPermissionResult");
            }
        };

        LYSDK.getInstance().setActivityCallback(activityAdapter);

        // The onAuthResult method below finishes a pending account switch; every other method in
        // this listener is empty.
        LYSDK.getInstance().setSDKListener(new ILYSDKListener() {
            @Override
            public void onResult(int code, String msg) {

            }

            @Override
            public void onLoginResult(String data) {

            }

            @Override
            public void onSwitchAccount() {

            }

            @Override
            public void onSwitchAccount(String data) {

            }

            @Override
            public void onLogout() {

            }

            @Override
            public void onAuthResult(UToken uToken) {
                // Plain logins leave the flag false and skip this block. Only a login that came
                // from a UC switch event reports back to UC.
                if (isSwitchAccount.first){
                    com.ly.sdk.log.Log.d("LYSDK", "onAuthResult: isSwitchAccount");
                    try {
                        SDKParams sdkParams = new SDKParams();
                        sdkParams.put("success", true);
                        sdkParams.put("sid", isSwitchAccount.second);
                        // account_id comes from the LYSDK token's user id, while sid is the one
                        // saved by the switch handler.
                        sdkParams.put("account_id",uToken.getSdkUserID());
                        UCGameSdk.defaultSdk().switchAccountCallback(activity, sdkParams);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Reset even when switchAccountCallback threw, so the next authentication is
                    // not mistaken for a switch.
                    isSwitchAccount = new Pair<Boolean,String>(false,"");
                }
            }

            @Override
            public void onLoginSuccess() {

            }

            @Override
            public void onExit(int code) {

            }

            @Override
            public void onRealNameResult(LRealNameInfo realNameInfo) {

            }
        });
    }

    public void login() {
        try {
            // Any exception reports code 5, the same code as UC's login-failed event.
            UCGameSdk.defaultSdk().login(LYSDK.getInstance().getContext(), null);
        } catch (Exception e) {
            LYSDK.getInstance().onResult(5, "login failed");
        }

    }

    /**
     * 用户数据入库
     *
     * @param data UserExtraData
     */
    public void submitExtraData(UserExtraData data) {

        SDKParams params = new SDKParams();
        params.put("roleId", data.getRoleID());// 角色id
        params.put("roleName", data.getRoleName());// 角色名称
        // A null or empty level becomes 0. Otherwise the text is parsed as a long, and a
        // non-numeric level throws a NumberFormatException that is not caught here.
        if (data.getRoleLevel() != null && !data.getRoleLevel().equals("")) {
            params.put("roleLevel", Long.parseLong(data.getRoleLevel()));// 角色等级
        } else {
            params.put("roleLevel", 0);// 角色等级
        }
        // The server id is turned into a string by concatenating it with an empty string.
        params.put("zoneId", data.getServerID() + "");// 区服id
        params.put("zoneName", data.getServerName());// 区服名称
        params.put("roleCTime", data.getRoleCreateTime());
        // Only these two exception types are caught and printed; no result is reported to LYSDK
        // either way.
        try {
            UCGameSdk.defaultSdk().submitRoleData(LYSDK.getInstance().getContext(), params);
        } catch (AliNotInitException e) {
            e.printStackTrace();
        } catch (AliLackActivityException e) {
            e.printStackTrace();
        }
    }


    public void pay(PayParams data) {

        UToken token = LYSDK.getInstance().getUToken();
        // With no token the user is treated as logged out. A short toast is shown, code 11 is
        // reported, and nothing is sent to UC.
        if (token == null) {
            Toast.makeText(LYSDK.getInstance().getContext(), "登录失效，请重新登录", Toast.LENGTH_SHORT).show();
            LYSDK.getInstance().onResult(11, "pay fail");
            return;
        }

        String extAppData = data.getExtAppData();
        String callbackInfo = null, amount = null, sign = null,
                cpOrderId = null, signType = null,notifyUrl="",accountId="";

        // With a null or blank extAppData, callbackInfo, amount, sign, cpOrderId and signType stay
        // null, while notifyUrl and accountId stay "". These values go into the request as they
        // are.
        if (extAppData == null || "".equals(extAppData.trim())) {

        } else {
            try {
                // Missing keys default to "". Text that is not valid JSON reports 11 and returns
                // before UC is called.
                JSONObject jo = new JSONObject(extAppData);
                callbackInfo = jo.optString("callbackInfo", "");
                notifyUrl = jo.optString("notifyUrl", "");
                amount = jo.optString("amount", "");
                sign = jo.optString("sign", "");
                signType = jo.optString("signType", "");
                cpOrderId = jo.optString("cpOrderId", "");
                accountId=jo.optString("accountId","");

            } catch (Exception e) {
                LYSDK.getInstance().onResult(11, "pay fail");
                return;
            }
        }


        // For extAppData {"amount":"6.00","cpOrderId":"A1"}, amount is "6.00" and cpOrderId is
        // "A1", while callbackInfo, notifyUrl, accountId, signType and sign are all "".
        Map<String, String> params = new HashMap<String, String>();

        params.put("callbackInfo", callbackInfo);
        params.put("notifyUrl", notifyUrl);
        params.put("amount", amount);
        params.put("cpOrderId", cpOrderId);
        params.put("accountId",accountId);
        params.put("signType", signType);

        SDKParams sdkParams = new SDKParams();

        sdkParams.putAll(params);
        // sign is added on its own, after the other six fields are copied in from the map.
        sdkParams.put("sign", sign);

        // Prints every request field, the sign included, to standard output.
        System.out.println("sdkParams:" + sdkParams.toString());
        try {
            // A thrown exception reports 11; pay success is reported only by the receiver's
            // order-created handler.
            UCGameSdk.defaultSdk().pay(LYSDK.getInstance().getContext(), sdkParams);
        } catch (Exception e) {
            e.printStackTrace();
            LYSDK.getInstance().onResult(11, "pay fail");
        }
    }

    /**
     * Same UC exit call as the back-press hook; exceptions are printed and otherwise ignored.
     */
    public void exit() {
        Log.i("LYSDK_ALIGAME", "call exit ");
        Log.i("LYSDK_ALIGAME", "call" + toString());
        try {
            /**
             * 退出游戏</br> 可以传null
             */
            UCGameSdk.defaultSdk().exit(LYSDK.getInstance().getContext(), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for a null intent. If the intent's data string is non-blank, the "data" extra
     * is returned in its place; otherwise the data string comes back as it is. Example: data "x"
     * with extra "y" returns "y", and no data URI returns null.
     */
    private String getPullupInfo(Intent intent) {
        if (intent == null) {
            return null;
        }

        String pullupdata = intent.getDataString();
        if (pullupdata != null && !pullupdata.trim().equals("")) {


            pullupdata = intent.getStringExtra("data");

        }


        return pullupdata;
    }

    /**
     * Only two exception types are caught. The outcome arrives as UC events, where success calls
     * LYSDK.onLogout and failure only logs.
     */
    public void logout() {

        try {
            /**
             * 登出账号</br>
             */
            UCGameSdk.defaultSdk().logout(LYSDK.getInstance().getContext(), null);
        } catch (AliLackActivityException e) {
            e.printStackTrace();
        } catch (AliNotInitException e) {
            e.printStackTrace();
        }
    }

    /**
     * True only for ORIENTATION_PORTRAIT; landscape and undefined both give false.
     */
    public static boolean isScreenOriatationPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Keys are sorted in natural String order and null values become "". Pairs are joined with no
     * separator between them. Example: {b="2", a="1", c=null} gives "a=1b=2" when nullExcluded is
     * true, and "a=1b=2c=" when it is false.
     */
    public static String generateUrlSortedParamString(Map<String, String> map,
                                                      boolean nullExcluded) {
        StringBuffer content = new StringBuffer();
        List<String> keys = new ArrayList<String>(map.keySet());
        Collections.sort(keys);

        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            String value = "";

            if (map.get(key) == null) {
                value = "";
            } else {
                value = map.get(key).toString();
            }

            // 排除空值
            if (nullExcluded && value.length() == 0)
                continue;
            content.append(key + "=" + value);
        }

        return content.toString();
    }

    /**
     * Reads ly_developer_config.properties from assets on every call and wraps it in LYSDK's own
     * SDKParams type; init uses this to read CHANNEL_GAMEID.
     */
    public com.ly.sdk.SDKParams getSDKParams(Context context) {
        Map<String, String> configs = SDKTools.getAssetPropConfig(context,
                "ly_developer_config.properties");

        return new com.ly.sdk.SDKParams(configs);
    }

}
