/*
 * Sends custom log events through the SLS Android SDK's crash reporter from a lazily created
 * singleton. init reads instanceId, endpoint, project and secretKey from an asset properties file.
 * It then builds credentials on a worker thread from a token JSON fetched reflectively from an
 * externally set proxy, and posts SLSAndroid initialization to the main looper. Events passed to
 * reportCustomLog before that finishes are queued as "type|json" strings and flushed under the
 * instance lock when initsuccess is set. A registered sender callback refetches credentials when a
 * send is rejected, with retry limiting overlapping refreshes and retryTimes capping attempts
 * until a successful send resets it.
 */
package com.tormerel.jtlyanalyticsV2.plgin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.aliyun.sls.android.core.SLSAndroid;
import com.aliyun.sls.android.core.configuration.Credentials;
import com.aliyun.sls.android.core.sender.Sender;
import com.aliyun.sls.android.crashreporter.CrashReporter;
import com.aliyun.sls.android.producer.LogProducerResult;
import com.tormerel.jtlyanalyticsV2.plgin.emulatorcheck.EmulatorCheckCallback;
import com.tormerel.jtlyanalyticsV2.plgin.emulatorcheck.EmulatorCheckUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 阿里云SLS版的软件埋点统计
 */
public class AliyunslsSDKAnalytics {

    private final static String ALIYUNSLS ="ALIYUNSLS_ENABLE_CONFIG";
    /**
     * Only needs a public no-argument getToken method; its result is turned into a string and
     * parsed as JSON, so without a proxy the token is "{}" and every credential field ends up
     * empty.
     */
    private Object aliyunSLSTokenProxy;
    private boolean isInit =  false;
    /**
     * True from the moment a refresh passes its check until the main-thread post runs; it is
     * cleared on the main thread but read on workers, hence volatile.
     */
    private volatile boolean retry = false;
    /**
     * Written and read only while holding the instance lock, in the posted init runnable and in
     * the synchronized reportCustomLog, so an event is either cached before the flush or reported
     * directly after it.
     */
    private boolean initsuccess = false;
    /**
     * Counts credential refreshes since the last LOG_PRODUCER_OK result.
     */
    private volatile int retryTimes = 0;
    private String uuid = "";
    private String userId = "";
    private String applicationId = "";
    private String instanceId;
    private String endpoint;
    private String project;
    private String secretKey;
    /**
     * Holds the most recently parsed token JSON, overwritten by the init thread and by each
     * refresh.
     */
    private JSONObject SLSParams = new JSONObject();
    /**
     * Guarded by the instance lock; entries are added only while initsuccess is false.
     */
    private ArrayList<String> reportCache = new ArrayList<>();
    Map<String, String> paramsMap = null;
    /**
     * The nested holder class is initialized by the JVM on the first getInstance call, which
     * creates the single instance once without explicit locking.
     */
    private static class Instance{
        static AliyunslsSDKAnalytics INSTANCE = new AliyunslsSDKAnalytics();
    }

    // 单例模式
    private AliyunslsSDKAnalytics() {
    }

    //unique point to this class isntance
    public static AliyunslsSDKAnalytics getInstance() {
        return  Instance.INSTANCE;
    }

    public void setAliyunTokenProxy(Object instance) {
        aliyunSLSTokenProxy = instance;
    }

    /**
     * Falls back to "{}" when no proxy is set or the reflective call fails; if the proxy returns
     * null, the string "null" fails to parse in getSLSParams, which then yields an empty object.
     */
    private String getToken() {
        String token = "{}";
        if(aliyunSLSTokenProxy != null) {
            try {
                Method method = aliyunSLSTokenProxy.getClass().getMethod("getToken");
                token = String.valueOf(method.invoke(aliyunSLSTokenProxy));
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return token;
    }

    private JSONObject getSLSParams() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = new JSONObject(getToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * optString returns "" for a missing key, so absent fields become empty strings rather than
     * null.
     */
    private String getaccessKeyId(JSONObject SLSParams) {
        return SLSParams.optString("accessKeyId");
    }

    private String getaccessKeySecret(JSONObject SLSParams) {
        return SLSParams.optString("accessKeySecret");
    }

    private String getToken(JSONObject SLSParams) {
        return SLSParams.optString("token");
    }

    public boolean isEnable(Context mContext){
        // Index 2 of the stack trace (0 is getStackTrace, 1 is isEnable) is logged to identify
        // the caller of isEnable.
        Log.i("egmc", Thread.currentThread().getStackTrace()[2]+"===>"+AliyunslsSDKAnalytics.class.getSimpleName() +"  isSupport = "+isSupport()+"  isTurnoff = "+isTurnoff(mContext));
        // Because isTurnoff always returns true, the result depends only on whether the SDK class
        // can be found.
        return isSupport() && isTurnoff(mContext);
    }

    /**
     * Returns true when AliyunslsConstants.getClass yields a non-null result for the SLSAndroid
     * class name, so the plugin stays inactive when that lookup fails.
     */
    public boolean isSupport(){
        String className = "com.aliyun.sls.android.core.SLSAndroid";
        if(AliyunslsConstants.getClass(className) != null ){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Ignores the context and always returns true.
     */
    public boolean isTurnoff(Context context){
        return true;
    }

    public String getAnalyticsPluginName(){
        return "AliyunslsSDKAnalytics";
    }

    /**
     * Always returns false, so the check in init never stops it; keys missing from the properties
     * leave their fields null via Map.get.
     */
    private boolean getParams(Context mContext) {
        paramsMap = AliyunslsConstants.getAssetPropConfig(mContext, "jtly_AliyunSLS.properties");
        instanceId = paramsMap.get("instanceId");
        endpoint = paramsMap.get("endpoint");
        project = paramsMap.get("project");
        secretKey = paramsMap.get("secretKey");
        return false;
    }

    public void init(final Context context) {
        Log.i("egmc", "AliyunslsSDKAnalytics init start");
        // isInit is set once the worker thread has started, not when SDK setup finishes, so a
        // second call in between still returns early.
        if (isInit) {
            Log.i("egmc", "AliyunslsSDKAnalytics inited ");
            return;
        }
        if (!isEnable(context)) {
            return;
        }
        if (getParams(context)) {
            return;
        }
        // Credentials are assembled off the main thread, and only SLSAndroid.initialize and the
        // callback registration are posted back to the main looper.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Credentials credentials = new Credentials();
                credentials.instanceId = instanceId;
                credentials.endpoint = endpoint;
                credentials.project = project;
                SLSParams = getSLSParams();
                Log.i("egmc", "AliyunslsSDKAnalytics Thread 0= ");
                credentials.accessKeyId = getaccessKeyId(SLSParams);
                credentials.accessKeySecret = getaccessKeySecret(SLSParams);
                credentials.securityToken = getToken(SLSParams);
                Log.i("egmc", "AliyunslsSDKAnalytics Thread 1= " + Thread.currentThread().getName());

                // Network diagnosis reuses the same endpoint, project and token keys, plus the
                // secretKey read from the properties file.
                credentials.networkDiagnosisCredentials = credentials.getNetworkDiagnosisCredentials();
                credentials.networkDiagnosisCredentials.secretKey = secretKey;
                credentials.networkDiagnosisCredentials.endpoint = endpoint;
                credentials.networkDiagnosisCredentials.project = project;
                credentials.networkDiagnosisCredentials.accessKeyId = getaccessKeyId(SLSParams);
                credentials.networkDiagnosisCredentials.accessKeySecret = getaccessKeySecret(SLSParams);
                credentials.networkDiagnosisCredentials.securityToken = getToken(SLSParams);
                Log.i("egmc", "AliyunslsSDKAnalytics Thread 2= " + Thread.currentThread().getName());

                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("egmc", "AliyunslsSDKAnalytics Thread 3= " + Thread.currentThread().getName());
                        SLSAndroid.initialize(context, credentials, configuration -> {
                            configuration.enableCrashReporter = true;
                            configuration.enableBlockDetection = true;
                            configuration.enableNetworkDiagnosis = true;
                        });
                        // Registered after initialize so the rejection handler only runs against
                        // an initialized SDK.
                        registerCredentialsCallback();
                        // Flushing and setting the flag under one lock means no event can be
                        // queued after the flush and then left behind.
                        synchronized (AliyunslsSDKAnalytics.this) {
                            reportCache();
                            initsuccess = true;
                        }
                    }
                });
            }
        });
        thread.start();
        Log.i("egmc", "AliyunslsSDKAnalytics init done");
        isInit = true;
    }

    /**
     * Caller must hold the instance lock, since reportCustomLog adds to the same list.
     */
    private void reportCache() {
        Log.i("egmc", "reportCache = "+reportCache.size());
        for (String reportLog : reportCache) {
            // entries are "type|json"; only the first separator splits them
            String[] reportLogs = reportLog.split("\\|", 2);
            // For example, the cached entry "pay|{"module":"a|b"}" reports type "pay" with payload
            // "{"module":"a|b"}".
            CrashReporter.reportCustomLog(reportLogs[0],reportLogs[1]);
            Log.i("egmc", "reportCache cache "+reportLogs[0] + " : "+reportLogs[1]);
            Log.i("egmc", "reportCache done");
        }
        // Cleared so the cached events are not resent; once initsuccess is true nothing is added
        // again.
        reportCache.clear();
    }

    private void registerCredentialsCallback() {
        Log.i("egmc", "registerCredentialsCallback start");
        SLSAndroid.registerCredentialsCallback(new Sender.Callback() {
            @Override
            public void onCall(String requestId, LogProducerResult result) {
                Log.i("egmc", "AliyunslsSDKAnalytics registerCredentialsCallback  onCall  s = " + requestId);
                Log.i("egmc", "AliyunslsSDKAnalytics registerCredentialsCallback  onCall  logProducerResult = " + result.name());
                // Only these two results start a refresh; other failures are logged and otherwise
                // ignored.
                if (LogProducerResult.LOG_PRODUCER_SEND_UNAUTHORIZED == result || LogProducerResult.LOG_PRODUCER_PARAMETERS_INVALID == result) {
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The check-and-set runs under the instance lock so concurrent
                            // rejections start at most one refresh at a time.
                            synchronized (AliyunslsSDKAnalytics.this) {
                                if (retry) {
                                    Log.i("egmc","AliyunslsSDKAnalytics registerCredentialsCallback retry,skip");
                                    return;
                                }

                                // Values 0 through 15 pass and are incremented, so at most 16
                                // refreshes run between successful sends; at 16 the check stops
                                // them.
                                if (retryTimes > 15 ){
                                    Log.i("egmc","AliyunslsSDKAnalytics registerCredentialsCallback retryTimes over 15,skip");
                                    return;
                                }
                                retry = true;
                                retryTimes += 1;
                            }

                            // The new Credentials carries only the three key fields taken from a
                            // freshly fetched token.
                            final Credentials credentials = new Credentials();
                            SLSParams = getSLSParams();
                            credentials.accessKeyId = getaccessKeyId(SLSParams);
                            credentials.accessKeySecret = getaccessKeySecret(SLSParams);
                            credentials.securityToken = getToken(SLSParams);
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Clearing retry just before applying the credentials lets a
                                    // later rejection start another refresh.
                                    retry = false;
                                    Log.i("egmc","AliyunslsSDKAnalytics Thread5 = " + Thread.currentThread().getName());
                                    SLSAndroid.setCredentials(credentials);
                                }
                            });
                        }
                    });
                    thread.start();
                }
                if (LogProducerResult.LOG_PRODUCER_OK == result){
                    Log.i("egmc","AliyunslsSDKAnalytics registerCredentialsCallback LOG_PRODUCER_OK ,reset retryTimes");
                    retryTimes = 0;
                }
            }
        });
        Log.i("egmc", "registerCredentialsCallback done");
    }

    public void doCustomizeEvent(Context context, String type, HashMap<String, Object> params) {
    }

    /**
     * Synchronized with the flush in init. The uuid, userId and applicationId entries are read as
     * strings and removed from the caller's map, so the map is changed. Whatever remains is nested
     * under "values", and keys whose value is null or empty are omitted from the report.
     */
    public synchronized void reportCustomLog(Context context, String type, String module, String action, String source, HashMap<String, Object> hashMap) {
        Log.i("egmc", "reportCustomLog = { type = " + type + " module = " + module + " action = " + action + " source = " + source + "hashMap = " + hashMap);
        if (!isEnable(context)) {
            return;
        }
        JSONObject reportLog = new JSONObject();
        uuid = (String) hashMap.get("uuid");
        hashMap.remove("uuid");
        userId = (String) hashMap.get("userId");
        hashMap.remove("userId");
        applicationId = (String) hashMap.get("applicationId");
        hashMap.remove("applicationId");
        addvalueNoNull(reportLog, "action", action);
        addvalueNoNull(reportLog, "uuid", uuid);
        addvalueNoNull(reportLog, "user_id", userId);
        addvalueNoNull(reportLog, "application_id", applicationId);
        addvalueNoNull(reportLog, "source", source);
        addvalueNoNull(reportLog, "module", module);
        addJsonObjectNoNull(reportLog, "security", getsecurity(context));
        addJsonObjectNoNull(reportLog, "values", getValueByHashMap(hashMap));
        Log.i("egmc", "reportCustomLog = " + reportLog.toString());
        if (initsuccess) {
            CrashReporter.reportCustomLog(type, reportLog.toString());
            Log.i("egmc", "reportCustomLog done");
        } else {
            // For example, type "login" is stored as "login|{"action":...}", which reportCache
            // later splits at the first bar.
            reportCache.add(type + "|" + reportLog.toString());
            Log.i("egmc", "add to reportCache done");
        }
    }

    /**
     * Returns null when a put throws JSONException, such as for a NaN or infinite number, so the
     * "values" key is left out of the report entirely.
     */
    private JSONObject getValueByHashMap(HashMap<String, Object> hashMap) {
        JSONObject values = new JSONObject();
        try{
            for (Map.Entry<String, Object> entry : hashMap.entrySet()) {
                values.put(entry.getKey(), entry.getValue());
            }
            return values;
        }catch (JSONException e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The emulator callback is a no-op; only the boolean returned by readSysProperty is reported
     * as "is_simulator".
     */
    private JSONObject getsecurity(Context context) {
        JSONObject obj = new JSONObject();
        try {
            boolean isEmulator = EmulatorCheckUtil.getSingleInstance().readSysProperty(context, new EmulatorCheckCallback() {
                @Override
                public void findEmulator(String checkMes) {
                }
            });
            obj.put("is_simulator", isEmulator);
            return obj;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * TextUtils.isEmpty treats both null and "" as missing, so such values are logged and skipped
     * instead of stored.
     */
    private void addvalueNoNull(JSONObject obj,String key,String value){
        try {
            if (!TextUtils.isEmpty(value)){
                obj.put(key,value);
            } else {
                Log.i("egmc", "AliyunslsSDKAnalytics value is null");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null object, as returned by getValueByHashMap or getsecurity after a JSONException, is
     * skipped so the key is absent rather than null.
     */
    private void addJsonObjectNoNull(JSONObject obj,String key,JSONObject value){
        try {
            if (value != null){
                obj.put(key,value);
            }else{
                Log.i("egmc", "value is null");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
