/*
 * Storage contract for raw config text together with its version and a force-update flag.
 */
package com.solrafen.norranex.application.configloader;

public interface ConfigCache {
	void store(String config, ConfigVersion version, boolean forceUpdate);
	String restore();
	boolean isEmpty();
	void clear();
	ConfigVersion getVersion();
}
