/*
 * Customizes the inherited string conversion. RSSI values print as their bare value, and UUIDs
 * print through baseUUID. Non-empty hash maps keyed by ContextKey print as a braced list ordered
 * by ordinal. Anything else goes to the parent's doToString.
 */
package com.st.dit.stbletoolbox.utilis

import com.st.dit.etnablemodule.RSSI
import com.st.dit.etnablemodule.extensions.baseUUID
import com.st.dit.etnamodule.utils.EtnaStringUtils
import com.st.dit.stbletoolbox.common.ApplicationBLEEventTracer
import java.util.UUID

open class StringUtils: EtnaStringUtils() {

	override fun convertToString(element: Any) : String  {
		if(element is RSSI)
			return element.value.toString()
		return doToString(element,0)
	}

	override fun doToString(element: Any,level:Int): String {
		if(element is UUID)
			return element.baseUUID()
		if((element is HashMap<*, *>) && element.isNotEmpty()){
			// The first entry's key alone decides the branch for the whole map.
			val key = element.entries.first().key
			if(key is ApplicationBLEEventTracer.ContextKey){
				val contextMap= element as HashMap<ApplicationBLEEventTracer.ContextKey, Any?>
				// Each pair renders as "id: value". A null value leaves the text after the colon
				// empty, and both sides are converted one level deeper.
				return contextMap.toSortedMap(compareBy { it.ordinal}).entries.map { x -> "${doToString(x.key.id,level + 1)}: ${if(x.value != null) doToString(x.value!!,level + 1) else ""}"}.joinToString().let { x -> "{"+x+"}"}
			}
		}

		return super.doToString(element, level)
	}

	companion object {
		private const val MAX_LEVELS = 50
	}
}
