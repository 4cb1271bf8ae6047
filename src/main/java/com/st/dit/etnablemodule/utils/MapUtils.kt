/*
 * Returns a map's stored value for a key, else initItem's result.
 */
package com.st.dit.etnablemodule.utils

class MapUtils<K, T>(private val map: HashMap<K, T>) {
    fun getItem(key: K, initItem: () -> T): T = if (map.containsKey(key)) map[key]!! else initItem()
}
