package com.zalnoren.mbs.services.useradmin;

import console.Console;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

/** The framework with this bundle, started as the console starts it, in a storage folder of its own. */
class Host {
	final Framework framework;
	final BundleContext bc;

	/** @param properties framework properties as pairs of key and value */
	Host(String... properties) throws Exception {
		Map<String, String> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory(Paths.get("target"), "felix").toString());
		for (int i = 0; i < properties.length; i += 2) {
			config.put(properties[i], properties[i + 1]);
		}
		framework = Console.start(config);
		bc = framework.getBundleContext();
	}

	/** What the console prints for the typed line. */
	String run(String line) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Console.execute(bc, line, new PrintStream(out, true));
		return out.toString();
	}

	<T> T service(Class<T> type) {
		ServiceReference<T> ref = bc.getServiceReference(type);
		return ref == null ? null : bc.getService(ref);
	}

	Bundle bundle(String symbolicName) {
		for (Bundle bundle : bc.getBundles()) {
			if (symbolicName.equals(bundle.getSymbolicName())) {
				return bundle;
			}
		}
		throw new IllegalArgumentException(symbolicName);
	}

	Bundle security() {
		return bundle("com.zalnoren.mbs.security");
	}

	Bundle userAdmin() {
		return bundle("org.apache.felix.useradmin");
	}

	void stop() throws Exception {
		framework.stop();
		framework.waitForStop(10000);
	}
}
