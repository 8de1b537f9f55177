// Stand-in for the vendor SDK's native library (the body of com.valroro.sdk.Rfnet's native methods),
// as a Robolectric shadow: the real library is not part of this tree.
package com.valroro.stub;

import com.valroro.sdk.Rfnet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Rfnet.class)
public class ShadowRfnet {
    @Implementation
    public int wgetHttpSend(Rfnet.HttpSendData data) {
        return WgetHttp.send(data);
    }
}
