package com.briridor.virtuososdk.client.extensions;

/**
 * Class to hold all common extensions classes and constants.
 */
final public class Common
{
    /**
     * Bit flags that identify individual settings. The private constructor prevents instances.
     */
    public static final class SettingFlag
    {
        private SettingFlag(){};
        /**
         * Setting flag bit for the download throttle, which is set via
         * {@link PrivateVirtuoso#setDownloadThrottle(int)}
         */
        public static final int SETTING_THROTTLE_DOWNLOAD = 0x1000;

    }
    private Common() {}

}
