package jetbrains.jetpass.dashboard.bulkimport.exports.olddashboard.repository

import jetbrains.exodus.entitystore.PersistentEntityStore
import jetbrains.jetpass.dashboard.bulkimport.exports.olddashboard.model.UserDashboard

/**
 * Entity type in the store is "UserDashboard", taken from the model class name.
 */
class UserDashboardRepository(store: PersistentEntityStore) : PersistentEntityRepository<UserDashboard>(store,
    UserDashboard::class
)
