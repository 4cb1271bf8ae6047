package com.st.dit.etnablemodule.exceptions

/** Exception for not finding a Device */
class DeviceNotFoundException(macAddress:String):Exception("Peripheral with macAddress $macAddress not found")
