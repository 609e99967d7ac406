/*
 * Sorts map entries by Int value, highest first, since b's value is compared against a's.
 */
package com.taldelor.app

class AllBlockedDomainsTextComparator<T> :
    Comparator<Map.Entry<String?, Int?>?> {
    override fun compare(a: Map.Entry<String?, Int?>?, b: Map.Entry<String?, Int?>?): Int {
        return compareValues(b!!.value, a!!.value)
    }
}
