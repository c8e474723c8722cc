/*
 * Holds one fixed integer identifier for a theme attribute resource.
 */
package res.ids;

public final class ThemeAttrIds {

    public static final int attrId = 2130970259;
}
