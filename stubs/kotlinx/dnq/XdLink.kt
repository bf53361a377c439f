/*
 * Stand-in for the single-link delegate of Xodus-DNQ, which no registry serves here.
 */
package kotlinx.dnq

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A required link to one entity, stored as the Xodus link named after the Kotlin property and read
 * back wrapped as the linked entity's own class.
 */
class XdLink<T : XdEntity> : ReadWriteProperty<XdEntity, T> {

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: XdEntity, property: KProperty<*>): T =
        XdModel.wrap(thisRef.entity.getLink(property.name)!!) as T

    override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: T) {
        thisRef.entity.setLink(property.name, value.entity)
    }
}

fun <T : XdEntity> xdLink1() = XdLink<T>()
