package st.servicepoint.powerdot.data

/** Wie ein Gerät in der aktuellen Suche auftauchte. */
enum class Quelle { MDNS, RUNDRUF, HAND, VERBUND, HOTSPOT }
