/*
 * Robolectric tests for CSSuperSDKManager, which sits between the LYSDK host layer and the channel
 * SDK object from UCGameSdk.defaultSdk(). setUp builds an activity, registers HostListener with
 * LYSDK and calls manager.init, so the host's callbacks land in heard and auths. Effects on the
 * channel side are read back as messages logged under the UCGameSdk tag through ucLog, and
 * callbacks posted to the main looper are delivered by idling it. The manager and the channel SDK
 * object are shared singletons, so tearDown resets the paid flag that one test turns on.
 */
package com.soldetix.supersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import cn.uc.gamesdk.UCGameSdk;

import com.ly.sdk.LYSDK;
import com.ly.sdk.PayParams;
import com.ly.sdk.UserExtraData;
import com.ly.sdk.base.ILYSDKListener;
import com.ly.sdk.verify.LRealNameInfo;
import com.ly.sdk.verify.UToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CSSuperSDKManagerTest {
    /**
     * Callbacks recorded as short strings such as "result 1" or "exit 36", in arrival order; tests
     * compare the whole list or just its last entry.
     */
    private final List<String> heard = new ArrayList<>();
    private final List<UToken> auths = new ArrayList<>();
    /**
     * The same instance in every test; setUp re-inits it with each new activity.
     */
    private final CSSuperSDKManager manager = CSSuperSDKManager.getInstance();
    private Activity activity;

    /** The host's game listener. */
    private class HostListener implements ILYSDKListener {
        public void onResult(int code, String msg) {
            heard.add("result " + code);
        }

        public void onLoginResult(String data) {
            heard.add("login " + data);
        }

        public void onSwitchAccount() {
        }

        public void onSwitchAccount(String data) {
        }

        public void onLogout() {
            heard.add("logout");
        }

        public void onAuthResult(UToken uToken) {
            auths.add(uToken);
        }

        public void onLoginSuccess() {
        }

        public void onExit(int code) {
            heard.add("exit " + code);
        }

        public void onRealNameResult(LRealNameInfo realNameInfo) {
        }
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LYSDK.getInstance().setContext(activity);
        // Context and listener are set before init, so init's result is recorded.
        LYSDK.getInstance().setSDKListener(new HostListener());
        manager.init(activity);
    }

    @After
    public void tearDown() {
        UCGameSdk.defaultSdk().setPaid(false);
    }

    @Test
    public void initReadsTheGameIdAndOrientationAndTheHostHearsSuccess() {
        // init in setUp already gave the host result 1 and logged the game id with portrait
        // orientation.
        assertTrue(heard.contains("result 1"));
        assertTrue(ucLog().contains("initSdk gameId=1234567 orientation=PORTRAIT"));

        // The +land qualifier makes the next activity landscape, and re-init then logs LANDSCAPE.
        RuntimeEnvironment.setQualifiers("+land");
        Activity landscape = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(CSSuperSDKManager.isScreenOriatationPortrait(landscape));
        manager.init(landscape);
        assertTrue(ucLog().contains("initSdk gameId=1234567 orientation=LANDSCAPE"));
    }

    @Test
    public void loginBringsTheHostTheSidAndAnAuth() throws Exception {
        manager.login();
        // The login callback is posted to the main looper, so it only arrives after idling.
        ShadowLooper.idleMainLooper();
        String login = heard.get(heard.size() - 1);
        // Strips the "login " prefix and parses the rest as JSON to read sid.
        String sid = new JSONObject(login.substring("login ".length())).getString("sid");
        assertTrue(sid.startsWith("sid-"));
        assertEquals(1, auths.size());
        assertNotNull(LYSDK.getInstance().getUToken());
    }

    @Test
    public void payFailsWithoutTokenOrWithBadDataOrUnpaidAndSucceedsWhenPaid() throws Exception {
        // Logging out first leaves no token. Pay is refused with result 11 and a toast, and the
        // absence of a "pay " log line shows the channel SDK was never asked.
        LYSDK.getInstance().onLogout();
        heard.clear();
        manager.pay(pay("{\"cpOrderId\":\"cp-1\",\"amount\":\"6.00\"}"));
        assertEquals("[result 11]", heard.toString());
        assertEquals("登录失效，请重新登录", ShadowToast.getTextOfLatestToast());
        assertFalse(ucLog().stream().anyMatch(m -> m.startsWith("pay ")));

        manager.login();
        ShadowLooper.idleMainLooper();
        heard.clear();
        // Unparseable extAppData is refused the same way, before it reaches the channel.
        manager.pay(pay("{not json"));
        assertEquals("[result 11]", heard.toString());
        assertFalse(ucLog().stream().anyMatch(m -> m.startsWith("pay ")));

        heard.clear();
        // The data is well-formed but the channel is not set to paid, so the result is still 11.
        manager.pay(pay("{\"cpOrderId\":\"cp-1\",\"amount\":\"6.00\",\"sign\":\"s-1\"}"));
        assertEquals("[result 11]", heard.toString());

        heard.clear();
        // With paid set, the host hears result 10 and the last log line carries every field,
        // including an empty callbackInfo.
        UCGameSdk.defaultSdk().setPaid(true);
        manager.pay(pay("{\"cpOrderId\":\"cp-2\",\"amount\":\"8.00\",\"sign\":\"s-2\",\"accountId\":\"acc-1\"}"));
        assertEquals("[result 10]", heard.toString());
        String paid = ucLog().get(ucLog().size() - 1);
        assertTrue(paid, paid.contains("cpOrderId=cp-2") && paid.contains("amount=8.00") && paid.contains("sign=s-2")
                && paid.contains("accountId=acc-1") && paid.contains("callbackInfo=,"));
    }

    @Test
    public void submitExtraDataSendsTheLevelAsANumberAndAnEmptyOneAsZero() {
        UserExtraData data = new UserExtraData();
        data.setRoleID("r-1");
        data.setServerID(7);
        // An empty level is sent as 0 and "12" as 12. The last two log lines belong to the two
        // calls, and the server id appears as zoneId.
        data.setRoleLevel("");
        manager.submitExtraData(data);
        data.setRoleLevel("12");
        manager.submitExtraData(data);
        List<String> log = ucLog();
        assertTrue(log.get(log.size() - 2), log.get(log.size() - 2).contains("roleLevel=0"));
        assertTrue(log.get(log.size() - 1).contains("roleLevel=12"));
        assertTrue(log.get(log.size() - 1).contains("zoneId=7"));
    }

    @Test
    public void accountSwitchIsAnsweredOnceWithTheSavedSidAndTheNewUserId() {
        // A channel dispatch with this code and a new sid makes the host hear logout and then a
        // login with that sid; the first auth token is kept for the check below.
        UCGameSdk.defaultSdk().dispatch(23, "sid-switched");
        ShadowLooper.idleMainLooper();
        assertTrue(heard.contains("logout"));
        assertTrue(heard.contains("login {\"sid\":\"sid-switched\"}"));
        UToken token = auths.get(0);
        // A later login must not answer the switch again, so the whole log has exactly one
        // switchAccountCallback line, carrying the saved sid, the token's user id and success.
        manager.login();
        ShadowLooper.idleMainLooper();

        List<String> answers = new ArrayList<>();
        for (String message : ucLog()) {
            if (message.startsWith("switchAccountCallback ")) {
                answers.add(message);
            }
        }
        assertEquals(1, answers.size());
        assertTrue(answers.get(0).contains("sid=sid-switched"));
        assertTrue(answers.get(0).contains("account_id=" + token.getSdkUserID()));
        assertTrue(answers.get(0).contains("success=true"));
    }

    @Test
    public void exitBackLogoutAndDestroy() {
        // Both exit and a back press end in exit 36; logout reaches the host as logout.
        manager.exit();
        assertEquals("exit 36", heard.get(heard.size() - 1));
        heard.clear();
        LYSDK.getInstance().onBackPressed();
        assertTrue(heard.contains("exit 36"));
        manager.logout();
        assertTrue(heard.contains("logout"));

        // After onDestroy, login produces no callback and leaves no token.
        LYSDK.getInstance().onDestroy();
        heard.clear();
        manager.login();
        ShadowLooper.idleMainLooper();
        assertTrue(heard.isEmpty());
        assertNull(LYSDK.getInstance().getUToken());
    }

    @Test
    public void urlParamStringIsSortedAndSkipsEmptyValuesWhenAsked() {
        Map<String, String> params = new HashMap<>();
        params.put("b", "2");
        params.put("c", "");
        params.put("d", null);
        params.put("a", "1");
        // Keys are sorted and pairs joined with no separator. With true, the empty and null values
        // are dropped; with false they are kept as c= and d=, with null printed as empty.
        assertEquals("a=1b=2", CSSuperSDKManager.generateUrlSortedParamString(params, true));
        assertEquals("a=1b=2c=d=", CSSuperSDKManager.generateUrlSortedParamString(params, false));
    }

    private static PayParams pay(String extAppData) {
        PayParams params = new PayParams();
        params.setExtAppData(extAppData);
        return params;
    }

    private static List<String> ucLog() {
        List<String> messages = new ArrayList<>();
        // Log items for the tag in the order written, including earlier lines from the same test,
        // which is why tests look at the tail or filter by prefix.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UCGameSdk")) {
            messages.add(item.msg);
        }
        return messages;
    }
}
