/*
 * A key function that returns null for every item, whatever it is passed.
 */
package com.quavero.accel.ui

object NullItemKey : Function1<Any?, Any?> { override fun invoke(item: Any?): Any? = null }
