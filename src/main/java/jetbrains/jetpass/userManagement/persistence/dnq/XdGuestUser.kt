/*
 * A guest account: a user subtype with no fields of its own.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity

class XdGuestUser(entity: Entity) : XdBaseUser(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdGuestUser>()
}
