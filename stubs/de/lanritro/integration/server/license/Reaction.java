// Stand-in for the integration server's API: what the server does when a licence check fails.
package de.lanritro.integration.server.license;

public enum Reaction {
	// log the violation and go on
	Log
}
