/*
 * Turns a per-item key function into an index-based one over the list.
 */
package com.quavero.accel.ui

class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
