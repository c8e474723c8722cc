/*
 * One compile-time int constant; its value is embedded in each class using it.
 */
package app.resources;

public final class ViewIds {

	public static final int viewContainer = 2131361815;
}
