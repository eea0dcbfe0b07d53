package com.briridor.virtuososdk.internal.interfaces;

/**
 * Object for resetting settings
 */
public interface IResettable {

    /**
     * Reset all settings to default
     * @return save object
     */
    public IPersistable reset();

}
