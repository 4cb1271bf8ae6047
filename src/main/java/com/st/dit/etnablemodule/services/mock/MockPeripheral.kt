package com.st.dit.etnablemodule.services.mock

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import com.st.dit.etnablemodule.entities.AdvertisementData
import com.st.dit.etnablemodule.entities.Characteristic
import com.st.dit.etnablemodule.entities.Descriptor
import com.st.dit.etnablemodule.entities.Peripheral
import kotlin.random.Random
import kotlin.random.nextInt
import kotlin.ranges.IntRange

// ============================================================================================================================================================================
// == Peripheral MOCK Object ==================================================================================================================================================
// ============================================================================================================================================================================
open class MockPeripheral(
	macAddress: String,
	name: String?,
	rssiValue: Int,
	isConnectable: Boolean,
	manufacturersIDs: List<String>,
	advertisementData: AdvertisementData? = null
) : Peripheral(
	macAddress,
	name,
	rssiValue,
	Peripheral.Status(isConnectable, BluetoothProfile.STATE_DISCONNECTED, BluetoothDevice.BOND_NONE),
	manufacturersIDs,
	advertisementData
) {

	// Public Methods -----------------------------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Simulate a connection
	 */
	fun connect() {
		// Jumps straight to state 2 with no intermediate value, and does not look at the
		// connectable flag passed to the constructor.
		status.state = BluetoothProfile.STATE_CONNECTED
	}

	/**
	 * SImulate a disconnection
	 */
	fun disconnect() {
		// Returns to state 0 whatever the current state is, so calling it twice or before
		// connect() is harmless.
		status.state = BluetoothProfile.STATE_DISCONNECTED
	}

	/**
	 * Get the value time interval fot a characteristic
	 *
	 * @param characteristic Involved characteristic for the interval
	 * @return Integer for value time interval
	 */
	fun getScheduleTimeInterval(characteristic: Characteristic) = Random.nextInt(getScheduleTimeIntervalRange(characteristic))

	// Overridable Methods ------------------------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Get the range of time interval allowed to generate a characteristic value
	 *
	 * @param characteristic Involved characteristic
	 * @return Value range in ms. Default is 100ms...1.5sec
	 */
	open fun getScheduleTimeIntervalRange(characteristic: Characteristic) = IntRange(100, 1500)

	/**
	 * Default generation of characteristic.
	 * Inheritance class MUST implements this method to generate its own characteristic
	 *
	 * @param serviceId Service ID involved
	 * @return Empty List<Characteristic>
	 */
	open fun generateCharacteristics(serviceId: String): List<Characteristic> = emptyList()

	/**
	 * Default generation of descriptor.
	 * Inheritance class MUST implements this method to generate its own descriptors
	 *
	 * @param characteristicId Characteristic ID involved
	 * @return Empty List<Descriptor>
	 */
	open fun generateDescriptors(characteristicId: String): List<Descriptor> = emptyList()

	/**
	 * Update the value of a characteristic since timer
	 * Inheritance class MUST implements this method to handle its own characteristic
	 *
	 * @param characteristic Involved characteristic
	 */
	open fun updateValue(characteristic: Characteristic) = Unit

	/**
	 * Update the value of a descriptor
	 * Inheritance class MUST implements this method to handle its Descriptor
	 *
	 * @param descriptor Involved descriptor
	 */
	open fun updateValue(descriptor: Descriptor) = Unit

	/**
	 * Simulate the reception of some bytes written by the remote party
	 * Inheritance class MUST override this method to handle its characteristic/s
	 *
	 * @param characteristic Involved characteristic
	 */
	open fun willWriting(characteristic: Characteristic) = Unit
}
// ============================================================================================================================================================================
