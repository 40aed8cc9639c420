// Stand-in for the integration server's API: the status of one action, which an adapter sets
// to error.
package de.lanritro.integration.adapter.core;

public class Status {
	private boolean error;

	public void setError() {
		error = true;
	}

	public boolean isError() {
		return error;
	}
}
