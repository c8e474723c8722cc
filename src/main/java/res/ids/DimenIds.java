/*
 * Holds three fixed integer resource identifiers for dimensions, referenced by name.
 */
package res.ids;

public final class DimenIds {

    public static final int startDimen = 2131166551;

    public static final int middleDimen = 2131166552;

    public static final int endDimen = 2131166553;
}
