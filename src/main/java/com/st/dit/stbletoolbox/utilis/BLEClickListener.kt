/*
 * Gates view clicks on Bluetooth being switched on. Subclasses implement bleClick, which runs only
 * when the default adapter reports it is enabled. Otherwise a dialog offers to open the system
 * request to enable Bluetooth.
 */
package com.st.dit.stbletoolbox.utilis

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.st.dit.etnamodule.utils.EtnaClickListener
import com.st.dit.stbletoolbox.R

abstract class BLEClickListener(val context: Context) : EtnaClickListener() {

	abstract fun bleClick(v: View)

	override fun etnaClick(v: View) {
		if (bleIsEnabled)
			bleClick(v)
		else
			requestBLEActivation()
	}

	/**
	 * This function checks whether BLE is enabled
	 */
	private val bleIsEnabled: Boolean
		get() {
			val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
			// A device with no Bluetooth adapter gives null here and counts as disabled, so it
			// always gets the dialog.
			return bluetoothAdapter?.isEnabled ?: false
		}

	/**
	 * This function asks the user to activate BLE
	 */
	private fun requestBLEActivation() {
		val builder = AlertDialog.Builder(context, R.style.Etna_AlertTheme)
		builder.setTitle(context.getString(R.string.attention))
		builder.setMessage(context.getString(R.string.ask_for_bluetooth))
		builder.setPositiveButton(context.getString(R.string.ok)) { _, _ ->
			val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
			// The original click is not replayed after Bluetooth is enabled; the user has to click
			// again.
			context.startActivity(intent)
		}
		builder.setNegativeButton(context.getString(R.string.cancel)) { dialog, _ -> dialog.dismiss() }
		builder.show()
	}
}
