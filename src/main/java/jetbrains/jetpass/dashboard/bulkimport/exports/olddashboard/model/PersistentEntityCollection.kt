/*
 * Presents the entities linked from source under link as an iterable of wrapped objects. add and
 * delete change the links on both entities, while iteration and size read the store on each call.
 */
package jetbrains.jetpass.dashboard.bulkimport.exports.olddashboard.model

import kotlin.reflect.KClass

class PersistentEntityCollection<T: PersistentEntity>(val link: String, val source: PersistentEntity, klass: KClass<T>): Iterable<T> {
    private val cons = klass.constructors.first()

    /**
     * Links both ways at once, as ReferenceProperty.setValue does.
     */
    fun add(t: T): Boolean = run { t.entity.setLink(link.opposite(), source.entity); source.entity.addLink(link, t.entity) }
    operator fun plus(t: T): Boolean = add(t)

    fun delete(t: T) {
        // Removes the forward link and the back link set by add.
        source.entity.getLinks(link).filter { it == t.entity }.forEach { source.entity.deleteLink(link, it) }
        t.entity.deleteLink(link.opposite(), source.entity)
    }

    operator fun minus(t: T) = delete(t)

    override fun iterator(): Iterator<T> {
        val links = source.entity.getLinks(link)
        // The wrapped objects are built eagerly into a list, so later link changes do not affect
        // an iterator that has already been returned.
        return links.asSequence().map { cons.call(it) }.toList().iterator()
    }

    fun size(): Long = source.entity.getLinks(link).size()
}
