/*
 * Gives access to the LifecycleSource for observing lifecycle events.
 */
package app.lifecycle

interface LifecycleProvider {
    val lifecycle: LifecycleSource
}
