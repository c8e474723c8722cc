/*
 * Two consecutive compile-time int constants, copied into referencing classes when compiled.
 */
package app.resources;

/**
 * 资源ID
 */
public final class LayoutIds {

    public static final int layoutFirst = 2130903053;
    public static final int layoutSecond = 2130903054;
}
