package jetbrains.jetpass.userManagement.persistence.dnq

import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

/**
 * resolve gives null when no entity has the uuid.
 */
abstract class XdUUIDObjectNaturalEntityType<T : XdUUIDObject> : XdNaturalEntityType<T>() {

    /**
     * Finds the entity of this type, or of one of its subtypes, with the given uuid.
     */
    fun resolve(uuid: String): T? = query(XdUUIDObject::uuid eq uuid).asSequence().firstOrNull()
}
