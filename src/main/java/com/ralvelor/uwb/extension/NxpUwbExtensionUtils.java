/*
 * An empty final class that declares no members and holds no state.
 */
package com.ralvelor.uwb.extension;

public final class NxpUwbExtensionUtils {
}
