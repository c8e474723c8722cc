/*
 * Declares no members; only an empty companion object is present.
 */
package app.carkey.flow

abstract class FlowConstants {

    companion object
}
