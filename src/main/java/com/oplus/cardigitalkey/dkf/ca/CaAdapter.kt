/*
 * Declares the two adapter kinds, TEE and SE, with no further behaviour.
 */
package com.oplus.cardigitalkey.dkf.ca

class CaAdapter {
    enum class AdapterType {
        TEE,
        SE
    }
}
