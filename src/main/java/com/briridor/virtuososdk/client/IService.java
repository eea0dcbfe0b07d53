package com.briridor.virtuososdk.client;

/**
 * Connects to the download service and controls it.
 */
public interface IService {

    /**
     * Follows the connection to the service.
     */
    public interface IConnectionObserver {

        /**
         * The service is connected.
         */
        public void connected();

        /**
         * The service is disconnected.
         */
        public void disconnected();
    }

    /**
     * Binds the service.
     * @return true if the bind was accepted
     */
    public boolean bind();

    /**
     * Unbinds the service.
     */
    public void unbind();

    /**
     * @return true if the service is bound
     */
    public boolean isBound();

    /**
     * @return the engine status, one of {@link com.briridor.virtuososdk.Common.EngineStatus}
     * @throws ServiceException if the service cannot be reached
     */
    public int getStatus() throws ServiceException;

    /**
     * Pauses downloads.
     * @throws ServiceException if the service cannot be reached
     */
    public void pauseDownloads() throws ServiceException;

    /**
     * Resumes downloads.
     * @throws ServiceException if the service cannot be reached
     */
    public void resumeDownloads() throws ServiceException;

    /**
     * @return the throughput since the engine started
     * @throws ServiceException if the service cannot be reached
     */
    public double getOverallThroughput() throws ServiceException;

    /**
     * @return the throughput over the recent window
     * @throws ServiceException if the service cannot be reached
     */
    public double getWindowedThroughput() throws ServiceException;

    /**
     * @return the throughput of the current download
     * @throws ServiceException if the service cannot be reached
     */
    public double getCurrentThroughput() throws ServiceException;

    /**
     * @param observer told of connection changes
     */
    public void setConnectionObserver(IConnectionObserver observer);
}
