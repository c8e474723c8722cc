/*
 * Wraps the policy lookup as a String-to-BitSet function object.
 */
package com.oplus.cardigitalkey.dkf.manager

import java.util.BitSet

private object UserAuthPolicyLambda : (String) -> BitSet {
    override fun invoke(digitalId: String) = CarKeyUAManager.getUserAuthPolicy(digitalId)
}
