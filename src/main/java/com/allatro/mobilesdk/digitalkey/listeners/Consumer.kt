/*
 * Single-method callback that receives one value and can be written as a Kotlin lambda.
 */
package com.allatro.mobilesdk.digitalkey.listeners

fun interface Consumer<T> {
    fun accept(value: T)
}
