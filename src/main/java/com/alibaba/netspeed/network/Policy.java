/*
 * Fetches a network-probing policy over HTTPS, turns it into per-device groups of detection
 * targets, keeps it in local storage and runs the detections on background threads. pullPolicy
 * loops forever and calls syncPolicy once mCircle seconds have passed. syncPolicy hands the JSON
 * response to parsePolicy, which applies geo, credential and cycle settings and then acts on the
 * "action" field: it runs a one-off policy, deletes the stored one, or builds a BusinessPolicy
 * kept in static state, which is then stored on disk. A BusinessPolicy keeps only the destinations
 * that match the site and device bucket, and groups their targets by interval into
 * PolicyExecuteUnit objects. executeBusinessPolicy asks each unit to run, and a unit that is due
 * starts a thread that launches one detection per target, spaced in time.
 */
package com.alibaba.netspeed.network;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Policy {
    /**
     * Cache filled lazily by getPolicy from the ".policy" file; once it is non-null it is never
     * reloaded.
     */
    private static JSONObject mPolicy = null;
    private static boolean mBusinessFirst = false;      // 业务策略是否优先
    /**
     * Set only by parsePolicy for recurring policies and cleared by deletePolicy;
     * getBusinessPolicy rebuilds it from the stored file while it is null.
     */
    private static BusinessPolicy mBusinessPolicy = null;     //单个人群策略
    /**
     * Compared with mCircle seconds in isPullPolicy; a value of zero, also set by
     * resetPolicyPullTime, makes the next check pull at once.
     */
    static long mLastPolicyPullTime = 0;            //上次拉取策略的时间，毫秒数
    /**
     * In seconds; replaced by the "circle" field of any parsed response, stored or fresh.
     */
    static int mCircle = 600;                       // 默认拉取策略的周期
    private static final String TAG = "ns-policy";
    private static String policyDomain = "er.ns.aliyuncs.com";
    /**
     * Codes written into Destination.prefer from the "prefer" string and copied unchanged onto
     * every detection config.
     */
    private static final int PREFER_V4 = 0;
    private static final int PREFER_V6 = 1;
    private static final int ONLY_V4 = 2;
    private static final int ONLY_V6 = 3;

    static {
        // Loaded in the static initializer because appValid, setAppFrozen and updateSlsAkSk are
        // native and need the library before any call.
        System.loadLibrary("netspeed");
    }


    /**
     * Performs one pull. The stored policy and in-memory state change only when the server answers
     * 200 with JSON that parsePolicy accepts.
     */
    public static void syncPolicy(String policyKey) {
        // With external network info disabled nothing happens, and mLastPolicyPullTime is not
        // touched.
        if(!Utils.isExNetInfoEnable()) {
            return;
        }
        // The reported version comes from getPolicyVersion, which can itself load and parse the
        // stored policy from disk, or gives 0 when there is none.
        String urlpath = "https://" + getPolicyDomain() + "/policy?policyKey="
                + policyKey + "&policyVersion=" + getPolicyVersion() + "&aliyunId=" + Utils.getAliyunUid() + "&ipaAppId=" +
                Utils.getIpaAppId() + "&deviceId=" + Utils.getDeviceId() + "&sdkVer=" + Version.getVersion();
        Log.i(TAG, "syncPolicy now");
        try {
            mLastPolicyPullTime = System.currentTimeMillis();   // 只关心同步拉取的次数，异常或者成功都算一次
            URL url = new URL(urlpath);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // 10 s to connect and 20 s to read; a timeout surfaces as an IOException that is
            // printed below.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            conn.setUseCaches(false);
            conn.connect();
            // Any other status is ignored, so the current in-memory and stored policy stay as they
            // are until the next cycle.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = conn.getInputStream();
                byte[] buffer = new byte[10240];
                int len;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Reads in 10 KB chunks until read returns 0 or -1 at end of stream.
                while ((len = in.read(buffer)) > 0) {
                    baos.write(buffer, 0, len);
                }
                in.close();
                String returnvalue = new String(baos.toByteArray(), "utf-8");
                Log.i(TAG, "syncPolicy:\n" + returnvalue);
                // parse new policy and store on success
                JSONObject policy = new JSONObject(returnvalue);
                // Only a recurring policy is stored. The credentials were already applied in
                // memory during parsing and are removed before writing, so the file on disk never
                // holds them.
                if (parsePolicy(policy)) {
                    policy.remove("slsCred");
                    policy.remove("slsCredSg");
                    storeBusinessPolicy(policy);
                }
            }
            // Any exception skips the rest of this block and is only printed; the next attempt
            // comes one mCircle later.
            conn.disconnect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The file name carries the policy key, so each key has its own stored policy;
     * getBusinessPolicy reads the same path and deletePolicy removes it.
     */
    private static void storeBusinessPolicy(JSONObject policy) {
        String policyKey = Crypto.getPolicyKey();
        String path = Utils.getStoragePath() + "/.business_policy_" + policyKey;
        Utils.storeJsonObject(policy, path);
    }

    /**
     * Overwrites the whole persistent config file with the given object.
     */
    public static void savePersistentConfig(JSONObject policy) {
        String path = Utils.getStoragePath() + "/.persistent_config";
        Utils.storeJsonObject(policy, path);
    }

    public static JSONObject getPersistentConfig() {
        String path = Utils.getStoragePath() + "/.persistent_config";
        return Utils.readJsonObject(path);
    }

    public static void saveLastPolicyExecuteTime(long time) {
        // Starts from an empty config when none is stored yet.
        JSONObject jo = getPersistentConfig();
        if (jo == null) {
            jo = new JSONObject();
        }
        try {
            // Read-modify-write: the other keys already in the stored config are kept, and only
            // this one is replaced.
            jo.put("lastPolicyExecuteTime", time);
            savePersistentConfig(jo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when the file is absent or the key is missing, because getLong throws and the
     * exception is only printed.
     */
    public static long getLastPolicyExecuteTime() {
        JSONObject jo = getPersistentConfig();
        if (jo != null) {
            try {
                return jo.getLong("lastPolicyExecuteTime");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * 将低版本被动探测策略配置，转化为新版本配置
     */
    static JSONObject convertOldPolicy(JSONObject obj) {
        if (obj == null) {
            return null;
        }
        try {
            if (!obj.has("methods")) {
                return null;
            }
            JSONArray methods = obj.getJSONArray("methods");
            if (methods.length() == 0) {
                return null;
            }
            if (!obj.has("destination")) {
                return null;
            }
            JSONArray destination = obj.getJSONArray("destination");
            if (destination.length() == 0) {
                return null;
            }
            JSONObject policy = new JSONObject();
            if (obj.has("switch")) {
                // The old "switch" key is renamed "switcher", which is the key the BusinessPolicy
                // constructor reads.
                policy.put("switcher", obj.getString("switch"));
            }
            if (obj.has("periodicity")) {
                policy.put("periodicity", obj.getBoolean("periodicity"));
            }
            if (obj.has("version")) {
                policy.put("version", obj.getInt("version"));
            }
            if (obj.has("whitelist")) {
                JSONArray wl = obj.getJSONArray("whitelist");
                JSONArray whitelist = new JSONArray();
                for (int i = 0; i < wl.length(); i++) {
                    whitelist.put(wl.getString(i));
                }
                policy.put("whitelist", whitelist);
            }

            // Defaults of 600 s and ratio 10, the same values Destination falls back to. They are
            // copied into every converted destination.
            int interval = obj.optInt("interval", 600);
            long expiration = obj.optLong("expiration", 2524608000L);
            int ratio = obj.optInt("ratio", 10);

            JSONArray destinationArr = new JSONArray();
            for (int i = 0; i < destination.length(); i++) {
                JSONObject dst = destination.getJSONObject(i);
                String siteId = dst.optString("siteId");
                // A missing or empty siteId becomes "public", which the BusinessPolicy site filter
                // always lets through.
                if (siteId == null || siteId.equalsIgnoreCase("")) {
                    siteId = "public";
                }
                JSONObject newDst = new JSONObject();
                newDst.put("interval", interval);
                newDst.put("multiPort", true);
                newDst.put("ratio", ratio);
                newDst.put("siteId", siteId);
                JSONArray target = new JSONArray();
                if (dst.has("ips")) {
                    JSONArray ips = dst.getJSONArray("ips");
                    List<String> tcpTarget = new ArrayList<>();
                    List<String> pingTarget = new ArrayList<>();
                    List<String> mtrTarget = new ArrayList<>();
                    for (int j = 0; j < ips.length(); j++) {
                        String host = ips.getString(j);
                        if (host.contains(":")) {
                            tcpTarget.add(host);
                        } else if (host.contains("]:")) {
                            tcpTarget.add(host);
                        } else {
                            // A method listed twice adds the host twice to the same group, and
                            // methods other than ping and mtr add nothing.
                            for (int k = 0; k < methods.length(); k++) {
                                String method = methods.getString(k);
                                if (method.equalsIgnoreCase("ping")) {
                                    pingTarget.add(host);
                                } else if (method.equalsIgnoreCase("mtr")) {
                                    mtrTarget.add(host);
                                }
                            }
                        }
                    }
                    // Each group is joined into one comma-separated target, written in the order
                    // tcp, ping, mtr; empty groups are left out.
                    if (tcpTarget.size() > 0) {
                        StringBuilder builder = new StringBuilder();
                        builder.append("tcp://").append(tcpTarget.get(0));
                        for (int j = 1; j < tcpTarget.size(); j++) {
                            builder.append(",").append(tcpTarget.get(j));
                        }
                        target.put(builder.toString());
                    }
                    if (pingTarget.size() > 0) {
                        StringBuilder builder = new StringBuilder();
                        builder.append("ping://").append(pingTarget.get(0));
                        for (int j = 1; j < pingTarget.size(); j++) {
                            builder.append(",").append(pingTarget.get(j));
                        }
                        target.put(builder.toString());
                    }
                    if (mtrTarget.size() > 0) {
                        StringBuilder builder = new StringBuilder();
                        builder.append("mtr://").append(mtrTarget.get(0));
                        for (int j = 1; j < mtrTarget.size(); j++) {
                            builder.append(",").append(mtrTarget.get(j));
                        }
                        target.put(builder.toString());
                    }
                }
                // URLs are joined with no added scheme, because Destination treats any target
                // whose scheme starts with "http" as a whole URL list. An empty "urls" array makes
                // getString(0) throw, and the whole conversion returns null.
                if (dst.has("urls")) {
                    JSONArray urls = dst.getJSONArray("urls");
                    StringBuilder builder = new StringBuilder();
                    builder.append(urls.getString(0));
                    for (int j = 1; j < urls.length(); j++) {
                        builder.append(",").append(urls.getString(j));
                    }
                    target.put(builder.toString());
                }
                newDst.put("target", target);
                destinationArr.put(newDst);
            }
            policy.put("destination", destinationArr);
            return policy;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    // 解析策略，返回值表示是否是人群策略
    static boolean parsePolicy(JSONObject obj) {
        // Returns true only for an action other than none, once, delete, stop or frozen that also
        // carries policy.policy whose periodicity is absent or true. Geo, credentials and cycle
        // are applied first, in that order, whatever the action.
        try {
            parsePolicyGeo(obj);
            parsePolicy4SlsCred(obj);
            parsePolicyCircle(obj);
            // A missing "action" yields null and is handled like "none".
            String action = obj.optString("action", null);
            if (action == null || action.equalsIgnoreCase("none")) {
                return false;
            } else if (action.equalsIgnoreCase("once")) {
                JSONObject p = obj.optJSONObject("policy");
                executeOncePolicy(p);
                return false;
            } else if (action.equalsIgnoreCase("delete") || action.equalsIgnoreCase("stop")
                    || action.equalsIgnoreCase("frozen")) {
                // The three actions all drop the stored file and the in-memory policy; only
                // "frozen" also marks the app frozen through native code.
                deletePolicy();
                if (action.equalsIgnoreCase("frozen")) {
                    setAppFrozen();
                }
                return false;
            } else {
                // Any other action value, unknown ones included, is treated as installing a
                // recurring policy.
                JSONObject p = obj.optJSONObject("policy");
                if (p == null) {
                    return false;
                }
                // The outer "policy" object carries the logging endpoints, and the business policy
                // itself is nested inside it under a second "policy" key.
                parsePolicy4Sls(p);
                JSONObject businessPolicy = p.optJSONObject("policy");
                if (businessPolicy == null) {
                    return false;
                }
                boolean periodicity = false;
                if (businessPolicy.has("periodicity")) {
                    periodicity = businessPolicy.optBoolean("periodicity");
                    if (!periodicity) {
                        // 非周期策略
                        Log.e(TAG, "the policy not once and not periodicity, check policy config");
                        return false;
                    }
                }
                // A missing priority resets the flag to false, "business" sets it, and any other
                // value leaves the earlier setting in place.
                String priority = obj.optString("priority", null);
                if (priority == null) {
                    mBusinessFirst = false;
                } else if (priority.equalsIgnoreCase("business")) {
                    mBusinessFirst = true;
                }
                // Replaces the previous policy. The constructor does the site and bucket filtering
                // immediately, using the current device id, site id and country id.
                mBusinessPolicy = new BusinessPolicy(businessPolicy);
                return true;
            }
        } catch (Throwable t) {
            // Every Throwable ends here and the method returns false; whatever was applied before
            // the failure stays applied.
            t.printStackTrace();
        }
        return false;
    }

    /**
     * 执行一次性策略
     */
    private static void executeOncePolicy(JSONObject obj) {
        if (obj == null) {
            return;
        }
        // The constructor filters destinations, and executeBusinessPolicy starts each unit at
        // once, because a new unit's lastExecuteTime is 0.
        BusinessPolicy policy = new BusinessPolicy(obj);
        executeBusinessPolicy(policy);
    }

    // 服务器控制geo信息，增加一个动态修改geo信息的过程
    private static void parsePolicyGeo(JSONObject obj) {
        JSONObject p = obj.optJSONObject("geo");
        if (p == null) {
            return;
        }
        // The whole geo object is handed on under the code "default" before the country id is read
        // out of it.
        Channel.ConnectivityManagerDelegate.setIpInfoWithCode("default", p);

        String countryId = p.optString("ip_country_id");
        if (countryId == null) {
            return;
        }
        Utils.setCountryId(countryId);

    }

    private static void parsePolicy4SlsCred(JSONObject obj) {
        if (obj == null) {
            return;
        }
        // "slsCred" and "slsCredSg" are applied separately, so either can be present without the
        // other; syncPolicy removes both before storing.
        JSONObject p = obj.optJSONObject("slsCred");
        if (p != null) {
            Log.setSlsCred(p);
        }
        JSONObject overseaCred = obj.optJSONObject("slsCredSg");
        if (overseaCred != null) {
            Log.setOverseaCred(overseaCred);
        }
    }

    private static void parsePolicy4Sls(JSONObject obj) {
        if (obj == null) {
            return;
        }
        String endpoint = obj.optString("slsEndpoint");
        String project = obj.optString("slsProject");
        String logstore = obj.optString("slsLogstore");
        // Each endpoint/project/logstore triple is applied only when all three parts are
        // non-empty, and the domestic and oversea sets are independent of each other.
        if (!Utils.isEmpty(endpoint) && !Utils.isEmpty(project) && !Utils.isEmpty(logstore)) {
            Log.setSlsInfo(endpoint, project, logstore);
        }
        String oversea_endpoint = obj.optString("slsOverseaEndpoint");
        String oversea_project = obj.optString("slsOverseaProject");
        String oversea_logstore = obj.optString("slsOverseaLogstore");
        if (!Utils.isEmpty(oversea_endpoint) && !Utils.isEmpty(oversea_project) && !Utils.isEmpty(oversea_logstore)) {
            Log.setOverseaSlsInfo(oversea_endpoint, oversea_project, oversea_logstore);
        }
    }


    private static int getPolicyVersion() {
        // May load the stored policy from disk as a side effect, through getBusinessPolicy.
        BusinessPolicy policy = getBusinessPolicy();
        if (policy != null) {
            return policy.version;
        }
        return 0;
    }

    static boolean isBusinessFirst() {
        return mBusinessFirst;
    }

    static void resetPolicyPullTime() {
        // Makes the next isPullPolicy check return true, as long as external network info is
        // enabled.
        mLastPolicyPullTime = 0;
    }

    /**
     * 解析周期
     */
    private static void parsePolicyCircle(JSONObject obj) {
        if(obj == null) {
            return;
        }
        // If the key is absent or not an integer, mCircle keeps its current value.
        if(obj.has("circle")) {
            mCircle = obj.optInt("circle", mCircle);
        }
    }

    /**
     * Example: with mCircle 600 and the last pull at time T, this returns true once now exceeds T
     * + 600000 ms.
     */
    private static boolean isPullPolicy() {
        if(!Utils.isExNetInfoEnable()) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (now > mLastPolicyPullTime + mCircle * 1000) {
            return true;
        }
        return false;
    }

    /**
     * 拉取策略
     */
    public static void pullPolicy() {

        // Never returns, so the caller has to run it on its own thread. Checks happen once a
        // minute, so pulls are spaced by mCircle rounded up to the next check. Example: with
        // mCircle 90, the check 60 s after a pull fails and the one at 120 s pulls.
        while (true) {
            try {
                if (isPullPolicy()) {
                    String policyKey = Crypto.getPolicyKey();
                    // Without a policy key there is no pull, and the timestamp stays as it is, so
                    // the key is looked up again a minute later.
                    if (!Utils.isEmpty(policyKey)) {
                        syncPolicy(policyKey);
                    }
                }
            } catch (Throwable e) {
                // Catching Throwable keeps the loop alive after any failure inside a pull.
                Log.e(TAG, "" + e.getMessage());
            }
            try {
                // An interrupt only cuts the current sleep short; the loop carries on.
                Thread.sleep(60 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    static JSONObject getPolicy() {
        // If the file is missing, mPolicy stays null and the read is tried again on the next call.
        if (mPolicy == null) {
            String path = Utils.getStoragePath() + "/.policy";
            JSONObject obj = Utils.readJsonObject(path);
            if (obj != null) {
                mPolicy = obj;
            }
        }
        return mPolicy;
    }

    static BusinessPolicy getBusinessPolicy() {
        // Rebuilds only while nothing is held in memory. Parsing the stored response re-applies
        // geo, cycle and priority too, and sets mBusinessPolicy only if that response is a
        // recurring policy.
        if (mBusinessPolicy == null) {
            String policyKey = Crypto.getPolicyKey();
            // With no policy key there is no file name to read, so null is returned without
            // touching disk.
            if (policyKey == null || policyKey.equalsIgnoreCase("")) {
                return null;
            }
            String path = Utils.getStoragePath() + "/.business_policy_" + policyKey;
            JSONObject obj = Utils.readJsonObject(path);
            if (obj != null) {
                parsePolicy(obj);
            }
        }
        return mBusinessPolicy;
    }

    static String getPolicyDomain() {
        return policyDomain;
    }

    static void setPoilicyDomain(String poilicyDomain) {
        // A null or empty domain is ignored and the previous domain is kept.
        if (poilicyDomain == null || poilicyDomain.equalsIgnoreCase("")) {
            return;
        }
        Policy.policyDomain = poilicyDomain;
    }

    /**
     * 删除策略
     */
    static void deletePolicy() {
        String policyKey = Crypto.getPolicyKey();
        // Removes the file for the current key and always clears the in-memory policy, so
        // getBusinessPolicy afterwards finds nothing to load.
        String path = Utils.getStoragePath() + "/.business_policy_" + policyKey;
        Utils.deleteFile(path);
        mBusinessPolicy = null;
    }

    // 检测应用是否暂停使用
    public static native int appValid();

    // 设置应用为暂停使用
    private static native void setAppFrozen();

    // 设置阿里云AK
    private static native void updateSlsAkSk(String ak, String sk);

    /**
     * One probe group: every item shares the protocol and options, and each run picks one item at
     * random as the host.
     */
    private static class Target {
        public ArrayList<String> items;
        public String protocol;
        public boolean multiPort;
        public int prefer;
        public String ipaAid;
        public String reportType;

        public Target() {
            items = new ArrayList<>();
        }
    }

    private static class Destination {
        public ArrayList<Target> targets;
        public String siteId;
        public int prefer;
        public int interval;
        public int ratio;
        public boolean multiPort;
        public String ipaAid;
        public String reportType;

        public Destination(JSONObject obj) {
            targets = new ArrayList<>();
            siteId = obj.optString("siteId");
            ratio = obj.optInt("ratio", 10);
            interval = obj.optInt("interval", 600);
            multiPort = obj.optBoolean("multiPort", true);
            ipaAid = obj.optString("ipaAid");
            reportType = obj.optString("reportType");

            // Unknown prefer strings match no case and leave prefer at 0, the same value as
            // PREFER_V4.
            String preferstr = obj.optString("prefer", "preferV4");
            switch (preferstr.toLowerCase()) {
                case "preferv4":
                    prefer = PREFER_V4;
                    break;
                case "preferv6":
                    prefer = PREFER_V6;
                    break;
                case "onlyv4":
                    prefer = ONLY_V4;
                    break;
                case "onlyv6":
                    prefer = ONLY_V6;
                    break;
            }
            JSONArray arr = obj.optJSONArray("target");
            if (arr == null) {
                return;
            }
            try {
                for (int i = 0; i < arr.length(); i++) {
                    String target = arr.getString(i);
                    String[] s = target.split("://");
                    if (s.length < 2) {
                        Log.e(TAG, "parse destination failed, target: " + target);
                        continue;
                    }
                    String protocol = s[0];
                    String items = s[1];
                    if (s[0].startsWith("http")) {
                        protocol = "http";
                        items = target;
                    }
                    String[] ss = items.split(",");
                    Target t = new Target();
                    // Every target takes its port, prefer, ipaAid and reportType options from the
                    // destination it came from.
                    t.multiPort = multiPort;
                    t.protocol = protocol;
                    t.prefer = prefer;
                    t.ipaAid = ipaAid;
                    t.reportType = reportType;
                    for (String s1 : ss) {
                        t.items.add(s1);
                    }
                    if (t.items.size() > 0) {
                        targets.add(t);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 策略数据结构
     */
    static class BusinessPolicy {
        public ArrayList<String> whiteList;
        public ArrayList<Destination> destinations;
        public boolean switcher;
        public boolean periodicity; // 是否周期性执行
        public int version;
        public String traceId;
        /**
         * Keyed by interval in seconds; destinations that share an interval share one execution
         * unit.
         */
        private Map<Integer, PolicyExecuteUnit> executeMap;

        public BusinessPolicy(JSONObject obj) {
            whiteList = new ArrayList<>();
            destinations = new ArrayList<>();
            executeMap = new HashMap<>();
            // The switcher defaults to on. When it is off, nothing more is parsed, destinations
            // stays empty and executeBusinessPolicy does nothing.
            String s = obj.optString("switcher", "on");
            switcher = s.equalsIgnoreCase("on");
            periodicity = obj.optBoolean("periodicity", false);
            version = obj.optInt("version", 0);
            if (!switcher) {
                return;
            }
            traceId = obj.optString("traceId", null);
            try {
                String deviceId = Utils.getDeviceId();
                // Puts the device in a bucket from 0 to 999 using its id hash. A destination is
                // kept when the bucket is at most its ratio. Example: hash 123456 gives bucket
                // 456, so it is dropped at ratio 10, which admits buckets 0 to 10.
                int crowdId = deviceId.hashCode() < 0 ? -deviceId.hashCode() % 1000 : deviceId.hashCode() % 1000;
                boolean inWhiteList = false;
                JSONArray wl = obj.optJSONArray("whitelist");
                // Every whitelist entry is kept; inWhiteList becomes true if any entry equals this
                // device's id exactly.
                if (wl != null) {
                    for (int i = 0; i < wl.length(); i++) {
                        String did = wl.getString(i);
                        if (did.equals(deviceId)) {
                            inWhiteList = true;
                        }
                        whiteList.add(did);
                    }
                }
                JSONArray dest = obj.optJSONArray("destination");
                if (dest == null) {
                    return;
                }
                for (int i = 0; i < dest.length(); i++) {
                    JSONObject o = dest.getJSONObject(i);

                    // A "public" destination always passes. Others must match the user's site id
                    // when one is set, and the country id taken from the policy geo data
                    // otherwise.
                    String siteId = o.optString("siteId", "public");
                    String userSiteId = Utils.getSiteId();
                    if (!siteId.equalsIgnoreCase("public")) {
                        if (userSiteId != null && !userSiteId.equalsIgnoreCase("")) {
                            if (!userSiteId.equalsIgnoreCase(siteId)) { // 如果用户自己已经设置了Siteid，按照用户checkout的数据，忽略其他站点数据
                                continue;
                            }
                        } else {
                            if (!siteId.equalsIgnoreCase(Utils.getCountryId())) {   // 如果用户没有设置siteid，放行用户checkout到的站点对应的策略
                                continue;
                            }
                        }
                    }

                    int crowdCount = o.optInt("ratio", 10);
                    String ipaAppId = o.optString("ipaAid");
                    final String reportType = o.optString("reportType");
                    if (reportType != null && reportType.equalsIgnoreCase("system")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            try {
                                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                                byte[] bytes = digest.digest(deviceId.getBytes(StandardCharsets.UTF_8));
                                int digestHash = Arrays.hashCode(bytes);
                                crowdId = digestHash < 0 ? -digestHash % 1000 : digestHash % 1000;
                            } catch (NoSuchAlgorithmException e) {
                                // The RuntimeException escapes the constructor; parsePolicy
                                // catches it and returns false, so no policy is installed.
                                throw new RuntimeException(e);
                            }
                        }
                        // For "system" report types the whitelist is ignored and only the bucket
                        // check decides. On API 19 and up, crowdId is first replaced by a value
                        // taken from the contents of the SHA-256 digest of the device id.
                        if (crowdId > crowdCount) {
                            continue;
                        }
                    } else if (!inWhiteList && (crowdId > crowdCount)) {
                        continue;
                    }
                    Destination d = new Destination(o);
                    // A destination left with no valid targets is dropped and creates no execution
                    // unit.
                    if (d.targets.size() > 0) {
                        destinations.add(d);
                        Integer key = d.interval;
                        // Example: two destinations with interval 600 make one unit; the first
                        // creates it together with the traceId, and the second's targets are
                        // appended and reshuffled.
                        if (!executeMap.containsKey(key)) {
                            PolicyExecuteUnit peu = new PolicyExecuteUnit(d);
                            peu.traceId = traceId;
                            executeMap.put(key, peu);
                        } else {
                            PolicyExecuteUnit peu = executeMap.get(key);
                            peu.addList(d.targets);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private static class PolicyExecuteUnit {
        ArrayList<Target> list;
        int interval;
        /**
         * Time of the last started run in milliseconds; 0 makes the first execute call run at
         * once.
         */
        long lastExecuteTime;
        /**
         * Set by execute and cleared by the worker thread, so it is volatile to make the change
         * seen on both sides.
         */
        volatile boolean executing;
        String traceId;

        public PolicyExecuteUnit(Destination dest) {
            list = new ArrayList<>();
            interval = dest.interval;
            lastExecuteTime = 0;
            executing = false;
            list.addAll(dest.targets);
            shuffleList();
        }

        /**
         * Makes size random pair swaps. The resulting order is then used unchanged by every run
         * until addList shuffles again.
         */
        private void shuffleList() {
            int size = list.size();
            Random r = new Random();
            for (int i = 0; i < size; i++) {
                int a = r.nextInt(size);
                int b = r.nextInt(size);
                Target x = list.get(a);
                list.set(a, list.get(b));
                list.set(b, x);
            }
        }

        public void addList(ArrayList<Target> t) {
            if (t == null || t.size() == 0) {
                return;
            }

            list.addAll(t);
            shuffleList();
        }

        /**
         * Synchronized, so two calls cannot both start a worker. The method returns early until
         * interval seconds have passed since the last start, or while an earlier run is still
         * going.
         */
        synchronized public void execute() {
            long now = System.currentTimeMillis();
            // If the clock has gone backwards, the base is reset to now, so the unit waits a full
            // interval from that point instead of staying blocked.
            if (now < lastExecuteTime) {
                lastExecuteTime = now;
            }
            if (now < lastExecuteTime + interval * 1000) {
                return;
            }
            if (executing) {
                return;
            }
            // Both are set before the thread starts, so the interval is counted from the start of
            // a run, not from its end.
            executing = true;
            lastExecuteTime = now;
            if (traceId != null && !traceId.equalsIgnoreCase("")) {
                Log.i(TAG, "run once policy execute unit: " + interval + ", traceId: " + traceId);
            } else {
                Log.i(TAG, "run policy execute unit: " + interval );

            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Spreads the targets over the interval, held between 500 and 10000 ms.
                    // Example: 600 s over 40 targets gives 15000, cut to 10000; 600 s over 2000
                    // targets gives 300, raised to 500.
                    int detectInterval = interval * 1000 / list.size();
                    if (detectInterval < 500) {
                        detectInterval = 500;
                    }
                    if (detectInterval > 10000) {
                        detectInterval = 10000;
                    }
                    for (int i = 0; i < list.size(); i++) {
                        Target t = list.get(i);
                        try {
                            // A target with several items uses one chosen at random on each run.
                            String host = t.items.get(0);
                            if (t.items.size() > 1) {
                                Random r = new Random();
                                int index = r.nextInt(t.items.size());
                                host = t.items.get(index);
                            }
                            if(traceId != null && !traceId.equalsIgnoreCase("")) {
                            Log.i(TAG, "start detect " + host + "(at " + i + ") by protool " + t.protocol + " with interval " + detectInterval + " with traceId: " + traceId);
                            } else {
                                Log.i(TAG, "start detect " + host + "(at " + i + ") by protool " + t.protocol + " with interval " + detectInterval);
                            }

                            // system report扩展
                            JSONObject context = null;
                            // The extra context is attached only for "system" reports that also
                            // carry a non-empty ipaAid.
                            if (t.ipaAid != null && !t.ipaAid.equalsIgnoreCase("") && t.reportType != null && t.reportType.equalsIgnoreCase("system")) {
                                context = new JSONObject();
                                context.put("ipaAid", t.ipaAid);
                                context.put("reportType", t.reportType);
                            }
                            // Every branch sets prefer, source "policy", and for one-off runs with
                            // a traceId the task id plus source "oncePolicy", before starting the
                            // detection.
                            switch (t.protocol.toLowerCase()) {
                                case "mtr":
                                    DetectConfig mc = new MtrConfig(null, host, 30, 1, 10, 1000, null, context);
                                    mc.prefer = t.prefer;
                                    mc.src = "policy";
                                    if (traceId != null && !traceId.equalsIgnoreCase("")) {
                                        mc.taskId = traceId;
                                        mc.src = "oncePolicy";
                                    }
                                    mc.setMultiplePortsDetect(t.multiPort);
                                    Diagnosis.startMtr((MtrConfig) mc);
                                    break;
                                case "tcp":
                                case "tcpping":
                                    int port = 443;
                                    if (host.startsWith("[")) {
                                        String[] ss = host.split("\\[|\\]\\:");
                                        if (ss.length < 3) {
                                            // This continue also skips the sleep, so the next
                                            // target starts at once.
                                            continue;
                                        }
                                        host = ss[1];
                                        port = Integer.parseInt(ss[2]);
                                    } else {
                                        String[] ss = host.split(":");
                                        host = ss[0];
                                        port = Integer.parseInt(ss[1]);
                                    }
                                    DetectConfig tc = new TcpPingConfig(null, host, port, 10, 1000, null, context);
                                    tc.prefer = t.prefer;
                                    tc.src = "policy";
                                    if (traceId != null && !traceId.equalsIgnoreCase("")) {
                                        tc.taskId = traceId;
                                        tc.src = "oncePolicy";
                                    }
                                    tc.setMultiplePortsDetect(t.multiPort);
                                    Diagnosis.startTcpPing((TcpPingConfig) tc);
                                    break;
                                case "udp":
                                    int udpport;
                                    String payload;
                                    if (host.startsWith("[")) {
                                        String[] ss = host.split("\\[|\\]\\:");
                                        if (ss.length < 3) {
                                            continue;
                                        }
                                        host = ss[1];
                                        String[] portpayload = ss[2].split("\\|");
                                        udpport = Integer.parseInt(portpayload[0]);
                                        payload = portpayload[1];
                                    } else {
                                        String[] ss = host.split(":");
                                        host = ss[0];
                                        String[] portpayload = ss[1].split("\\|");
                                        udpport = Integer.parseInt(portpayload[0]);
                                        payload = portpayload[1];
                                    }
                                    DetectConfig uc = new UdpDetectConfig(null, host, udpport, payload, 10, 1000, null, context);
                                    uc.prefer = t.prefer;
                                    uc.src = "policy";
                                    if (traceId != null && !traceId.equalsIgnoreCase("")) {
                                        uc.taskId = traceId;
                                        uc.src = "oncePolicy";
                                    }
                                    uc.setMultiplePortsDetect(t.multiPort);
                                    Diagnosis.startUdpDetect((UdpDetectConfig) uc);
                                    break;
                                case "dns":
                                case "dnsa":
                                case "dnsaaaa":
                                    // "dns" and "dnsa" both query A records; only "dnsaaaa"
                                    // queries AAAA.
                                    String typ = "A";
                                    if (t.protocol.equalsIgnoreCase("dnsaaaa")) {
                                        typ = "AAAA";
                                    }
                                    DetectConfig dc = new DnsConfig(null, null, host, typ, 3000, null, context);
                                    dc.prefer = t.prefer;
                                    dc.src = "policy";
                                    if (traceId != null && !traceId.equalsIgnoreCase("")) {
                                        dc.taskId = traceId;
                                        dc.src = "oncePolicy";
                                    }
                                    dc.setMultiplePortsDetect(t.multiPort);
                                    Diagnosis.startDns((DnsConfig) dc);
                                    break;
                                case "http":
                                case "httpping":
                                    // Here host is the full URL, kept whole by Destination for
                                    // http targets.
                                    DetectConfig hc = new HttpConfig(null, host, null, null, context);
                                    hc.prefer = t.prefer;
                                    hc.src = "policy";
                                    if (traceId != null && !traceId.equalsIgnoreCase("")) {
                                        hc.taskId = traceId;
                                        hc.src = "oncePolicy";
                                    }
                                    hc.setMultiplePortsDetect(t.multiPort);
                                    Diagnosis.startHttpPing((HttpConfig) hc);
                                    break;
                                case "ping": // ping task
                                    DetectConfig pc = new PingConfig(null, host, 16, 10, 1000, null, context);
                                    pc.prefer = t.prefer;
                                    pc.src = "policy";
                                    if (traceId != null && !traceId.equalsIgnoreCase("")) {
                                        pc.taskId = traceId;
                                        pc.src = "oncePolicy";
                                    }
                                    pc.setMultiplePortsDetect(t.multiPort);
                                    Diagnosis.startPing((PingConfig) pc);
                                    break;
                                default:
                                    // An unknown protocol is only logged; the sleep below still
                                    // spaces it like any other target.
                                    Log.e(TAG, "protocol: " + t.protocol + " no recognize");
                                    break;
                            }
                            // Waits after each started detection, so detections are spread across
                            // the interval.
                            Thread.sleep(detectInterval);
                        } catch (Throwable t1) {
                            // A target that fails to parse, for example a bad port number, is
                            // skipped together with its sleep, and the loop goes on.
                            t1.printStackTrace();
                        }
                    }
                    // Cleared only after all targets have been handled, so the next execute call
                    // can start a new run once the interval has passed.
                    executing = false;
                }
            }).start();
        }
    }

    public static void executeBusinessPolicy(BusinessPolicy policy) {
        // Nothing runs when the switcher is off or no destination survived filtering. Otherwise
        // each unit decides for itself whether it is due, so calling this again and again drives
        // the recurring runs.
        if (!policy.switcher) {
            return;
        }
        if (policy.destinations.size() <= 0) {
            return;
        }
        Iterator<Integer> keys = policy.executeMap.keySet().iterator();
        while (keys.hasNext()) {
            PolicyExecuteUnit peu = policy.executeMap.get(keys.next());
            peu.execute();
        }
    }
}
