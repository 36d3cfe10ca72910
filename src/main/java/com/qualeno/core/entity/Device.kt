/*
 * Keeps two timestamped values for each device property: one reported by the device and one set by
 * the client. Reads return whichever value is newer. Each write stores the value under its source,
 * then passes the old and new winning values to the subclass through didChangePropertyValueForKey.
 * Client values are stamped three seconds ahead, so device reports that arrive soon after a client
 * change neither replace it nor get reported.
 */
package com.qualeno.core.entity

abstract class Device : Entity {
    /*
     * First parameter of the pair is a timestamp
     */
    private val mDeviceProperties: MutableMap<String, Pair<Long, Any?>>
    /**
     * Client timestamps can lie in the future by the requested delay plus the overlap period.
     */
    private val mClientProperties: MutableMap<String, Pair<Long, Any?>>

    init {
        this.mDeviceProperties = HashMap()
        this.mClientProperties = HashMap()
    }

    protected abstract fun didChangePropertyValueForKey(property: String, oldValue: Any?, newValue: Any?, propertySource: PropertySource)

    /**
     * Example: a client sets a key at 1000 ms with no delay, so it is stamped 4000. A device
     * report at 2000 ms is stored but not reported, and the client value stays current. A report
     * at 5000 ms beats 4000 and is reported. NO_VALUE stores nothing.
     */
    @JvmOverloads
    fun setPropertyValueForKeyFromSource(value: Any, key: String, source: PropertySource, propertyUpdateDelay: Long = 0) {

        // This value is read before the write, so the callback receives the previous winner, which
        // may come from the other source.
        val propertyValue = getPropertyValue(key)

        val propertyUpdateTimestampOverlap = if (source == PropertySource.CLIENT)
            PROPERTY_SET_STATE_OVERLAP_PERIOD
        else
            0L  // No overlap from a device
        val timestamp = System.currentTimeMillis() + propertyUpdateDelay + propertyUpdateTimestampOverlap

        val propertyDictionary = propertyDictionaryForSource(source)
        if (propertyDictionary != null) {
            propertyDictionary[key] = Pair(timestamp, value)

            // This need not be the value just written, because a later-stamped client value still
            // wins over a device value.
            val propertyValueUpdated = getPropertyValue(key)

            val clientPropertyDictionary: MutableMap<String, Pair<Long, Any?>>? = if (source == PropertySource.DEVICE) propertyDictionaryForSource(PropertySource.CLIENT) else null
            val clientProperty = clientPropertyDictionary?.get(key)
            val clientTimestamp = if (clientProperty != null) clientProperty.time else 0L

            // A device update is not reported while a newer client value is still pending
            val skipChange = source == PropertySource.DEVICE && clientPropertyDictionary != null && clientProperty != null && clientTimestamp > timestamp

            // Client writes are always reported, even when the value is unchanged. Device writes
            // are reported unless a client stamp is later.
            if (!skipChange) {
                didChangePropertyValueForKey(key, propertyValue, propertyValueUpdated, source)
            }
        }
    }

    protected fun getPropertyValue(key: String): Any? {
        val bestSource = bestPropertySourceForKey(key)

        return propertyValueForKey(key, bestSource)
    }

    private fun propertyValueForKey(key: String, source: PropertySource): Any? {
        val propertyDictionary = propertyDictionaryForSource(source)

        val propertyObject = propertyDictionary?.get(key)
        return propertyObject?.value

    }

    private fun propertyDictionaryForSource(source: PropertySource): MutableMap<String, Pair<Long, Any?>>? {
        var propertyDictionary: MutableMap<String, Pair<Long, Any?>>? = null

        when (source) {
            PropertySource.DEVICE -> propertyDictionary = mDeviceProperties
            PropertySource.CLIENT -> propertyDictionary = mClientProperties
            PropertySource.NO_VALUE -> { }
        }

        return propertyDictionary
    }

    private fun propertyTimestampForKey(key: String, source: PropertySource): Long? {
        val propertyDictionary = propertyDictionaryForSource(source)
        val value = propertyDictionary?.get(key)
        return value?.time

    }

    private fun bestPropertySourceForKey(key: String): PropertySource {
        val deviceTimestamp = propertyTimestampForKey(key, PropertySource.DEVICE)
        val clientTimestamp = propertyTimestampForKey(key, PropertySource.CLIENT)

        // Ties go to the client. A key missing from both maps gives NO_VALUE, which reads as null.
        return if (deviceTimestamp != null && clientTimestamp != null) {
            if (deviceTimestamp > clientTimestamp) PropertySource.DEVICE else PropertySource.CLIENT
        } else if (deviceTimestamp != null) {
            return PropertySource.DEVICE
        } else if (clientTimestamp != null) {
            return PropertySource.CLIENT
        } else {
            return PropertySource.NO_VALUE
        }
    }

    inner class Pair<L, R>(val time: L, val value: R) {

        override fun hashCode(): Int {
            return time!!.hashCode() xor value!!.hashCode()
        }

        override fun equals(o: Any?): Boolean {
            if (o is Pair<*, *>) {
                val pairo = o
                return time == pairo.time && value == pairo.value
            }

            return false
        }
    }

    companion object {
        private val PROPERTY_SET_STATE_OVERLAP_PERIOD: Long = 3000 // Setting a property from the client will block the same property from being overriden by the device for this amount of time
    }
}
