package com.briridor.virtuososdk.internal.interfaces.hss;

/**
 * Declares no members, so holders can only pass the parsed manifest along as an opaque value.
 */
public interface IHssManifest {	
}
