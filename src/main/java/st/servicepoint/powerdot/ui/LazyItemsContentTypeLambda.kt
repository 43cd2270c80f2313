/*
 * Adapts a per-item contentType function to the index-based form lazy lists call.
 */
package st.servicepoint.powerdot.ui

class LazyItemsContentTypeLambda(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
