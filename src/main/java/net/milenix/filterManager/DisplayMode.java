/*
 * Enumerates two display modes, a default one and an advanced one.
 */
package net.milenix.filterManager;

public enum DisplayMode {
	DEFAULT_MODE, ADVANCED_MODE;

}
