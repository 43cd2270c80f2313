package st.servicepoint.powerdot.ui

// Default key for lazy items: no explicit key.
object LazyItemsNullKey : (Any?) -> Nothing? {
    /**
     * A null key makes the lazy list fall back to position-based keys.
     */
    override fun invoke(it: Any?) = null
}
