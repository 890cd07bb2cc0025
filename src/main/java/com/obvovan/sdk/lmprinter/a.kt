/*
 * Keeps the given print settings object in a public, Java-visible field.
 */
package com.obvovan.sdk.lmprinter

class a(printSettings: Any) {
    @JvmField
    val a: Any = printSettings
}
