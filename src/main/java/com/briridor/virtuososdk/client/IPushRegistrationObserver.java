package com.briridor.virtuososdk.client;

/**
 * Told whether the push service is available.
 */
public interface IPushRegistrationObserver {

    /**
     * @param pushService the push service, one of {@link com.briridor.virtuososdk.Common.PushService}
     * @param errorCode the availability code of the service, -1 if none
     */
    public void onServiceAvailabilityResponse(int pushService, int errorCode);
}
