package jetbrains.jetpass.dashboard.bulkimport

import jetbrains.exodus.entitystore.PersistentEntityStore
import jetbrains.exodus.entitystore.PersistentEntityStores
import jetbrains.exodus.env.Environment
import jetbrains.exodus.env.EnvironmentConfig
import jetbrains.exodus.env.Environments
import jetbrains.jetpass.dnq.ApplicationStore
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir
import java.io.File

/**
 * Opens the application's store in a temporary directory for each test, and writes source databases
 * with the page size that DashboardExporter reads them with.
 */
abstract class StoreTest {
    @TempDir
    lateinit var dir: File
    private lateinit var store: ApplicationStore

    @BeforeEach
    fun openStore() {
        // A fresh directory for each test keeps entities from leaking between tests, and
        // XdModel.store points here from now on.
        store = ApplicationStore(File(dir, "store").path)
    }

    @AfterEach
    fun closeStore() = store.close()

    fun user(uuid: String, login: String = uuid) {
        // This works only between openStore and closeStore, while XdModel.store is open.
        legacyTransactional { XdBaseUser.new { this.uuid = uuid; this.login = login } }
    }

    companion object {
        /**
         * This uses the same page size as ApplicationStore, as one process shares one log cache.
         */
        fun environment(dir: File): Environment =
            Environments.newInstance(dir, EnvironmentConfig().setLogCachePageSize(32 * 1024))

        /**
         * Opens the old dashboard entity store in [dir] for [block] and closes it with its environment.
         */
        fun <T> oldDashboards(dir: File, block: (PersistentEntityStore) -> T): T {
            val environment = environment(dir)
            try {
                // use closes the entity store before finally closes its environment, even when
                // block throws.
                return PersistentEntityStores.newInstance(environment, "dashboard").use(block)
            } finally {
                environment.close()
            }
        }
    }
}
