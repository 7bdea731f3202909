/*
 * Declares a single method that takes any number of untyped arguments.
 */
package com.brisaria.kelloggs.app;

public interface ExecuteWithAsync {
	void goAsync(Object... args);
}
