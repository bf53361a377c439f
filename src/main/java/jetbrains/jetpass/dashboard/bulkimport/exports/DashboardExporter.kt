/*
 * Imports dashboards from a Xodus database directory into the running system. exportFrom first
 * checks the directory for .xd files and looks at the newest XdDashboardImport record, then calls
 * exportDashboards. exportDashboards opens the environment and its "dashboard" entity store, reads
 * dashboards in one read-only transaction, and sends them to importHandler in chunks of batchSize.
 * If no dashboards are found, it reads the older key-value "data" store instead. The chunk results
 * are merged into one result, saved as a new XdDashboardImport record and logged.
 */
package jetbrains.jetpass.dashboard.bulkimport.exports

import com.jayway.jsonpath.InvalidPathException
import com.jayway.jsonpath.JsonPath
import jetbrains.exodus.ByteIterable
import jetbrains.exodus.bindings.StringBinding
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl
import jetbrains.exodus.entitystore.PersistentStoreTransaction
import jetbrains.exodus.entitystore.StoreTransaction
import jetbrains.exodus.env.Cursor
import jetbrains.exodus.env.EnvironmentConfig
import jetbrains.exodus.env.Environments
import jetbrains.exodus.env.Store
import jetbrains.exodus.env.StoreConfig
import jetbrains.exodus.env.Transaction
import jetbrains.jetpass.core.lang.chunked
import jetbrains.jetpass.dashboard.bulkimport.exports.olddashboard.repository.DashboardRepository
import jetbrains.jetpass.dashboard.bulkimport.imports.DashboardImportHandler
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.rest.dto.DashboardImportJSON
import jetbrains.jetpass.rest.dto.DashboardImportListJSON
import jetbrains.jetpass.rest.dto.DashboardImportResultJSON
import jetbrains.jetpass.rest.dto.DashboardPermissionImportJSON
import jetbrains.jetpass.rest.dto.UserDashboardImportJSON
import jetbrains.jetpass.userManagement.persistence.dnq.XdDashboardImport
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.or
import kotlinx.dnq.query.query
import mu.KLogging
import java.io.Closeable
import java.io.File
import java.nio.file.Files

class DashboardExporter(val importHandler: DashboardImportHandler) {

    /**
     * Returns without importing when the path is null, when the directory has no .xd file, or when
     * the newest import record succeeded and forceExport is false. Any exception thrown by these
     * checks or by the import is caught and logged here, so callers never see it. batchSize sets
     * both the number of dashboards per chunk and the value passed on to the import handler.
     */
    fun exportFrom(dashboardDbDir: String?, forceExport: Boolean = false, batchSize: Int = 1000) {
        try {
            if (dashboardDbDir == null) {
                logger.info { "Passed data directory parameter contains no path. Skipping dashboards import." }
                return
            }
            if (!containsXodusFiles(dashboardDbDir)) {
                logger.info { "Data directory $dashboardDbDir doesn't contain Xodus files. Skipping dashboards import." }
                return
            }
            // isImportAlreadyDone also returns true when the import history cannot be read, so in
            // that case the import is skipped unless it is forced.
            if (isImportAlreadyDone()) {
                if (!forceExport) {
                    logger.info { "Dashboards import has been already done. Skipping dashboards import." }
                    return
                } else {
                    logger.info { "Dashboards import has been already done but re-import is forcefully requested." }
                }
            }
            logger.info { "Starting dashboards import..." }
            val importResult = exportDashboards(dashboardDbDir, batchSize)
            logImportResult(importResult)
        } catch (ex: Exception) {
            if (logger.isErrorEnabled) {
                logger.error("Dashboards import failed with exception", ex)
            }
        }
    }

    /**
     * Deletes every XdService whose applicationName is exactly "Dashboard" or "Project Wizard",
     * all in one transaction. The matches are collected into a list first and only then deleted
     * one by one. Errors are logged, not rethrown.
     */
    fun removeObsoleteServices() {
        logger.info { "Removing obsolete Hub services: Dashboard and Project Wizard" }
        try {
            legacyTransactional { _ ->
                XdService.query(XdService::applicationName eq "Dashboard" or (XdService::applicationName eq "Project Wizard"))
                    .asSequence().toList()
                    .forEach { it.delete() }
            }
        } catch (ex: Exception) {
            if (logger.isErrorEnabled) {
                logger.error("Error removing obsolete Hub services: ", ex)
            }
        }
    }

    private fun logImportResult(importResult: DashboardImportResultJSON) {
        // A null isSuccess counts as failure, because only an exact true takes the success branch.
        if (importResult.isSuccess != true) {
            val sb = StringBuilder("Dashboards import failed. ")
            with(sb) {
                importResult.missing?.toList()?.let { missing ->
                    append("Missing entities:").appendln()
                    missing.forEach {
                        append("[${it.entityType}] ${it.entityId}").appendln()
                    }
                }
                importResult.events?.toList()?.let { events ->
                    val eventNum = if (events.size > 100) 100 else events.size
                    if (eventNum == events.size) {
                        append("Import events:").appendln()
                    } else {
                        append("First $eventNum import events (other events are skipped for brevity):").appendln()
                    }
                    events.take(eventNum).forEach {
                        append("${it.severity} [${it.path}]: ${it.message}").appendln()
                    }
                    logger.error { sb.toString() }
                }
            }

        } else {
            logger.info { "Dashboards import successfully completed." }
        }
    }


    /**
     * The log cache page size is 32 * 1024 = 32768 bytes. The store and the environment are both
     * closed in the finally block, so the merged result and the import record are only produced
     * after a run that threw nothing.
     */
    private fun exportDashboards(dashboardDbDir: String, batchSize: Int): DashboardImportResultJSON {
        val dashboardEnv = Environments.newInstance(
            dashboardDbDir,
            EnvironmentConfig().setLogCachePageSize(32 * 1024)
        )
        val results = ArrayList<DashboardImportResultJSON>()
        var importedCount = 0

        val dashboardStore = PersistentEntityStoreImpl(dashboardEnv, "dashboard")
        try {
            val dashboardRepository = DashboardRepository(dashboardStore)
            // The chunked read and the Dashboard 1.0 fallback share this same read-only
            // transaction txn.
            dashboardRepository.readonly { txn ->
                all(txn).asSequence().chunked(batchSize).forEach { chunk ->
                    logger.debug { "Start iteration [$importedCount, ${importedCount + chunk.size}]" }
                    // Copies each source record into a DTO, with uuid used as id. Permission type
                    // and permission value are passed on as their toString() text.
                    val jsonDashboards = chunk.map {
                        with(DashboardImportJSON()) {
                            id = it.uuid
                            name = it.name
                            owner = it.owner
                            json = it.json
                            permissions = it.permissions.map { p ->
                                with(DashboardPermissionImportJSON()) {
                                    id = p.uuid
                                    principal = p.principal
                                    type = p.type.toString()
                                    permission = p.permission.toString()
                                    this
                                }
                            }
                            userDashboards = it.userDashboards.map { ud ->
                                with(UserDashboardImportJSON()) {
                                    id = ud.uuid
                                    user = ud.user
                                    ordinal = ud.ordinal
                                    isFavorite = ud.favorite
                                    this
                                }
                            }
                            this
                        }
                    }
                    logger.debug {
                        "Have read ${chunk.size} source records and transformed it to JSON"
                    }
                    val listJson = DashboardImportListJSON().apply { items = jsonDashboards }
                    // Each chunk is imported on its own. A failed chunk does not stop later
                    // chunks; its result is only kept for the merge below.
                    val importResult = importHandler.import(listJson, batchSize)
                    results.add(importResult)
                    logger.info { "Intermediate result from $importedCount to ${importedCount + chunk.size} is ${if (importResult.isSuccess == true) "success" else "fail"}" }
                    importedCount += chunk.size
                }

                // nothing found in the current format, fall back to the Dashboard 1.0 storage
                if (importedCount == 0) {
                    logger.info { "Found no dashboards. Will try to read in Dashboard 1.0 format." }
                    // This branch runs only when the current format yielded zero records, so
                    // exactly one extra result is added and results is never empty.
                    val dashboards10Json = readDashboard10Json(txn)
                    logger.info { "Found ${dashboards10Json.size} dashboards in old format" }

                    val listJson = DashboardImportListJSON().apply { items = dashboards10Json }
                    val importResult = importHandler.import(listJson, batchSize)
                    results.add(importResult)
                    logger.info { "Import of old formatted dashboards: ${if (importResult.isSuccess == true) "success" else "fail"}" }
                    importedCount += dashboards10Json.size
                }
            }


        } finally {
            // Closed even when reading or importing throws, before the import record is written.
            // The store leaves the environment handed to it open, so that is closed too.
            dashboardStore.close()
            dashboardEnv.close()
        }
        val exportResult = with(DashboardImportResultJSON()) {
            // Success requires every chunk result to be exactly true. Events and missing lists are
            // joined in chunk order, and null lists are skipped.
            isSuccess = results.all { it.isSuccess == true }
            events = results.mapNotNull { it.events }.flatten()
            missing = results.mapNotNull { it.missing }.flatten()
            this
        }
        // A failed run is recorded too. It does not block the next run, because
        // isImportAlreadyDone only accepts a newest record whose isSuccess is true.
        legacyTransactional {
            XdDashboardImport.new(exportResult.isSuccess == true)
        }
        logger.info { "Processed $importedCount dashboards." }
        return exportResult
    }

    private fun readDashboard10Json(txn: StoreTransaction): List<DashboardImportJSON> {
        // The cast gives access to the underlying environment transaction, so the old "data" store
        // is read inside the same snapshot as the entity store.
        val envTransaction = (txn as PersistentStoreTransaction).environmentTransaction
        val store = envTransaction.environment.openStore(
            "data",
            StoreConfig.WITHOUT_DUPLICATES,
            envTransaction
        )
        val jsonDashboards = ArrayList<DashboardImportJSON>()
        store.openCursor(envTransaction).toCloseable().use { closeableCursor ->
            while (closeableCursor.next) {
                val entryKey = StringBinding.entryToString(closeableCursor.key)
                // Keys are split on "@" into a user id and a key name. For example,
                // "u1@myDashboard5" gives owner u1 and key myDashboard5; entries with any other
                // key name are skipped.
                val list = entryKey.split("@")
                val userId = list[0]
                val key = list[1]
                if (key == "myDashboard5") {
                    val data = StringBinding.entryToString(closeableCursor.value)
                    val dashboard = with(DashboardImportJSON()) {
                        // Every old-format dashboard gets the same fixed name and no id. Its
                        // single user dashboard entry has only the user set.
                        name = DashboardImportHandler.DEFAULT_GUESTS_DASHBOARD_NAME_25
                        owner = userId
                        json = transformWidgetsTo20(store, envTransaction, data, userId)
                        userDashboards = listOf(UserDashboardImportJSON().apply {
                            user = userId
                        })
                        this
                    }
                    jsonDashboards.add(dashboard)
                }

            }
        }
        return jsonDashboards
    }

    /**
     * For each widget in $.widgets, reads config.id, looks up the key "owner@widgetMarkdown:id" in
     * the same store, and copies that entry's $.text into config.message. For example, owner u1
     * and id 7 read the key "u1@widgetMarkdown:7". A widget without config.id is skipped on its
     * own. If $.widgets.length() cannot be read, the input string is returned unchanged.
     */
    private fun transformWidgetsTo20(
        store: Store,
        envTransaction: Transaction,
        dashboardJsonString: String,
        ownerId: String
    ): String {
        val json = JsonPath.parse(dashboardJsonString)
        return try {
            val widgetsCount: Int = json.read("$.widgets.length()")
            for (i in 0 until widgetsCount) {
                try {
                    val id: String = json.read("$.widgets[$i].config.id")
                    val data = envTransaction.getString(store, "$ownerId@widgetMarkdown:$id")
                    if (data != null) {
                        // If the stored markdown entry has no $.text, the InvalidPathException is
                        // caught below and only this widget is left unchanged.
                        val text: String = JsonPath.read(data, "$.text")
                        json.put("$.widgets[$i].config", "message", text)
                    }
                } catch (e: InvalidPathException) {
                    // ignore
                }
            }
            json.jsonString()
        } catch (e: InvalidPathException) {
            dashboardJsonString
        }
    }

    /**
     * Encodes the key with StringBinding, the same encoding readDashboard10Json uses to decode
     * keys. Returns null when the key is absent.
     */
    private fun Transaction.get(store: Store, key: String): ByteIterable? {
        return store.get(this, StringBinding.stringToEntry(key))
    }

    private fun Transaction.getString(store: Store, key: String): String? {
        return get(store, key)?.let { StringBinding.entryToString(it) }
    }

    /**
     * Wraps the cursor so that Kotlin's use can close it after the scan, even when the scan
     * throws.
     */
    private fun Cursor.toCloseable() = CloseableCursor(this)

    /**
     * True only if the directory exists and at least one of its direct entries has a path ending
     * in ".xd", compared case-insensitively. Subdirectories are not searched, and the directory
     * stream is closed by use.
     */
    private fun containsXodusFiles(dir: String): Boolean {
        val directory = File(dir)
        if (directory.exists()) {
            Files.newDirectoryStream(directory.toPath()).use { dirStream ->
                return dirStream.any { path ->
                    val pathString = path.toString()
                    pathString.toLowerCase().endsWith(".xd")
                }
            }
        } else {
            return false
        }
    }

    /**
     * Takes the XdDashboardImport with the latest timestamp and reports true only if its isSuccess
     * is true. With no records it returns false. If the query throws, it returns true, which skips
     * the import unless forceExport is set.
     */
    private fun isImportAlreadyDone() =
        try {
            legacyTransactional {
                val xdi = XdDashboardImport.all()
                    .asSequence()
                    .sortedByDescending { it.timestamp }
                    .firstOrNull()
                xdi?.isSuccess == true
            }
        } catch (e: Exception) {
            logger.error("Can't get information about the last dashboards import", e)
            true
        }

    companion object : KLogging()

    /**
     * Forwards every Cursor call to the wrapped cursor unchanged, and adds Closeable so the cursor
     * can be used with use.
     */
    private class CloseableCursor(private val resource: Cursor) : Cursor, Closeable {
        override fun close() {
            resource.close()
        }

        override fun count(): Int {
            return resource.count()
        }

        override fun deleteCurrent(): Boolean {
            return resource.deleteCurrent()
        }

        override fun getKey(): ByteIterable {
            return resource.key
        }

        override fun getLast(): Boolean {
            return resource.last
        }

        override fun getNext(): Boolean {
            return resource.next
        }

        override fun getNextDup(): Boolean {
            return resource.nextDup
        }

        override fun getNextNoDup(): Boolean {
            return resource.nextNoDup
        }

        override fun getPrev(): Boolean {
            return resource.prev
        }

        override fun getPrevDup(): Boolean {
            return resource.prevDup
        }

        override fun getPrevNoDup(): Boolean {
            return resource.prevNoDup
        }

        override fun getSearchBoth(key: ByteIterable, value: ByteIterable): Boolean {
            return resource.getSearchBoth(key, value)
        }

        override fun getSearchBothRange(key: ByteIterable, value: ByteIterable): ByteIterable? {
            return resource.getSearchBothRange(key, value)
        }

        override fun getSearchKey(key: ByteIterable): ByteIterable? {
            return resource.getSearchKey(key)
        }

        override fun getSearchKeyRange(key: ByteIterable): ByteIterable? {
            return resource.getSearchKeyRange(key)
        }

        override fun getValue(): ByteIterable {
            return resource.value
        }

        override fun isMutable(): Boolean {
            return resource.isMutable
        }

    }
}
