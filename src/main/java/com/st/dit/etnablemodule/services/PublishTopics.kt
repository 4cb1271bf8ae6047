package com.st.dit.etnablemodule.services

/**
 * This class contains all Publish/Subscribe service topics available for the ETNABLE Android's Bluetooth Libraries.
 * Namely:
 *  - BLE Status Changed
 *  - BLE Device Connected
 *  - BLE Device Disconnected
 *  - BLE Device Discovered
 *  - BLE Device Expired
 *  - Ble Service Discovered
 *  - Ble Characteristic Updated
 *  - Ble Characteristic Notification Status Changed
 *  - Ble Characteristic Written
 *  - Ble Descriptor Read
 *  - Ble Bond State Changed
 *  - Ble Phy Updated
 *  - Ble Mtu Updated
 *
 * These topics could be used in order to subscribe or unsubscribe to or from the ETNABLE service(s).
 * These topics could be built using one of the methods available according to the target device/sub-system
 */
class PublishTopics {
    /**
     * Every topic is a plain string whose levels are joined with "/". Arguments are inserted as
     * given, with no escaping or checking. A MAC address or id that contains "/" therefore adds
     * extra levels. An empty argument leaves a trailing "/", so singleDeviceConnected("") gives
     * "/ble/device/connected/".
     */
    companion object {
        /**
         * Action published when the Bluetooth local module starts scanning
         */
        const val ACTION_START_SCAN                         = "/ble/start_scan"
        /**
         * Action published when the Bluetooth local module ends scanning
         */
        const val ACTION_END_SCAN                           = "/ble/end_scan"
        /**
         * Action published when a new BLE device is connected
         */
        const val ACTION_DEVICE_CONNECTED                   = "/ble/device/connected"
        /**
         * Action published when an existing BLE device is disconnected
         */
        const val ACTION_DEVICE_DISCONNECTED                = "/ble/device/disconnected"
        /**
         * Action published when a device status has been changed
         */
        const val ACTION_DEVICE_STATUS_CHANGED              = "/ble/device/statuschanged"
        /**
         * Action published when a device's RSSI has been updated
         */
        const val ACTION_DEVICE_RSSI_UPDATED                = "/ble/device/rssiupdated"
        /**
         * Action published when a device has expired
         */
        const val ACTION_DEVICE_EXPIRED                     = "/ble/device/expired"
        /**
         * Action published when a new device has been discovered and it is available for connection
         */
        const val ACTION_DEVICE_DISCOVERED                  = "/ble/discovered"
        /**
         * Action published when a new device's service has been discovered
         */
        const val ACTION_SERVICE_DISCOVERED                 = "/ble/service/discovered"
        /**
         * Action published when a new device's service discovery has been completed
         */
        const val ACTION_SERVICE_DISCOVER_COMPLETED         = "/ble/service/discovered completed"
        /**
         * Action published when a BLE device's service characteristic has been updated
         */
        const val ACTION_CHARACTERISTIC_UPDATED             = "/ble/characteristic/updated"
        /**
         * Action published when a BLE device's service characteristic notification status has been changed
         */
        const val ACTION_CHARACTERISTIC_NOTIFICATION_STATUS_CHANGED = "/ble/characteristic/notificationchanged"
        /**
         * Action published when a BLE device's service characteristic has been written
         */
        const val ACTION_CHARACTERISTIC_WRITTEN             = "/ble/characteristic/written"
        /**
         * Action published when a BLE device's service descriptor has been read
         */
        const val ACTION_DESCRIPTOR_READ                    = "/ble/descriptor/read"
        /**
         * Action published when a BLE device's bond state has changed
         */
        const val BOND_STATUS_CHANGED                       = "/ble/bond"
        /**
         * Action published when a BLE device's phy has been updated
         */
        const val PHY_UPDATED                               = "/ble/device/phy"
        /**
         * Action published when a BLE device's mtu has been updated
         */
        const val MTU_UPDATED                               = "/ble/device/mtu"

        /**
         * Subscriber/Publisher topic to subscribe or publish the connection of a single device
         * The MAC address of the device can be selected by the time of the choosing
         */
        fun singleDeviceConnected(macAddress: String)         = "$ACTION_DEVICE_CONNECTED/$macAddress"
        /**
         * Subscriber/Publisher topic to subscribe or publish the disconnection of a single device
         * The MAC address of the device can be selected by the time of the choosing
         */
        fun singleDeviceDisconnected(macAddress: String)      = "$ACTION_DEVICE_DISCONNECTED/$macAddress"
        /**
         * Subscriber/Publisher topic to subscribe or publish the status change of a single device
         * The MAC address of the device can be selected by the time of the choosing
         */
        fun singleDeviceStatusChanged(macAddress: String)     = "$ACTION_DEVICE_STATUS_CHANGED/$macAddress"
        /**
         * Subscriber/Publisher topic to subscribe or publish the RSSI update of a single device
         * The MAC address of the device can be selected by the time of the choosing
         */
        fun singleDeviceRSSIUpdated(macAddress: String)       = "$ACTION_DEVICE_RSSI_UPDATED/$macAddress"
        /**
         * Subscriber/Publisher topic to subscribe or publish the expiration of a single device
         * The MAC address of the device can be selected by the time of the choosing
         */
        fun singleDeviceExpired(macAddress: String)           = "$ACTION_DEVICE_EXPIRED/$macAddress"


        /**
         * Subscriber/Publisher topic to subscribe or publish the discovery of the services of a device
         * The MAC address of the device can be selected by the time of the choosing
         */
        fun singleDeviceServiceDiscovered(macAddress: String) = "$ACTION_SERVICE_DISCOVERED/$macAddress"
        /**
         * Subscriber/Publisher topic to subscribe or publish the discovery of a single service of a device
         * The MAC address of the device and the service id can be selected by the time of the choosing
         */
        fun singleDeviceServiceDiscovered(macAddress: String, serviceId: String) = "$ACTION_SERVICE_DISCOVERED/$macAddress/$serviceId"
        /**
         * Subscriber/Publisher topic to subscribe or publish the end of discover of the BLE device services
         * The MAC address of the device can be selected by the time of the choosing
         */
        fun singleDeviceServiceDiscoveredCompleted(macAddress: String) = "$ACTION_SERVICE_DISCOVER_COMPLETED/$macAddress"

        /**
         * Subscriber/Publisher topic to subscribe or publish the update of a single characteristic of a service of a single device
         * The MAC address of the device and the service id can be selected by the time of the choosing
         */
        fun singleCharacteristicUpdated(macAddress: String, serviceId: String) = "$ACTION_CHARACTERISTIC_UPDATED/$macAddress/$serviceId"
        /**
         * Subscriber/Publisher topic to subscribe or publish the update of a single characteristic of a service of a single device
         * The MAC address of the device, the service id and the characteristic id can be selected by the time of the choosing
         */
        fun singleCharacteristicUpdated(macAddress: String, serviceId: String, characteristicId: String) = "$ACTION_CHARACTERISTIC_UPDATED/$macAddress/$serviceId/$characteristicId"
        /**
         * Subscriber/Publisher topic to subscribe or publish the notification status of a single characteristic of a service of a single device
         * The MAC address of the device and the service id can be selected by the time of the choosing
         */
        fun singleCharacteristicNotificationChanged(macAddress: String, serviceId: String) = "$ACTION_CHARACTERISTIC_NOTIFICATION_STATUS_CHANGED/$macAddress/$serviceId"
        /**
         * Subscriber/Publisher topic to subscribe or publish the notification status of a single characteristic of a service of a single device
         * The MAC address of the device, the service id and the characteristic id can be selected by the time of the choosing
         */
        fun singleCharacteristicNotificationChanged(macAddress: String, serviceId: String, characteristicId: String) = "$ACTION_CHARACTERISTIC_NOTIFICATION_STATUS_CHANGED/$macAddress/$serviceId/$characteristicId"
        /**
         * Subscriber/Publisher topic to subscribe or publish the writing of a single characteristic of a service of a single device
         * The MAC address of the device and the service id can be selected by the time of the choosing
         */
        fun singleCharacteristicWritten(macAddress: String, serviceId: String) = "$ACTION_CHARACTERISTIC_WRITTEN/$macAddress/$serviceId"
        /**
         * Subscriber/Publisher topic to subscribe or publish the writing of a single characteristic of a service of a single device
         * The MAC address of the device, the service id and the characteristic id can be selected by the time of the choosing
         */
        fun singleCharacteristicWritten(macAddress: String, serviceId: String, characteristicId: String) = "$ACTION_CHARACTERISTIC_WRITTEN/$macAddress/$serviceId/$characteristicId"
        /**
         * Subscriber/Publisher topic to subscribe or publish the read of a single descriptor of a characteristic of a single device
         * The MAC address of the device, the service id, the characteristic id and the descriptor id can be selected by the time of the choosing
         */
        fun singleDescriptorRead(macAddress: String, serviceId: String, characteristicId: String, descriptorId: String) = "$ACTION_DESCRIPTOR_READ/$macAddress/$serviceId/$characteristicId/$descriptorId"

        /**
         * Subscriber/Publisher topic to subscribe or publish the bond update of a single device
         * The MAC address of the device can be selected by the time of the choosing
         */
        fun bondStateChanged(macAddress: String)      = "$BOND_STATUS_CHANGED/$macAddress"
        /**
         * Subscriber/Publisher topic to subscribe or publish the bond update of a single device
         * The MAC address of the device and the bond state value can be selected by the time of the choosing
         */
        fun bondStateChanged(macAddress: String, state: Int)      = String.format("%s/%s/%d", BOND_STATUS_CHANGED, macAddress, state)

        /**
         * Subscriber/Publisher topic to subscribe or publish the phy update of a single device
         * The MAC address of the device can be selected by the time of the choosing
         */
        fun phyUpdated(macAddress: String)      = "$PHY_UPDATED/$macAddress"
        /**
         * Subscriber/Publisher topic to subscribe or publish the phy update of a single device
         * The MAC address of the device, the TX PHY and RX PHY values can be selected by the time of the choosing
         */
        fun phyUpdated(macAddress: String, txPhy: Int, rxPhy: Int)      = String.format("%s/%s/%d/%d", PHY_UPDATED, macAddress, txPhy, rxPhy)

        /**
         * Subscriber/Publisher topic to subscribe or publish the mtu update of a single device
         * The MAC address of the device can be selected by the time of the choosing
         */
        fun mtuUpdated(macAddress: String)      = "$MTU_UPDATED/$macAddress"
        /**
         * Subscriber/Publisher topic to subscribe or publish the mtu update of a single device
         * The MAC address of the device and the MTU value can be selected by the time of the choosing
         */
        fun mtuUpdated(macAddress: String, mtu: Int)      = String.format("%s/%s/%d", MTU_UPDATED, macAddress, mtu)
    }
}
