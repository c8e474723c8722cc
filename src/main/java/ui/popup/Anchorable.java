/*
 * Method-free marker interface, parameterized by a PopupElement subtype.
 */
package ui.popup;

public interface Anchorable<T extends PopupElement> {
}
