/*
 * Empty subclass of ViewBase that declares no members of its own.
 */
package ui.base;

public class ButtonBase extends ViewBase {
}
