package app.activity;

/**
 * 空模块
 */
public class EmptyModule implements Module {
}
