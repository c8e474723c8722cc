/*
 * Declares an empty abstract base type with no members.
 */
package com.oplus.cardigitalkey.dkf.task.base

abstract class BaseTask {

}
