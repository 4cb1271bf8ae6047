/*
 * Lists carbohydrate kinds; toByte gives each a one-based code, breakfast being 1.
 */
package com.st.dit.etnablemodule.profiles.glucose

enum class CarbohydrateId {
	breakfast,
	lunch,
	dinner,
	snack,
	drink,
	supper,
	brunch;

	@Suppress("UNUSED")
	fun toByte(): Byte {
		return (ordinal.toByte()+1).toByte()
	}
}
