/*
 * Declares string-keyed map types and their value records for Gson, with SerializedName pinning
 * each JSON field name.
 */
package com.st.dit.etnablemodule.utils

import com.google.gson.annotations.SerializedName

@Suppress("ClassName")
object MapTypes {
    class ManufacturerMap : HashMap<String, ManufacturerForMap>()
    class ServiceMap : HashMap<String, ServiceForMap>()
    class CharacteristicsMap : HashMap<String, CharacteristicForMap>()
    class CompaniesMap : HashMap<String, CompanyForMap>()

    data class ManufacturerForMap(
        @SerializedName("name") val name: String?,
        @SerializedName("isUndefined") val isUndefined: Boolean
    )

    /**
     * Plain class, not data class, so equality is by reference and no copy or toString is
     * generated.
     */
    class ServiceForMap(@SerializedName("name") val name: String?)
    data class CharacteristicForMap(@SerializedName("name") val name: String?)
    data class CompanyForMap(@SerializedName("name") val name: String?)
}
