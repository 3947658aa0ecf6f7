/* Stand-in for the SLS Android SDK (see SLSAndroid): the result callback of a send. */
package com.aliyun.sls.android.core.sender;

import com.aliyun.sls.android.producer.LogProducerResult;

public class Sender {
    public interface Callback {
        void onCall(String requestId, LogProducerResult result);
    }
}
