package com.obmelia.drmagent;

/**
 * Permissions a right can grant. The native permission id is the ordinal plus one, so the order of
 * the constants must not change.
 */
public enum DRMPermission {
	/** Native permission id 1. */
	PLAY
}
