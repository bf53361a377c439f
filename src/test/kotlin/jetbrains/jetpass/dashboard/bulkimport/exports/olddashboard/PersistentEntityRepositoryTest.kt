/*
 * Tests the old-store repositories directly on an entity store from StoreTest.oldDashboards:
 * collection links added with plus or add and removed with minus, back references from children to
 * their dashboard, and paging of all in uuid order.
 */
package jetbrains.jetpass.dashboard.bulkimport.exports.olddashboard

import jetbrains.jetpass.dashboard.bulkimport.Permission
import jetbrains.jetpass.dashboard.bulkimport.StoreTest
import jetbrains.jetpass.dashboard.bulkimport.exports.olddashboard.repository.DashboardPermissionRepository
import jetbrains.jetpass.dashboard.bulkimport.exports.olddashboard.repository.DashboardRepository
import jetbrains.jetpass.dashboard.bulkimport.exports.olddashboard.repository.UserDashboardRepository
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/**
 * Not a StoreTest, since it needs no application store, only a temporary directory.
 */
class PersistentEntityRepositoryTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `collections and references link both ways and read back`() = StoreTest.oldDashboards(dir) { store ->
        val dashboards = DashboardRepository(store)
        val permissions = DashboardPermissionRepository(store)
        dashboards.transaction { _, txn ->
            val dashboard = dashboards.create(txn, "d1") { it.name = "Team" }
            // plus and add both link a permission; p2 gets no level and reads back as VIEW.
            dashboard.permissions + permissions.create(txn, "p1") { it.permission = Permission.EDIT }
            dashboard.permissions.add(permissions.create(txn, "p2"))
            // Setting the child's dashboard reference is enough for it to appear in the
            // dashboard's userDashboards, as the read below shows.
            UserDashboardRepository(store).create(txn, "ud1") { it.dashboard = dashboard }
        }
        dashboards.readonly { txn ->
            val dashboard = all(txn).single()
            assertEquals(listOf("p1" to Permission.EDIT, "p2" to Permission.VIEW), dashboard.permissions.map { it.uuid to it.permission })
            assertEquals(2L, dashboard.permissions.size())
            // Each permission's reference points back to d1.
            assertEquals(listOf("d1", "d1"), dashboard.permissions.map { it.reference.uuid })
            assertEquals(listOf("d1"), dashboard.userDashboards.map { it.dashboard.uuid })
        }
        dashboards.transaction { _, txn ->
            val dashboard = dashboards.all(txn).single()
            // With skip 0 and no take, all permissions come back in uuid order, so first is p1.
            dashboard.permissions - permissions.all(txn, skip = 0).first()
            assertEquals(listOf("p2"), dashboard.permissions.map { it.uuid })
            // findLinks under the link name -dashboardpermission returns only what is still
            // linked, p2.
            assertEquals(listOf("p2"), permissions.findLinks(txn, dashboard.entity, "-dashboardpermission").map { it.uuid })
        }
    }

    @Test
    fun `paged all follows uuid order`() = StoreTest.oldDashboards(dir) { store ->
        val dashboards = DashboardRepository(store)
        dashboards.transaction { _, txn ->
            listOf("c", "a", "d", "b").forEach { dashboards.create(txn, it) }
            assertEquals(listOf("b", "c"), dashboards.all(txn, skip = 1, take = 2).map { it.uuid })
        }
    }
}
