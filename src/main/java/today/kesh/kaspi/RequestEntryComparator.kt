/*
 * Orders map entries only by their string keys in natural String order, so values never affect the
 * order.
 */
package today.kesh.kaspi

import kotlin.comparisons.compareValues

class RequestEntryComparator<T>: Comparator<Map.Entry<String, *>> {
    override fun compare(o1: Map.Entry<String, *>, o2: Map.Entry<String, *>): Int {
        return compareValues(o1.key, o2.key)
    }
}
