package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdStringProp
import java.util.UUID

/**
 * An entity known by its uuid, a fresh random one on creation unless set.
 */
abstract class XdUUIDObject(entity: Entity) : XdEntity(entity) {
    /**
     * Nothing here enforces uniqueness; resolve takes whichever match comes first.
     */
    var uuid by xdStringProp()

    override fun onCreate() {
        uuid = UUID.randomUUID().toString()
    }
}
