/*
 * Lets statemachine code name the platform IState without its package.
 */
package statemachine

typealias IState = com.android.internal.util.IState
