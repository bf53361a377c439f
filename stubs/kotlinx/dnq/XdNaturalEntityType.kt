/*
 * Stand-in for the entity type of Xodus-DNQ, which no registry serves here: it creates and lists the
 * entities of one class in the current transaction of XdModel.store.
 */
package kotlinx.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.query.XdQuery

/**
 * The companion object of an entity class. The Xodus entity type is that class's name without its
 * "Xd" prefix. Listing a type lists the entities of its registered subtypes too, each wrapped as its
 * own class.
 */
abstract class XdNaturalEntityType<T : XdEntity> {
    internal val entityClass: Class<*> = javaClass.enclosingClass
    val entityType: String = entityClass.simpleName.removePrefix("Xd")
    private val constructor = entityClass.getConstructor(Entity::class.java)

    init {
        XdModel.registerNodes(this)
    }

    @Suppress("UNCHECKED_CAST")
    fun wrap(entity: Entity): T = constructor.newInstance(entity) as T

    @Suppress("UNCHECKED_CAST")
    fun all(): XdQuery<T> = XdQuery {
        XdModel.types.asSequence().filter { entityClass.isAssignableFrom(it.entityClass) }.flatMap { type ->
            XdModel.transaction.getAll(type.entityType).asSequence().map { type.wrap(it) as T }
        }
    }

    fun new(init: T.() -> Unit = {}): T = wrap(XdModel.transaction.newEntity(entityType)).apply {
        onCreate()
        init()
    }
}
