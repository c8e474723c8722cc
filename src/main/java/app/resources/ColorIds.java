/*
 * Holds one int compile-time constant, inlined into classes that reference it.
 */
package app.resources;

public final class ColorIds {

	public static final int colorBackground = 2131034121;
}
