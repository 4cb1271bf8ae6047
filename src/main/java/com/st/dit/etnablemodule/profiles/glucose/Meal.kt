/*
 * Meal states coded as the ordinal plus one, from prePrandial as 1 to bedTime as 5.
 */
package com.st.dit.etnablemodule.profiles.glucose

enum class Meal {
    prePrandial,
    postPrandial,
    fasting,
    casual,
    bedTime;


    fun toByte(): Byte = (ordinal + 1).toByte()

}
