/*
 * Tests the migration of an old dashboard store into the application's store through
 * DashboardExporter. Each test writes old data under source, creates the users it needs in the
 * application store, runs exportFrom and reads back the dashboards together with the
 * XdDashboardImport records, each one holding a run's success flag. The last test checks that
 * removeObsoleteServices deletes only the named services.
 */
package jetbrains.jetpass.dashboard.bulkimport.exports

import com.jayway.jsonpath.JsonPath
import jetbrains.exodus.bindings.StringBinding.stringToEntry
import jetbrains.exodus.env.StoreConfig
import jetbrains.jetpass.dashboard.bulkimport.Permission
import jetbrains.jetpass.dashboard.bulkimport.PrincipalType
import jetbrains.jetpass.dashboard.bulkimport.StoreTest
import jetbrains.jetpass.dashboard.bulkimport.exports.olddashboard.repository.DashboardPermissionRepository
import jetbrains.jetpass.dashboard.bulkimport.exports.olddashboard.repository.DashboardRepository
import jetbrains.jetpass.dashboard.bulkimport.exports.olddashboard.repository.UserDashboardRepository
import jetbrains.jetpass.dashboard.bulkimport.imports.DashboardImportHandlerImpl
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdAuthorityHolder
import jetbrains.jetpass.userManagement.persistence.dnq.XdDashboard
import jetbrains.jetpass.userManagement.persistence.dnq.XdDashboardImport
import jetbrains.jetpass.userManagement.persistence.dnq.XdDashboardPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserDashboard
import kotlinx.dnq.query.asSequence
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.File

class DashboardExporterTest : StoreTest() {
    /**
     * Uses a real import handler, which writes into the store that StoreTest opens before each
     * test.
     */
    private val exporter = DashboardExporter(DashboardImportHandlerImpl())
    /**
     * Lazy because JUnit injects dir only after the test instance has been built.
     */
    private val source by lazy { File(dir, "old") }

    /**
     * Writes one old dashboard per owner, with uuid d0, d1 and so on and name Board 0, Board 1 and
     * so on; for example (u1, u2) gives d0 owned by u1 and d1 owned by u2.
     */
    private fun oldDashboards(vararg owners: String) = oldDashboards(source) { store ->
        DashboardRepository(store).transaction { repository, txn ->
            owners.forEachIndexed { i, owner -> repository.create(txn, "d$i") { it.owner = owner; it.name = "Board $i" } }
        }
    }

    /**
     * Returns the success flag of each stored import record, read in its own transaction.
     */
    private fun importRecords() = legacyTransactional { XdDashboardImport.all().asSequence().map { it.isSuccess }.toList() }

    @Test
    fun `migrates current-format dashboards`() {
        // An old dashboard whose permission grants group g1 EDIT and whose user dashboard marks it
        // as u1's favourite at ordinal 2.
        oldDashboards(source) { store ->
            DashboardRepository(store).transaction { repository, txn ->
                val dashboard = repository.create(txn, "d1") { it.owner = "u1"; it.name = "Team"; it.json = """{"widgets":[]}""" }
                // The plus adds the permission to the dashboard's collection; its result is not
                // used.
                dashboard.permissions + DashboardPermissionRepository(store).create(txn, "p1") {
                    it.principal = "g1"
                    it.type = PrincipalType.GROUP
                    it.permission = Permission.EDIT
                }
                dashboard.userDashboards + UserDashboardRepository(store).create(txn, "ud1") { it.user = "u1"; it.favorite = true; it.ordinal = 2 }
            }
        }
        // The owner and the principal must exist in the application store before the export, or
        // they would be reported as missing.
        user("u1", "alice")
        // g1 is a bare authority holder, which is the group case.
        legacyTransactional { XdAuthorityHolder.new { uuid = "g1" } }

        exporter.exportFrom(source.path)

        assertEquals(listOf(true), importRecords())
        legacyTransactional {
            val dashboard = XdDashboard.resolve("d1")!!
            // The owner link resolves to u1, so its login reads alice.
            assertEquals(listOf("Team", "alice", """{"widgets":[]}"""), listOf(dashboard.name, dashboard.owner.login, dashboard.json))
            val permission = XdDashboardPermission.resolve("p1")!!
            // The permission keeps its uuid p1 and its level as the text EDIT.
            assertEquals(listOf(dashboard, "g1", "EDIT"), listOf(permission.dashboard, permission.principal.uuid, permission.permission))
            val userDashboard = XdUserDashboard.resolve("ud1")!!
            assertEquals(listOf(dashboard, "u1", true, 2), listOf(userDashboard.dashboard, userDashboard.user.uuid, userDashboard.isFavorite, userDashboard.ordinal))
        }
    }

    @Test
    fun `migrates Dashboard 1_0 data with its markdown text`() {
        // Writes raw Dashboard 1.0 data into a plain key-value store named data, with keys of the
        // form user@item.
        val environment = environment(source)
        environment.executeInTransaction { txn ->
            val data = environment.openStore("data", StoreConfig.WITHOUT_DUPLICATES, txn)
            data.put(txn, stringToEntry("u1@myDashboard5"), stringToEntry("""{"widgets":[{"config":{"id":"w1"}},{"config":{"id":"w2"}}]}"""))
            // Markdown text exists for widget w1 only, so w2 gets no message in the migrated JSON.
            data.put(txn, stringToEntry("u1@widgetMarkdown:w1"), stringToEntry("""{"text":"Hello"}"""))
        }
        // Closed here so that exportFrom can open the same directory itself.
        environment.close()
        user("u1")

        exporter.exportFrom(source.path)

        assertEquals(listOf(true), importRecords())
        legacyTransactional {
            val dashboard = XdDashboard.all().asSequence().single()
            // The migrated dashboard gets the fixed name Dashboard and belongs to u1.
            assertEquals(listOf("Dashboard", "u1"), listOf(dashboard.name, dashboard.owner.uuid))
            // w1's config gains the message Hello from its markdown entry, while w2's config stays
            // as it was.
            assertEquals(listOf(mapOf("id" to "w1", "message" to "Hello"), mapOf("id" to "w2")), JsonPath.read<List<Any>>(dashboard.json, "$.widgets[*].config"))
            assertEquals(listOf("u1"), XdUserDashboard.all().asSequence().map { it.user.uuid }.toList())
        }
    }

    @Test
    fun `runs unless skipped, already done or forced, and records failed batches`() {
        File(dir, "empty").mkdir()
        // A null source skips the run; neither this call nor the one on the empty directory writes
        // a record.
        exporter.exportFrom(null)
        exporter.exportFrom(File(dir, "empty").path)
        assertEquals(listOf<Boolean>(), importRecords())

        oldDashboards("u1", "u2")
        user("u1")
        // With batchSize 1, d0 of u1 imports but d1 fails because u2 does not exist yet, so the
        // run records false and only Board 0 is stored.
        exporter.exportFrom(source.path, batchSize = 1)
        assertEquals(listOf(false), importRecords())
        assertEquals(listOf("Board 0"), legacyTransactional { XdDashboard.all().asSequence().map { it.name }.toList() })

        user("u2")
        // Once u2 exists this run succeeds and records true; the run after it adds no record
        // because a successful import is already on file.
        exporter.exportFrom(source.path)
        exporter.exportFrom(source.path)
        assertEquals(listOf(false, true), importRecords())

        // forceExport runs again despite the earlier success and records another true.
        exporter.exportFrom(source.path, forceExport = true)
        assertEquals(listOf(false, true, true), importRecords())
    }

    @Test
    fun `removes only the obsolete services`() {
        legacyTransactional { listOf("Dashboard", "Project Wizard", "Hub").forEach { name -> XdService.new { applicationName = name } } }

        exporter.removeObsoleteServices()

        // Dashboard and Project Wizard are removed; Hub stays.
        assertEquals(listOf("Hub"), legacyTransactional { XdService.all().asSequence().map { it.applicationName }.toList() })
    }
}
