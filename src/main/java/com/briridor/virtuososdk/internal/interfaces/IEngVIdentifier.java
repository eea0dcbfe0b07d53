/*
 * Adds setters for uuid, type and id to the client identifier, and stores a client provider
 * authority string alongside them.
 */
package com.briridor.virtuososdk.internal.interfaces;

import com.briridor.virtuososdk.client.IIdentifier;

/**
 * @hide
 */

public interface IEngVIdentifier extends IIdentifier {

    public void setUuid(String uuid);
    public void setType(int type);
    
    public void setId(int id);

    public String clientProviderAuth();
    public void setClientProviderAuth(String clientProviderAuth);
}
