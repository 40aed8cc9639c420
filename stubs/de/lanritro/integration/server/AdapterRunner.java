// Stand-in for the integration server: does the server's part for one run of one operation.
// Usage: AdapterRunner OPERATION FILE.xml
package de.lanritro.integration.server;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.x4.adapter.workingTimeCalculator.WorkingTimeCalculator;

public final class AdapterRunner {
	private static final Logger logger = LoggerFactory.getLogger(AdapterRunner.class);

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: AdapterRunner OPERATION FILE.xml");
			System.exit(2);
		}
		Adapter adapter = new WorkingTimeCalculator();

		// No licence can be had here, so the licence check always refuses and the adapter's
		// reaction applies. Log, the only reaction there is, logs the violation and goes on.
		RequiresLicense license = adapter.getClass().getAnnotation(RequiresLicense.class);
		if (license != null) {
			logger.warn("no licence for {}: reaction {}", adapter.getClass().getName(), license.violationReaction());
		}

		Method operation = null;
		for (Method method : adapter.getClass().getMethods()) {
			AdapterOperation annotation = method.getAnnotation(AdapterOperation.class);
			if (annotation != null && annotation.name().equals(args[0])) {
				operation = method;
			}
		}
		if (operation == null) {
			System.err.println("unknown operation: " + args[0]);
			System.exit(1);
		}

		Status status = new Status();
		adapter.init(status, 1L);
		X4Document result = (X4Document) operation.invoke(adapter, new X4Document(Files.readString(Path.of(args[1]))));
		System.out.println(result.getAsString());
		System.out.println("status: " + (status.isError() ? "error" : "ok"));
		adapter.cleanup();
	}
}
