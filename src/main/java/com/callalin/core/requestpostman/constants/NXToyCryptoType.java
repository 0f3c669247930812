/*
 * Payload encryption types for NXCrypto.encrypt; NONE is the only one.
 */
package com.callalin.core.requestpostman.constants;

public enum NXToyCryptoType {
    NONE
}
