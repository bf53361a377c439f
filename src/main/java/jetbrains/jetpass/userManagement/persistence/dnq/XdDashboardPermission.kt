/*
 * A permission entry linking one dashboard to one principal, a user or a group, with its level
 * kept as text such as VIEW or EDIT.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdStringProp

class XdDashboardPermission(entity: Entity) : XdUUIDObject(entity) {
    var dashboard: XdDashboard by xdLink1()
    var principal: XdAuthorityHolder by xdLink1()
    var permission by xdStringProp()

    companion object : XdUUIDObjectNaturalEntityType<XdDashboardPermission>() {
        // Both links and the level are set after onCreate has assigned a fresh uuid.
        fun new(dashboard: XdDashboard, principal: XdAuthorityHolder, permission: String) = new {
            this.dashboard = dashboard
            this.principal = principal
            this.permission = permission
        }
    }
}
