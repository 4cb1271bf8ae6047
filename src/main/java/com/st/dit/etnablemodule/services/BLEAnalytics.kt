/*
 * Callbacks for reporting a peripheral connection, the service picked on it and the services found
 * during discovery.
 */
package com.st.dit.etnablemodule.services

import com.st.dit.etnablemodule.entities.Peripheral
import com.st.dit.etnablemodule.entities.Service

interface BLEAnalytics {
    fun trackConnection(peripheral: Peripheral)
    fun trackServiceSelection(peripheral: Peripheral, service: Service)
    fun trackServicesDiscover(peripheral: Peripheral, services: List<Service>?)
}
