/*
 * Maps service ids to profile constructors and to the class loaders of the matching profile
 * classes. create builds a new profile on each call by invoking the stored lambda, and falls back
 * to EtnaBLEDefaultProfile when the id is not in the map. getClassLoader returns the loader stored
 * for an id, or the default profile's loader otherwise.
 */
package com.st.dit.etnablemodule.profiles

import com.st.dit.etnablemodule.entities.Service.SType.*
import com.st.dit.etnablemodule.profiles.bandwidth.EtnaBandwidthProfile
import com.st.dit.etnablemodule.profiles.bloodpressure.BloodPressureProfile
import com.st.dit.etnablemodule.profiles.deviceinfo.DeviceInfoProfile
import com.st.dit.etnablemodule.profiles.glucose.GlucoseProfile
import com.st.dit.etnablemodule.profiles.healththermometer.HealthThermometerProfile
import com.st.dit.etnablemodule.profiles.heartrate.HeartRateProfile
import com.st.dit.etnablemodule.profiles.immediatealert.AlertProfile

class EtnaBLEProfileFactory {
    companion object {
        /**
         * Lambdas rather than instances, so each create call gets a separate profile with its own
         * state; ImmediateAlert and LinkLoss both build an AlertProfile.
         */
        private val profilesMap = hashMapOf<String, () -> EtnaBLEProfile>(
            HeartRate.id to { HeartRateProfile() },
            DeviceInformation.id to { DeviceInfoProfile() },
            ImmediateAlert.id to { AlertProfile() },
            LinkLoss.id to { AlertProfile() },
            Bandwidth.id to { EtnaBandwidthProfile() },
            BatteryLevel.id to { EtnaBatteryLevelProfile() },
            BloodPressure.id to { BloodPressureProfile() },
            HealthThermometer.id to { HealthThermometerProfile() },
            Glucose.id to { GlucoseProfile() },
        )

        private val profilesClassLoadersMap = hashMapOf(
            HeartRate.id to HeartRateProfile::class.java.classLoader!!,
            DeviceInformation.id to DeviceInfoProfile::class.java.classLoader!!,
            ImmediateAlert.id to AlertProfile::class.java.classLoader!!,
            LinkLoss.id to AlertProfile::class.java.classLoader!!,
            Bandwidth.id to EtnaBandwidthProfile::class.java.classLoader!!,
            BloodPressure.id to BloodPressureProfile::class.java.classLoader!!,
            HealthThermometer.id to HealthThermometerProfile::class.java.classLoader!!,
            Glucose.id to GlucoseProfile::class.java.classLoader!!,
        )

        fun create(serviceId: String): EtnaBLEProfile {
            // The id is uppercased before lookup, so a lowercase id matches the same entry as its
            // uppercase form.
            return profilesMap[serviceId.uppercase()]?.invoke() ?: EtnaBLEDefaultProfile()
        }

        fun getClassLoader(serviceId: String): ClassLoader {
            // The id is looked up exactly as given, without uppercasing.
            return profilesClassLoadersMap[serviceId] ?: EtnaBLEDefaultProfile::class.java.classLoader!!
        }
    }
}
