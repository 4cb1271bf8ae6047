/*
 * Supplies the BLEService subclass the app should use, returning ApplicationBLEService's class,
 * not an instance.
 */
package com.st.dit.stbletoolbox.services

import com.st.dit.etnablemodule.services.ApplicationBLEService
import com.st.dit.etnablemodule.services.BLEService

class BluetoothServiceFactory {
	companion object {
		fun create(): Class<out BLEService> {
			return ApplicationBLEService::class.java
		}
	}
}
