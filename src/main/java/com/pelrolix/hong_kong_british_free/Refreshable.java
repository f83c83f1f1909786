/*
 * Declares a single no-argument refresh() callback for implementing classes.
 */
package com.pelrolix.hong_kong_british_free;

public interface Refreshable {
	public void refresh();
}
