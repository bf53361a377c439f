/*
 * A registered service named by its application name; it extends XdEntity directly, so it has no
 * uuid and no resolve.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdStringProp

class XdService(entity: Entity) : XdEntity(entity) {
    var applicationName by xdStringProp()

    companion object : XdNaturalEntityType<XdService>()
}
