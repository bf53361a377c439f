/*
 * Stores a user string, a favorite flag and an ordinal on its entity, plus a two-way link to a
 * Dashboard.
 */
package jetbrains.jetpass.dashboard.bulkimport.exports.olddashboard.model

import jetbrains.exodus.entitystore.Entity

class UserDashboard(entity: Entity) : PersistentEntity(entity) {
    var dashboard by reference(Dashboard::class)
    var user by string()
    var favorite by bool()
    var ordinal by int()
}
