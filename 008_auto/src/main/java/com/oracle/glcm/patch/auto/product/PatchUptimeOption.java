package com.oracle.glcm.patch.auto.product;

/**
 * Determines the uptime option to use for the patch operation.
 */
public enum PatchUptimeOption {
	NONE,
	ROLLING,
	ONLINE;
	
	/*
	 * Convenience methods for comparison.
	 */
	public boolean isNone() {
		// Enum constants are singletons, so identity comparison is enough.
		return this == NONE;
	}
	
	public boolean isRolling() {
		return this == ROLLING;
	}
	
	public boolean isOnline() {
		return this == ONLINE;
	}
	
	/**
	 * Given two uptime options, determine which of the two has the highest precedence.
	 * The ordering is NONE > ROLLING > ONLINE.
	 *
	 * NONE is always considered the value of highest precedence. When ONLINE and ROLLING
	 * are compared, ROLLING is returned.
	 * 
	 * If both inputs are null, return null; if only one is null, return the other.
	 */
	public static PatchUptimeOption getHighestPrecedence(final PatchUptimeOption option1, final PatchUptimeOption option2) {
		// handle all nulls cases first.
		if ((option1 == null) && (option2 == null))
			return null;
		else if (option1 == null)
			return option2;
		else if (option2 == null)
			return option1;
		// handle all same cases second.
		else if (option1 == option2)
			return option1;
		// NONE always takes precedence
		else if (option1.isNone() || option2.isNone())
			return NONE;
		else
			// at this point we are comparing ONLINE and ROLLING since all other cases have been covered; ROLLING will always have precedence over ONLINE
			return ROLLING;
	}
}
