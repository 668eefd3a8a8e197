/*
 * Reads a classpath properties resource once, when the class is first used, into a plain string
 * map that callers read by key; a missing resource gives an empty map.
 */
package com.velvano.natdiagnotor.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Gives the application settings by key. They are read once from appsettings.properties on the
 * classpath.
 */
public class ConfigurationManager {

	public static final Map<String, String> AppSettings = load("/appsettings.properties");

	private static Map<String, String> load(String resource) {
		Properties props = new Properties();
		try (InputStream in = ConfigurationManager.class.getResourceAsStream(resource)) {
			// getResourceAsStream gives null for an absent resource, so loading is skipped and
			// every lookup returns null.
			if (in != null)
				props.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read " + resource, e);
		}
		Map<String, String> settings = new HashMap<String, String>();
		for (String key : props.stringPropertyNames())
			settings.put(key, props.getProperty(key));
		return settings;
	}
}
