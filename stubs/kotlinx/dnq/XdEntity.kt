/*
 * Stand-in for the entity base of Xodus-DNQ, which no registry serves here: it wraps an entity of the
 * Xodus store in XdModel.store and keeps everything there.
 */
package kotlinx.dnq

import jetbrains.exodus.entitystore.Entity

/**
 * Wraps one entity of the application's store; two wrappers of one entity are equal.
 */
abstract class XdEntity(val entity: Entity) {

    /**
     * Runs once on an entity that [XdNaturalEntityType.new] has just created, before its init block.
     */
    open fun onCreate() {}

    open fun delete() {
        entity.delete()
    }

    override fun equals(other: Any?) = other is XdEntity && other.entity == entity

    override fun hashCode() = entity.hashCode()
}
