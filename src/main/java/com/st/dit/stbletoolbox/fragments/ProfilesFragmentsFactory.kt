/*
 * Chooses and builds the profile fragment for a service id, passing each fragment the same
 * peripheral address, service id and expand callback. instantiate ignores the requested class and
 * returns a ProfileFragmentsContainer. instantiateForProfile looks up the upper-cased service id
 * in the map and falls back to StandardProfileFragment when no entry matches.
 */
package com.st.dit.stbletoolbox.fragments

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import com.st.dit.etnablemodule.entities.Service
import com.st.dit.stbletoolbox.fragments.bandwidth.BandwidthProfileFragment

/**
 * Fragment creator class. Creates a fragment depending on the service id passed
 */
class ProfilesFragmentsFactory(private val peripheralMacAddress: String, private val serviceId: String, private val onExpand: (Boolean) -> Unit) : FragmentFactory() {
    /**
     * Values are lambdas, so each lookup builds a new fragment and no instance is shared. Keys are
     * matched against the upper-cased service id. For example, an id whose upper-cased form equals
     * Service.SType.Glucose.id yields a new GlucoseProfileFragment.
     */
    private val fragmentsMap = hashMapOf<String, () -> Fragment>(
            Service.SType.HeartRate.id to { HeartRateProfileFragment(peripheralMacAddress, serviceId, onExpand) },
            Service.SType.DeviceInformation.id to { DeviceInformationFragment(peripheralMacAddress, serviceId, onExpand) },
            Service.SType.ImmediateAlert.id to { ImmediateAlertFragment(peripheralMacAddress, serviceId, onExpand) },
        Service.SType.LinkLoss.id to { LinkLossFragment(peripheralMacAddress, serviceId, onExpand) },
        Service.SType.Bandwidth.id to { BandwidthProfileFragment(peripheralMacAddress, serviceId, onExpand) },
            Service.SType.BatteryLevel.id to { BatteryLevelProfileFragment(peripheralMacAddress, serviceId, onExpand) },
            Service.SType.BloodPressure.id to { BloodPressureMeasurementProfileFragment(peripheralMacAddress, serviceId, onExpand) },
            Service.SType.HealthThermometer.id to { HealthThermometerMeasurementProfileFragment(peripheralMacAddress, serviceId, onExpand)},
            Service.SType.Glucose.id to { GlucoseProfileFragment(peripheralMacAddress, serviceId, onExpand) }
    )

    /**
     * The class loader and class name are ignored, so every class the manager asks for is built as
     * a container.
     */
    override fun instantiate(classLoader: ClassLoader, className: String): Fragment = ProfileFragmentsContainer(peripheralMacAddress, serviceId, onExpand)

    /**
     * instantiate the fragment matching the service id, or the standard profile fragment if none matches
     */
    fun instantiateForProfile(): Fragment = fragmentsMap[serviceId.toUpperCase()]?.invoke() ?: instantiateDefaultProfile()

    /**
     * This is also the fallback used by instantiateForProfile for ids with no map entry.
     */
    fun instantiateDefaultProfile(): Fragment = StandardProfileFragment(peripheralMacAddress, serviceId, onExpand)
}
