/* Stand-in for the SLS Android SDK (see SLSAndroid): where and as whom records are sent. */
package com.aliyun.sls.android.core.configuration;

public class Credentials {
    public String instanceId;
    public String endpoint;
    public String project;
    public String accessKeyId;
    public String accessKeySecret;
    public String securityToken;
    public NetworkDiagnosisCredentials networkDiagnosisCredentials;

    public NetworkDiagnosisCredentials getNetworkDiagnosisCredentials() {
        if (networkDiagnosisCredentials == null) {
            networkDiagnosisCredentials = new NetworkDiagnosisCredentials();
        }
        return networkDiagnosisCredentials;
    }

    public static class NetworkDiagnosisCredentials {
        public String secretKey;
        public String endpoint;
        public String project;
        public String accessKeyId;
        public String accessKeySecret;
        public String securityToken;
    }
}
