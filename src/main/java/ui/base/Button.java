/*
 * Empty subclass of ButtonBase, adding no members or behavior of its own.
 */
package ui.base;

public class Button extends ButtonBase {
}
