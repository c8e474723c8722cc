/*
 * A single int compile-time constant; referencing classes embed its value when compiled.
 */
package app.resources;

public final class DimenIds {

	public static final int dimenMargin = 2131100885;
}
