// Stand-in for the vendor SDK's native video decoder (the body of com.valroro.sdk.Rfvdec's native methods),
// as a Robolectric shadow: the real library is not part of this tree.
package com.valroro.stub;

import com.valroro.sdk.Rfvdec;

import org.robolectric.annotation.Implements;

@Implements(Rfvdec.class)
public class ShadowRfvdec {
}
