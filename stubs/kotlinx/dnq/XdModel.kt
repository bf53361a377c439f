/*
 * Stand-in for the model registry and store container of Xodus-DNQ, which no registry serves here.
 */
package kotlinx.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.PersistentEntityStore
import jetbrains.exodus.entitystore.StoreTransaction

/**
 * The Xodus store that the entity types work in, and the entity types known so far.
 */
object XdModel {
    lateinit var store: PersistentEntityStore

    internal val types = mutableListOf<XdNaturalEntityType<*>>()

    internal val transaction: StoreTransaction
        get() = store.currentTransaction ?: throw IllegalStateException("No transaction of the store is running")

    fun registerNodes(vararg nodes: XdNaturalEntityType<*>) {
        types += nodes.filter { it !in types }
    }

    /**
     * Wraps [entity] as the class of its own entity type.
     */
    internal fun wrap(entity: Entity): XdEntity = types.first { it.entityType == entity.type }.wrap(entity)
}
