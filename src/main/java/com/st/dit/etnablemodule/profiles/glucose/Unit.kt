/*
 * Concentration units, each carrying its display string in symbol.
 */
package com.st.dit.etnablemodule.profiles.glucose

enum class Unit(val symbol: String) {
    kg("kg/L"),
    mol("mol/L")
}
