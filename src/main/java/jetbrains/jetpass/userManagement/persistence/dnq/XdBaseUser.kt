/*
 * A user entity, found by uuid, with a login; guest users are a subtype of it.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.xdStringProp

open class XdBaseUser(entity: Entity) : XdAuthorityHolder(entity) {
    var login by xdStringProp()

    companion object : XdUUIDObjectNaturalEntityType<XdBaseUser>()
}
