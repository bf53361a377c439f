/*
 * Tests DashboardImportHandlerImpl against the application store that StoreTest opens. Helpers
 * build the import JSON, events renders each event as severity, path and message, and each test
 * checks the returned result along with what the store then holds. The cases are a clean import,
 * errors reported at their JSON paths across batches, an existing dashboard being skipped, and a
 * guest keeping only its last dashboard.
 */
package jetbrains.jetpass.dashboard.bulkimport.imports

import jetbrains.jetpass.dashboard.bulkimport.StoreTest
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.rest.dto.DashboardImportJSON
import jetbrains.jetpass.rest.dto.DashboardImportListJSON
import jetbrains.jetpass.rest.dto.DashboardImportResultJSON
import jetbrains.jetpass.rest.dto.DashboardPermissionImportJSON
import jetbrains.jetpass.rest.dto.UserDashboardImportJSON
import jetbrains.jetpass.userManagement.persistence.dnq.XdAuthorityHolder
import jetbrains.jetpass.userManagement.persistence.dnq.XdDashboard
import jetbrains.jetpass.userManagement.persistence.dnq.XdDashboardPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdGuestUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserDashboard
import kotlinx.dnq.query.asSequence
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class DashboardImportHandlerImplTest : StoreTest() {

    /**
     * json defaults to an empty object, so only a test that needs it missing passes null.
     */
    private fun dashboard(id: String, owner: String?, name: String? = null, json: String? = "{}") =
        DashboardImportJSON().also {
            it.id = id
            it.owner = owner
            it.name = name
            it.json = json
        }

    /**
     * Every permission built here says USER, even for the group g1, which the import still
     * resolves as an AuthorityHolder.
     */
    private fun permission(principal: String, permission: String) = DashboardPermissionImportJSON().also {
        it.principal = principal
        it.type = "USER"
        it.permission = permission
    }

    private fun userDashboard(user: String) = UserDashboardImportJSON().also { it.user = user }

    /**
     * A fresh handler for each call; a batchSize of 100 exceeds every list used here.
     */
    private fun import(vararg items: DashboardImportJSON, batchSize: Int = 100) =
        DashboardImportHandlerImpl().import(DashboardImportListJSON().also { it.items = items.toList() }, batchSize)

    /**
     * Asserts that events is non-null, so use it only on results that reported something.
     */
    private fun events(result: DashboardImportResultJSON) = result.events!!.map { "${it.severity} ${it.path}: ${it.message}" }

    private fun dashboardNames() = legacyTransactional { XdDashboard.all().asSequence().map { it.name }.toList() }

    @Test
    fun `imports dashboards with their permissions and user dashboards`() {
        user("u1", "alice")
        legacyTransactional { XdAuthorityHolder.new { uuid = "g1" } }
        val result = import(dashboard("d1", "u1", "Team").also {
            it.permissions = listOf(permission("g1", "EDIT").also { p -> p.id = "p1" })
            it.userDashboards = listOf(userDashboard("u1").also { ud -> ud.isFavorite = true; ud.ordinal = 3 })
        })

        assertEquals(true, result.isSuccess)
        // A clean import reports no events at all: the list is null, not empty.
        assertNull(result.events)
        legacyTransactional {
            val dashboard = XdDashboard.resolve("d1")!!
            // Name Team, owner login alice, and the default json {}.
            assertEquals(listOf("Team", "alice", "{}"), listOf(dashboard.name, dashboard.owner.login, dashboard.json))
            val permission = XdDashboardPermission.resolve("p1")!!
            assertEquals(listOf(dashboard, "g1", "EDIT"), listOf(permission.dashboard, permission.principal.uuid, permission.permission))
            val userDashboard = XdUserDashboard.all().asSequence().single()
            assertEquals(listOf(dashboard, "u1", true, 3), listOf(userDashboard.dashboard, userDashboard.user.uuid, userDashboard.isFavorite, userDashboard.ordinal))
        }
    }

    @Test
    fun `reports missing fields and unknown references at their paths across batches`() {
        user("u1")
        // With batch size 2, items 0 and 1 form one batch and items 2 and 3 another; each error
        // still carries its index in the whole list.
        val result = import(
            dashboard("d0", owner = null),
            dashboard("d1", "u1", json = null),
            dashboard("d2", "ghost"),
            dashboard("d3", "u1").also {
                // nobody does not exist and ADMIN is not an allowed level, so only the third
                // permission is valid.
                it.permissions = listOf(permission("nobody", "VIEW"), permission("u1", "ADMIN"), permission("u1", "VIEW"))
                it.userDashboards = listOf(userDashboard("ghost"))
            },
            batchSize = 2,
        )

        assertEquals(false, result.isSuccess)
        assertEquals(listOf(
            "error $.items[0].owner: Field value required",
            "error $.items[1].json: Field value required",
            "error $.items[2].owner: BaseUser with id [ghost] was not found",
            "error $.items[3].permissions[0].principal: AuthorityHolder with id [nobody] was not found",
            "error $.items[3].permissions[1].permission: Only NONE, VIEW, EDIT, OWNER are allowed",
            "error $.items[3].userDashboards[0].user: BaseUser with id [ghost] was not found",
        ), events(result))
        // ghost is missing twice but listed once.
        assertEquals(listOf("BaseUser ghost", "AuthorityHolder nobody"), result.missing!!.map { "${it.entityType} ${it.entityId}" })
        // d0, d1 and d2 fail on owner or json, while d3 is stored despite errors in its children;
        // having no name, it is named after its owner's login, which defaults to u1.
        assertEquals(listOf("u1's dashboard"), dashboardNames())
        // Of d3's three permissions only u1 with VIEW is written.
        assertEquals(1, legacyTransactional { XdDashboardPermission.all().asSequence().count() })
    }

    @Test
    fun `an existing dashboard is skipped with a warning`() {
        user("u1")
        import(dashboard("d1", "u1", "First"))
        // The same id d1 again is not overwritten but reported as a warning on the item, and the
        // run still counts as a success.
        val result = import(dashboard("d1", "u1", "Second"))

        assertEquals(true, result.isSuccess)
        assertEquals(listOf("warn $.items[0]: Dashboard already exists"), events(result))
        assertEquals(listOf("First"), dashboardNames())
    }

    @Test
    fun `a guest keeps only its last dashboard`() {
        user("u1")
        legacyTransactional { XdGuestUser.new { uuid = "guest" } }
        val first = dashboard("d1", "guest", "First").also { it.permissions = listOf(permission("u1", "VIEW")) }
        import(first, dashboard("d2", "guest", "Second"))

        legacyTransactional {
            // Only d2 remains, named Dashboard rather than Second, and d1's permission for u1 went
            // away along with d1.
            assertEquals(listOf("d2" to "Dashboard"), XdDashboard.all().asSequence().map { it.uuid to it.name }.toList())
            assertEquals(0, XdDashboardPermission.all().asSequence().count())
        }
    }
}
