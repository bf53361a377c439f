/*
 * Binds the generic entity-store repository to DashboardPermission, which also becomes the stored
 * entity type name.
 */
package jetbrains.jetpass.dashboard.bulkimport.exports.olddashboard.repository

import jetbrains.exodus.entitystore.PersistentEntityStore
import jetbrains.jetpass.dashboard.bulkimport.exports.olddashboard.model.DashboardPermission

class DashboardPermissionRepository(store: PersistentEntityStore) : PersistentEntityRepository<DashboardPermission>(store,
    DashboardPermission::class
)
