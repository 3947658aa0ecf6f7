/*
 * Drives the AliyunslsSDKAnalytics plug-in under Robolectric and observes it only through
 * android.util.Log output captured by ShadowLog. SLSAndroid logs an "initialize" line on setup and
 * a "send" line for each record it accepts, so the helpers read the "SLSAndroid" tag and keep the
 * "send " lines. The plug-in fetches keys on its own thread and posts the SLS setup to the main
 * looper. Because of that, tests call runMainPost after init and after failing sends, and before
 * they assert anything. newPlugin builds a plug-in by reflection so that cached reports and
 * failure counts do not carry over from the shared getInstance object.
 */
package com.tormerel.jtlyanalyticsV2.plgin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.aliyun.sls.android.core.SLSAndroid;
import com.aliyun.sls.android.core.configuration.Credentials;
import com.tormerel.jtlyanalyticsV2.plgin.emulatorcheck.EmulatorCheckUtil;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AliyunslsSDKAnalyticsTest {
    /**
     * The JSON the token proxy answers: the plug-in reads the key id, secret and token from these
     * fields, and the init test finds the key id echoed in the SLS initialize log.
     */
    private static final String KEYS = "{\"accessKeyId\":\"ak-1\",\"accessKeySecret\":\"secret-1\",\"token\":\"token-1\"}";
    private final Context context = RuntimeEnvironment.getApplication();

    /** The host's token proxy: a public getToken() that answers JSON. */
    public static class TokenProxy {
        /**
         * Counts getToken calls, so the retry test can tell how many times the plug-in fetched
         * fresh credentials.
         */
        final AtomicInteger calls = new AtomicInteger();
        private final String token;

        TokenProxy(String token) {
            this.token = token;
        }

        public String getToken() {
            calls.incrementAndGet();
            return token;
        }
    }

    @Test
    public void pluginIsEnabledWhereSlsIsAndLogsTheCallerOfIsEnable() {
        AliyunslsSDKAnalytics plugin = AliyunslsSDKAnalytics.getInstance();
        assertEquals("AliyunslsSDKAnalytics", plugin.getAnalyticsPluginName());
        assertTrue(plugin.isEnable(context));
        // The plug-in logs under tag "egmc" a line naming who called isEnable, formatted like a
        // stack frame as class.method(file:line), so the check stops at the opening parenthesis.
        String logged = ShadowLog.getLogsForTag("egmc").stream().map(item -> item.msg)
                .filter(msg -> msg.contains("isSupport")).findFirst().get();
        assertTrue(logged, logged.startsWith(getClass().getName() + ".pluginIsEnabledWhereSlsIsAndLogsTheCallerOfIsEnable("));
    }

    @Test
    public void initSetsUpSlsWithTheConfigAndTheProxyKeysThenSendsCachedReportsOnce() throws Exception {
        AliyunslsSDKAnalytics plugin = newPlugin();
        plugin.setAliyunTokenProxy(new TokenProxy(KEYS));
        // A report made before init is held back, not sent, so the send log is still empty here.
        plugin.reportCustomLog(context, "login", "account", "start", "game", new HashMap<>());
        assertTrue(sent().isEmpty());

        plugin.init(context);
        // Init works on a background thread and posts the SLS setup to the main looper, so the
        // posted task must run before anything was initialized or sent.
        runMainPost();
        // Project, endpoint and instance id come from the plug-in's own config, the key id from
        // the proxy's JSON, and all three SLS features are switched on.
        assertTrue(slsLog().contains("initialize project=jtly-analytics endpoint=cn-hangzhou.log.aliyuncs.com instanceId=jtly-demo"
                + " accessKeyId=ak-1 crashReporter=true blockDetection=true networkDiagnosis=true"));
        // The report cached before init goes out exactly once, typed by its first argument
        // ("login") and carrying its action in the JSON record.
        assertEquals(1, sent().size());
        assertTrue(sent().get(0).startsWith("send jtly-analytics/login {\"action\":\"start\""));

        // A second init must not resend the cache; idling the looper runs anything it posted, and
        // the count stays at one.
        plugin.init(context);
        ShadowLooper.idleMainLooper();
        assertEquals(1, sent().size());
    }

    @Test
    public void reportAfterInitGoesOutWithTheIdsLiftedOutOfValues() throws Exception {
        AliyunslsSDKAnalytics plugin = newPlugin();
        plugin.setAliyunTokenProxy(new TokenProxy(KEYS));
        plugin.init(context);
        runMainPost();
        HashMap<String, Object> values = new HashMap<>();
        values.put("uuid", "u-1");
        values.put("userId", "user-1");
        values.put("applicationId", "app-1");
        values.put("level", 3);
        plugin.reportCustomLog(context, "pay", "shop", "buy", "game", values);

        String sent = sent().get(0);
        // The record is the JSON after the "send <project>/<type> " prefix, so parsing starts at
        // the first brace.
        JSONObject record = new JSONObject(sent.substring(sent.indexOf('{')));
        assertTrue(sent.startsWith("send jtly-analytics/pay "));
        assertEquals("u-1", record.getString("uuid"));
        // userId and applicationId are lifted to the top level under snake_case names; uuid keeps
        // its name.
        assertEquals("user-1", record.getString("user_id"));
        assertEquals("app-1", record.getString("application_id"));
        assertEquals("shop", record.getString("module"));
        // Robolectric's default Build values show no emulator signs, so the record says it is not
        // a simulator.
        assertFalse(record.getJSONObject("security").getBoolean("is_simulator"));
        // Only the keys that were not lifted stay under values, so level is all that is left.
        assertEquals("{\"level\":3}", record.getJSONObject("values").toString());
    }

    @Test
    public void emulatorSignsAreReportedOneByOne() {
        List<String> signs = new ArrayList<>();
        // readSysProperty hands each emulator sign to the consumer and returns whether any was
        // found; the default Build values give none.
        assertFalse(EmulatorCheckUtil.getSingleInstance().readSysProperty(context, signs::add));
        // Setting this fingerprint and this hardware name gives exactly two signs, one per call of
        // the consumer.
        ShadowBuild.setFingerprint("generic/sdk_gphone64_arm64/emu64a:15/AE3A.240806.005/1:userdebug/dev-keys");
        ShadowBuild.setHardware("ranchu");
        assertTrue(EmulatorCheckUtil.getSingleInstance().readSysProperty(context, signs::add));
        assertEquals(2, signs.size());
    }

    @Test
    public void failedSendsFetchFreshCredentialsAtMost16TimesInARowAndAnOkResetsTheCount() throws Exception {
        AliyunslsSDKAnalytics plugin = newPlugin();
        // The proxy answers an empty JSON object, so no keys are ever set and every send comes
        // back unauthorized.
        TokenProxy proxy = new TokenProxy("{}");
        plugin.setAliyunTokenProxy(proxy);
        plugin.init(context);
        runMainPost();
        // Init fetches credentials once.
        assertEquals(1, proxy.calls.get());

        // Each of 16 failing sends triggers one more fetch on the plug-in's thread, so the count
        // goes from 1 to 17.
        for (int i = 0; i < 16; i++) {
            plugin.reportCustomLog(context, "t", "m", "a", "s", new HashMap<>());
            runMainPost();
        }
        assertEquals(17, proxy.calls.get());
        // The 17th failure in a row is past the limit and fetches nothing; the sleep gives a
        // wrongly started fetch time to show in the count.
        plugin.reportCustomLog(context, "t", "m", "a", "s", new HashMap<>());
        Thread.sleep(500);
        assertEquals(17, proxy.calls.get());

        Credentials keys = new Credentials();
        keys.accessKeyId = "ak-2";
        keys.accessKeySecret = "secret-2";
        // Keys set straight on SLSAndroid make the next send succeed, so one record is logged and
        // the run of failures is reset.
        SLSAndroid.setCredentials(keys);
        plugin.reportCustomLog(context, "t", "m", "a", "s", new HashMap<>());
        assertEquals(1, sent().size());

        Credentials noKeys = new Credentials();
        noKeys.endpoint = "cn-hangzhou.log.aliyuncs.com";
        noKeys.project = "jtly-analytics";
        // initialize copies every field as given, so the keys are cleared again and the next send
        // fails unauthorized.
        SLSAndroid.initialize(context, noKeys, null);
        plugin.reportCustomLog(context, "t", "m", "a", "s", new HashMap<>());
        runMainPost();
        // Because the success reset the count, this failure may fetch again: 17 + 1 = 18.
        assertEquals(18, proxy.calls.get());
    }

    /** A plug-in as a fresh process has it. */
    private static AliyunslsSDKAnalytics newPlugin() throws Exception {
        // getInstance shares one object whose cache and failure count would carry over between
        // tests; the declared no-argument constructor gives a new one.
        Constructor<AliyunslsSDKAnalytics> constructor = AliyunslsSDKAnalytics.class.getDeclaredConstructor();
        // setAccessible lets the call go through whatever access the constructor declares.
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    /** Waits for the plug-in's thread to post to the main thread, then runs what it posted. */
    private static void runMainPost() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Polls up to 100 times at 50 ms, about 5 seconds, and stops as soon as the background
        // thread has queued a task on the main looper. If nothing is queued by then, idle runs
        // nothing and the caller's next assertions fail.
        for (int i = 0; i < 100 && looper.isIdle(); i++) {
            Thread.sleep(50);
        }
        // Runs everything queued on the main looper, including tasks that those tasks post in
        // turn.
        looper.idle();
    }

    private static List<String> slsLog() {
        List<String> messages = new ArrayList<>();
        // Messages come back in the order they were logged, so index 0 of sent() is the earliest
        // record.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SLSAndroid")) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static List<String> sent() {
        List<String> sent = new ArrayList<>();
        for (String message : slsLog()) {
            // SLSAndroid logs "send " only for records it accepted, so failed sends and the
            // initialize line are left out.
            if (message.startsWith("send ")) {
                sent.add(message);
            }
        }
        return sent;
    }
}
