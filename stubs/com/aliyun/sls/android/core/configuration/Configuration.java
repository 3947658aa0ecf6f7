/* Stand-in for the SLS Android SDK (see SLSAndroid): the features asked for at initialize. */
package com.aliyun.sls.android.core.configuration;

public class Configuration {
    public boolean enableCrashReporter;
    public boolean enableBlockDetection;
    public boolean enableNetworkDiagnosis;
}
