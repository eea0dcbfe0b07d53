package com.briridor.virtuososdk.utility;

/**
 * Names the internet provider of a network that is not a cellular one.
 *<p>
 * The provider would be found by contacting an outside host; this SDK contacts none, so no provider is known.
 */
public class Pinger {

	public Pinger() {
	}

	/**
	 * The name of the internet provider of the current network.
	 * @return the provider name, or null if it is not known
	 */
	public String providerfromPing() {
		return null;
	}
}
