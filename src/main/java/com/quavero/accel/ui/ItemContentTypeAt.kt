/*
 * Turns a per-item content-type function into an index-based one over the given list.
 */
package com.quavero.accel.ui

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
