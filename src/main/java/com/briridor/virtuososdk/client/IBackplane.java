package com.briridor.virtuososdk.client;

/**
 * Manages this device and the account's other devices on the backplane.
 */
public interface IBackplane {

    /**
     * Receives the device list.
     */
    public interface IBackplaneDevicesObserver {

        /**
         * @param devices the devices of the account, empty on failure
         */
        public void backplaneDevicesComplete(IBackplaneDevice[] devices);
    }

    /**
     * @return the backplane settings
     */
    public IBackplaneSettings getSettings();

    /**
     * Changes the nickname of this device.
     * @param nickname the new nickname
     * @throws BackplaneException if the SDK is not registered
     */
    public void changeNickname(String nickname) throws BackplaneException;

    /**
     * Enables or disables downloads on this device.
     * @param enable true to enable
     * @throws BackplaneException if the SDK is not registered
     */
    public void changeDownloadEnablement(boolean enable) throws BackplaneException;

    /**
     * Changes the nickname of a device.
     * @param nickname the new nickname
     * @param device the device, null for this device
     * @throws BackplaneException if the SDK is not registered
     */
    public void changeNickname(String nickname, IBackplaneDevice device) throws BackplaneException;

    /**
     * Enables or disables downloads on a device.
     * @param enable true to enable
     * @param device the device, null for this device
     * @throws BackplaneException if the SDK is not registered
     */
    public void changeDownloadEnablement(boolean enable, IBackplaneDevice device) throws BackplaneException;

    /**
     * Unregisters another device.
     * @param device the device
     * @throws BackplaneException if the SDK is not registered or the device is this one
     */
    public void unregisterDevice(IBackplaneDevice device) throws BackplaneException;

    /**
     * Syncs with the backplane.
     * @throws BackplaneException if the SDK is not registered
     */
    public void sync() throws BackplaneException;

    /**
     * Unregisters this device.
     * @throws BackplaneException if the SDK is not registered
     */
    public void unregister() throws BackplaneException;

    /**
     * @return the time of the last authentication, in seconds
     */
    public long getLastAuthentication();

    /**
     * @return the authentication status, one of {@link com.briridor.virtuososdk.Common.AuthenticationStatus}
     */
    public int getAuthenticationStatus();

    /**
     * Fetches the devices of the account.
     * @param observer receives the devices on a background thread
     * @throws BackplaneException if the SDK is not registered
     */
    public void getDevices(IBackplaneDevicesObserver observer) throws BackplaneException;
}
