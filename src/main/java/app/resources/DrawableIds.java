/*
 * One static final int constant with a literal value, fixed at compile time.
 */
package app.resources;

public final class DrawableIds {

	public static final int drawableIcon = 2131231572;
}
