package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity

/**
 * A principal that a dashboard permission names: a user, or a group, which has no class of its own.
 */
open class XdAuthorityHolder(entity: Entity) : XdUUIDObject(entity) {
    /**
     * resolve also finds users, which subclass this type.
     */
    companion object : XdUUIDObjectNaturalEntityType<XdAuthorityHolder>()
}
