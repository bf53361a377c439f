/*
 * Binds the generic entity-store repository to Dashboard, which also becomes the stored entity
 * type name.
 */
package jetbrains.jetpass.dashboard.bulkimport.exports.olddashboard.repository

import jetbrains.exodus.entitystore.PersistentEntityStore
import jetbrains.jetpass.dashboard.bulkimport.exports.olddashboard.model.Dashboard

class DashboardRepository(store: PersistentEntityStore) : PersistentEntityRepository<Dashboard>(store,
    Dashboard::class
)
