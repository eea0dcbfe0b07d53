package com.briridor.virtuososdk.client;

/**
 * An SDK event, as broadcast to the application under the extra "notification_event".
 */
public interface IEvent {

    /**
     * @return the time of the event, in seconds
     */
    public long timestamp();

    /**
     * @return the event name
     */
    public String name();

    /**
     * @return the asset id the event concerns
     */
    public String assetId();

    /**
     * @return the string data of the event
     */
    public String stringData();

    /**
     * @return the network bearer at the time of the event
     */
    public String bearer();

    /**
     * @return the provider of the event
     */
    public String provider();

    /**
     * @return the numeric data of the event
     */
    public long numericData();

    /**
     * @return true if the event holds numeric data
     */
    public boolean hasNumericData();

    /**
     * @return true for an application's custom event
     */
    public boolean custom();
}
