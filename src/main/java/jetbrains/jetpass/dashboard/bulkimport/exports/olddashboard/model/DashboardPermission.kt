/*
 * Wraps a stored entity as one permission grant, made of a link to a Dashboard, a principal
 * string, a user or group type and an access level.
 */
package jetbrains.jetpass.dashboard.bulkimport.exports.olddashboard.model

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dashboard.bulkimport.Permission
import jetbrains.jetpass.dashboard.bulkimport.PrincipalType

class DashboardPermission(entity: Entity) : PersistentEntity(entity) {
    var reference by reference(Dashboard::class)
    var principal by string()
    /**
     * Each enum property passes its own constant (USER here, VIEW below) and the matching valueOf
     * parser.
     */
    var type by enum(PrincipalType.USER, PrincipalType::valueOf)
    var permission by enum(Permission.VIEW, Permission::valueOf)
}
