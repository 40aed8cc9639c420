// Stand-in for the integration server's API: the exception that init and cleanup may throw.
package de.lanritro.integration.adapter.core;

public class AdapterException extends Exception {
}
