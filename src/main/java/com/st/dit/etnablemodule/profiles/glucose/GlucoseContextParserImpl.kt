package com.st.dit.etnablemodule.profiles.glucose

import com.st.dit.etnablemodule.profiles.MissingCarbohydrateException
import com.st.dit.etnablemodule.profiles.MissingCarbohydrateIdException
import com.st.dit.etnablemodule.profiles.MissingExerciseDurationException
import com.st.dit.etnablemodule.profiles.MissingExerciseIntensityException
import com.st.dit.etnablemodule.profiles.MissingExtendedFlagsException
import com.st.dit.etnablemodule.profiles.MissingFlagsException
import com.st.dit.etnablemodule.profiles.MissingHbA1cException
import com.st.dit.etnablemodule.profiles.MissingMealException
import com.st.dit.etnablemodule.profiles.MissingMedicationException
import com.st.dit.etnablemodule.profiles.MissingMedicationIdException
import com.st.dit.etnablemodule.profiles.MissingSequenceNumberException
import com.st.dit.etnablemodule.profiles.MissingTesterHealthException
import kotlin.experimental.and

/**
 * Parse a glucose measurement context message.
 *
 * The contextFlags indicate the presence and absence of the other fields.
 */
class GlucoseContextParserImpl : GlucoseContextParser() {

    override fun parse(byteArray: ByteArray): ReturnType {
        val returnValue = ReturnType()

        // Fields are read in a fixed order, and each helper returns how many bytes it used, so the
        // index always points at the next field. Any exception stops parsing and is stored in
        // parserException. Fields parsed before the failure keep their values.
        try {
            var index = 0

            index += parseFlags(byteArray, index, returnValue)

            // The presence flag is left at its default value for the sequence number
            index += parseUInt16(byteArray, index, exception = MissingSequenceNumberException()) {
                // The sequence number has no flag and is always required.
                returnValue.sequenceNumber = it
            }

            index += parseExtendedFlags(byteArray, index, returnValue)

            index += parseCarbohydrateId(byteArray, index, returnValue)

            // The carbohydrate id and this value share one flag, so both are present or both
            // absent.
            index += parseSFloat(byteArray, index, returnValue.contextFlags!!.carbohydrate,
                    MissingCarbohydrateException(),
                    { returnValue.carbohydrate = it })

            index += parseMeal(byteArray, index, returnValue)

            index += parseTesterHealth(byteArray, index, returnValue)

            // Exercise duration and intensity share one flag and are read as a pair.
            index += parseUInt16(byteArray, index, returnValue.contextFlags!!.exercise,
                    MissingExerciseDurationException(),
                    { returnValue.exerciseDuration = it })

            index += parseByte(byteArray, index, returnValue.contextFlags!!.exercise,
                    MissingExerciseIntensityException(),
                    { returnValue.exerciseIntensity = it?.toInt() })

            index += parseMedicationId(byteArray, index, returnValue)

            // The medication id and this value share one flag, so both are present or both absent.
            index += parseSFloat(byteArray, index, returnValue.contextFlags!!.medication,
                    MissingMedicationException(),
                    { returnValue.medication = it })

            // This is the last field, so the consumed count is not needed.
            parseSFloat(byteArray, index, returnValue.contextFlags!!.hbA1c,
                    MissingHbA1cException(),
                    { returnValue.hbA1c = it })

        } catch (e: Exception) {
            returnValue.parserException = e
        }

        return returnValue
    }

    /**
     * Parse the flags at position index and store result in returnValue.contextFlags.
     *
     * If the flags cannot be parsed for some reason, [MissingFlagsException] will be thrown.
     *
     * @return number of bytes consumed. Note that flags can only be consumed as a whole.
     */
    private fun parseFlags(byteArray: ByteArray, index: Int, returnValue: ReturnType): Int {
        // An empty array fails here, before any other field is read.
        if (byteArray.size - index < 1) {
            throw MissingFlagsException()
        }

        returnValue.contextFlags = ContextFlags(byteArray[index])
        return 1
    }

    /**
     * Skip the extended flags at position index; returnValue.extendedFlags is always set to null.
     *
     * If the extended flags are indicated but missing, [MissingExtendedFlagsException] will be thrown.
     *
     * @return number of bytes consumed. Note that extended flags can only be consumed as a whole.
     */
    private fun parseExtendedFlags(byteArray: ByteArray, index: Int, returnValue: ReturnType): Int {
        // contextFlags is set by parseFlags, which parse always calls first.
        if (!returnValue.contextFlags!!.extendedFlags) {
            returnValue.extendedFlags = null
            return 0
        }

        if (byteArray.size - index < 1) {
            throw MissingExtendedFlagsException()
        }

        // The byte is still counted so that later offsets stay aligned, even though its value is
        // discarded.
        returnValue.extendedFlags = null
        return 1
    }

    /**
     * Parse the carbohydrate id (of type [CarbohydrateId]) at position index and store result
     * in returnValue.carbohydrateId.
     *
     * If the carbohydrate id cannot be parsed for some reason, [MissingCarbohydrateIdException] will be thrown.
     *
     * @return number of bytes consumed.
     */
    private fun parseCarbohydrateId(byteArray: ByteArray, index: Int, returnValue: ReturnType): Int {
        // The callback value can be null; null or an unknown id stores null.
        return parseByte(byteArray, index, returnValue.contextFlags!!.carbohydrate,
                MissingCarbohydrateIdException(),
                { returnValue.carbohydrateId = CarbohydrateId.values().firstOrNull { id -> it != null && id.toByte() == it } })
    }

    /**
     * Parse the meal (of type [Meal]) at position index and store result
     * in returnValue.meal.
     *
     * If the meal cannot be parsed for some reason, [MissingMealException] will be thrown.
     *
     * @return number of bytes consumed.
     */
    private fun parseMeal(byteArray: ByteArray, index: Int, returnValue: ReturnType): Int {
        // Null or an unknown meal code stores null.
        return parseByte(byteArray, index, returnValue.contextFlags!!.meal,
                MissingMealException(),
                { returnValue.meal = Meal.values().firstOrNull { meal -> it != null && meal.toByte() == it } })
    }

    /**
     * Parse the tester health (of types [Tester] and [Health]) at position index and store result
     * in returnValue.tester and returnValue.health.
     *
     * If the context flags do not indicate the presence of this field, store null in
     * returnValue.tester and returnValue.health.
     *
     * If the tester health cannot be parsed for some reason, [MissingTesterHealthException] will be thrown.
     *
     * @return number of bytes consumed.
     */
    private fun parseTesterHealth(byteArray: ByteArray, index: Int, returnValue: ReturnType): Int {

        if (!returnValue.contextFlags!!.testerHealth) {
            returnValue.tester = null
            returnValue.health = null
            return 0
        }

        if (byteArray.size - index < 1) {
            throw MissingTesterHealthException()
        }

        val byte = byteArray[index]

        // Lower nibble holds the tester, upper nibble the health
        val testerByte = (byte and 0xF.toByte())
        // Example: byte 0x21 gives tester nibble 0x1 and health nibble 0x2.
        val healthByte = ((byte.toInt() and 0xF0) shr 4).toByte()

        // A nibble that matches no enum value leaves the field null rather than failing.
        returnValue.tester = Tester.values().firstOrNull { tester -> tester.toByte() == testerByte }
        returnValue.health = Health.values().firstOrNull { health -> health.toByte() == healthByte }

        return 1
    }

    /**
     * Parse the medication id (of type [MedicationId]) at position index and store result
     * in returnValue.medicationId.
     *
     * If the medication id cannot be parsed for some reason, [MissingMedicationIdException] will be thrown.
     *
     * @return number of bytes consumed.
     */
    private fun parseMedicationId(byteArray: ByteArray, index: Int, returnValue: ReturnType): Int {
        // Null or an unknown id stores null.
        return parseByte(byteArray, index, returnValue.contextFlags!!.medication,
                MissingMedicationIdException(),
                { returnValue.medicationId = MedicationId.values().firstOrNull { id -> it != null && id.toByte() == it } })
    }

}
