package com.oracle.glcm.patch.auto.product;

/**
 * This class contains the instance properties.
 */
public enum InstanceProperties {
	
	/**
	 * Names are used through name() as instance property keys, so renaming a constant changes the
	 * stored key.
	 */
	hostId,
	homeId,
	domainId,
	serverIds,
	nodemanagerId,
	isAdminServer,
	/**
	 * Set to "true" only after all other properties are written.
	 */
	InstancePropertiesLoaded
}
