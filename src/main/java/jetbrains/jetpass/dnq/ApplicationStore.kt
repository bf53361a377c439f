package jetbrains.jetpass.dnq

import jetbrains.exodus.entitystore.PersistentEntityStores
import jetbrains.exodus.env.EnvironmentConfig
import jetbrains.exodus.env.Environments
import jetbrains.jetpass.userManagement.persistence.dnq.XdAuthorityHolder
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdDashboard
import jetbrains.jetpass.userManagement.persistence.dnq.XdDashboardImport
import jetbrains.jetpass.userManagement.persistence.dnq.XdDashboardPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdGuestUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserDashboard
import kotlinx.dnq.XdModel
import java.io.Closeable

/**
 * Opens the application's store in [directory] for [legacyTransactional]; closing it closes the
 * store and its environment. The log cache page size is the one DashboardExporter opens its source
 * with, as one process shares one log cache.
 */
class ApplicationStore(directory: String) : Closeable {
    private val environment = Environments.newInstance(directory, EnvironmentConfig().setLogCachePageSize(32 * 1024))
    private val store = PersistentEntityStores.newInstance(environment, "application")

    init {
        XdModel.registerNodes(XdAuthorityHolder, XdBaseUser, XdGuestUser, XdDashboard, XdDashboardPermission,
            XdUserDashboard, XdDashboardImport, XdService)
        // XdModel.store is one global, so a second ApplicationStore takes it over, and after close
        // it still points at the closed store.
        XdModel.store = store
    }

    override fun close() {
        // The entity store is closed before the environment that holds it.
        store.close()
        environment.close()
    }
}
