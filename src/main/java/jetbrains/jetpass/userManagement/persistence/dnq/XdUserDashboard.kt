/*
 * Places one dashboard in one user's list, with its position as ordinal and a favourite flag; when
 * unset, isFavorite reads false and ordinal 0.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink1

class XdUserDashboard(entity: Entity) : XdUUIDObject(entity) {
    var user: XdBaseUser by xdLink1()
    var dashboard: XdDashboard by xdLink1()
    var isFavorite by xdBooleanProp()
    var ordinal by xdIntProp()

    companion object : XdUUIDObjectNaturalEntityType<XdUserDashboard>() {
        // All four fields are set after onCreate has given the entry its random uuid.
        fun new(user: XdBaseUser, dashboard: XdDashboard, isFavorite: Boolean, ordinal: Int) = new {
            this.user = user
            this.dashboard = dashboard
            this.isFavorite = isFavorite
            this.ordinal = ordinal
        }
    }
}
