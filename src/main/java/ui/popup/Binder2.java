/*
 * Single-method interface taking an anchor and a popup, returning a Binder2 of the same types.
 */
package ui.popup;

public interface Binder2<T extends Anchorable<? extends PopupElement>, U extends PopupElement> {

    Binder2<T, U> bind(T anchor, U popup);
}
