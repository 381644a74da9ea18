// Stand-in for the IMA SDK's com.google.ads.interactivemedia.v3.api.AdEvent (an ad service's
// events): plain stand-in. The stand-in ad service serves no ads, so no event is ever raised.
package com.google.ads.interactivemedia.v3.api;

public interface AdEvent {

    enum AdEventType {
        SKIPPED, ALL_ADS_COMPLETED, SKIPPABLE_STATE_CHANGED
    }

    interface AdEventListener {
        void onAdEvent(AdEvent adEvent);
    }

    AdEventType getType();
}
