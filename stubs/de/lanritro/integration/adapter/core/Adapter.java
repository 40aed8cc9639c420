// Stand-in for the integration server's API: what the server calls on every adapter it loads.
package de.lanritro.integration.adapter.core;

public interface Adapter {
	void init(Status status, long actionId) throws AdapterException;

	void cleanup() throws AdapterException;

	Object getConfigurationBean();
}
