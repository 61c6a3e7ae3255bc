// Stand-in for the device's Google Play services advertising-id service, which this machine lacks:
// a Robolectric shadow of AdvertisingIdClient.getAdvertisingIdInfo. The system property
// ad.tracking.limited (true or false) sets the limit-ad-tracking flag of the Info it returns;
// unset, it throws as the real client does on a device without Play services.
package com.evdetor.quickdailymotionsearch;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AdvertisingIdClient.class)
public class ShadowAdvertisingIdClient {
    @Implementation
    public static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context)
            throws GooglePlayServicesNotAvailableException {
        // Returns a fixed id and lacks the real client's check that throws when called on the main
        // thread.
        String limited = System.getProperty("ad.tracking.limited");
        if (limited == null) {
            throw new GooglePlayServicesNotAvailableException(1);
        }
        return new AdvertisingIdClient.Info("00000000-0000-0000-0000-000000000000", Boolean.parseBoolean(limited));
    }
}
