package com.briridor.virtuososdk.internal.interfaces;

/**
 * Object for committing settings
 */
public interface IPersistable {

    /**
     * Commit all changes
     */
    public void persist();

}
