// Stand-in for the IMA SDK's com.google.ads.interactivemedia.v3.api.AdErrorEvent: plain stand-in.
// The stand-in ad service raises one when an ad request finds no ad, as IMA does.
package com.google.ads.interactivemedia.v3.api;

public interface AdErrorEvent {

    interface AdErrorListener {
        void onAdError(AdErrorEvent adErrorEvent);
    }
}
