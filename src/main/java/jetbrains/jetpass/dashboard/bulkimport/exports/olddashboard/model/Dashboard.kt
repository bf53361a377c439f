/*
 * Wraps a stored entity as a dashboard with owner, name and JSON string properties, plus lists of
 * its permission and user-dashboard entities.
 */
package jetbrains.jetpass.dashboard.bulkimport.exports.olddashboard.model

import jetbrains.exodus.entitystore.Entity

class Dashboard(entity: Entity) : PersistentEntity(entity) {

    var owner by string()
    var name by string()
    var json by string("{}")

    val permissions by listOf(DashboardPermission::class)
    val userDashboards by listOf(UserDashboard::class)
}
