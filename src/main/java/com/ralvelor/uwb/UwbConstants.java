/*
 * Declares an empty final class with no constants or methods.
 */
package com.ralvelor.uwb;

public final class UwbConstants {
}
