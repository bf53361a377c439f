/*
 * Exposes the fields of an entity-store Entity as Kotlin delegated properties. Subclasses declare
 * fields with these factories, and every read or write goes straight to the wrapped Entity. Scalar
 * fields fall back to a default when the entity holds no value. List and reference fields wrap
 * linked entities by calling the target class's first constructor.
 */
package jetbrains.jetpass.dashboard.bulkimport.exports.olddashboard.model

import jetbrains.exodus.entitystore.Entity
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

open class PersistentEntity(val entity: Entity) {
    val uuid by string()
    private val references = mutableListOf<ReferenceProperty<out PersistentEntity>>()

    /**
     * The stored key is the name of the Kotlin property the delegate is bound to, so renaming a
     * field changes which entity property is read.
     */
    internal fun string(default: String = ""): Property<String> = Property(default, from = { it as String })
    internal fun bool(): Property<Boolean> = Property(false, from = { it as Boolean })
    internal fun int(): Property<Int> = Property(0, from = { it as Int })
    internal fun long(): Property<Long> = Property(0, from = { it as Long })
    /**
     * Values are stored as their toString text and rebuilt by passing that text to from, so from
     * must accept what toString produces.
     */
    internal fun <T : Comparable<T>> enum(default: T,
                                          from: (String) -> T): Property<T> = Property(default, to = { it.toString() }, from = { from(it as String) })

    /**
     * The link name is the target's simple class name in lower case: for example,
     * listOf(Dashboard::class) uses "dashboard".
     */
    internal fun <T : PersistentEntity> listOf(target: KClass<T>): ListProperty<T> = ListProperty(target.simpleName!!.toLowerCase(), target)
    /**
     * Unlike listOf, the name comes from the owning class rather than the target: inside
     * UserDashboard, reference(Dashboard::class) uses "userdashboard".
     */
    internal fun <T : PersistentEntity> reference(target: KClass<T>): ReferenceProperty<T> =
            ReferenceProperty(this::class.java.simpleName.toLowerCase(), target).apply { references.add(this) }

    class Property<T : Comparable<T>>(private val _default: T, private val to: (T) -> Comparable<*> = { it }, private val from: (Comparable<*>) -> T) {
        operator fun getValue(persistent: PersistentEntity, property: KProperty<*>): T {
            val value = persistent.entity.getProperty(property.name)
            return if (value != null) from(value) else _default
        }

        operator fun setValue(persistent: PersistentEntity, property: KProperty<*>, value: T) {
            persistent.entity.setProperty(property.name, to(value))
        }
    }

    class ListProperty<T : PersistentEntity>(private val name: String, private val target: KClass<T>) {
        operator fun getValue(persistent: PersistentEntity, property: KProperty<*>): PersistentEntityCollection<T> =
                PersistentEntityCollection(name, persistent, target)
    }

    class ReferenceProperty<T : PersistentEntity>(internal val name: String, target: KClass<T>) {
        /**
         * The target's first constructor must take the linked Entity as its only argument.
         */
        private val ctor = target.constructors.first()

        operator fun getValue(persistent: PersistentEntity, property: KProperty<*>): T {
            return ctor.call(persistent.entity.getLink(name.opposite()))
        }

        // The owner links to the target under the opposite name, the target links back under the plain name.
        operator fun setValue(persistent: PersistentEntity, property: KProperty<*>, value: T) {
            persistent.entity.setLink(name.opposite(), value.entity)
            value.entity.addLink(name, persistent.entity)
        }
    }
}
