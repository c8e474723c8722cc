/*
 * Two compile-time int constants; referencing classes must be recompiled after either changes.
 */
package app.resources;

public final class StringIds {

	public static final int stringTitle = 2131755045;
	public static final int stringMessage = 2131755096;
}
