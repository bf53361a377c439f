/*
 * Stand-in for the property delegates of Xodus-DNQ, which no registry serves here.
 */
package kotlinx.dnq

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Reads and writes the Xodus property named after the Kotlin property; an unset one reads as
 * [default], and setting null removes it.
 */
class XdProperty<T>(private val default: T) : ReadWriteProperty<XdEntity, T> {

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: XdEntity, property: KProperty<*>): T =
        thisRef.entity.getProperty(property.name) as T? ?: default

    override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: T) {
        if (value == null) {
            thisRef.entity.deleteProperty(property.name)
        } else {
            thisRef.entity.setProperty(property.name, value as Comparable<*>)
        }
    }
}

fun xdStringProp() = XdProperty<String?>(null)

fun xdBooleanProp() = XdProperty(false)

fun xdIntProp() = XdProperty(0)

fun xdLongProp() = XdProperty(0L)
