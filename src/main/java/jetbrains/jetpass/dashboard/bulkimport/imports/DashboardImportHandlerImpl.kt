/*
 * Imports a list of dashboards into the database in batches, creating each dashboard with its
 * permissions and user-dashboard links. It collects warnings, errors and unresolved references
 * into one result. import builds a fresh BatchHandler for every call and logs start, finish and
 * failure under a random id. BatchHandler splits the items into chunks of batchSize, saves each
 * chunk inside its own legacyTransactional block, and then assembles the result from its
 * accumulated state. Each event carries a path such as $.items[3].owner, so the caller can locate
 * the offending input field.
 */
package jetbrains.jetpass.dashboard.bulkimport.imports

import java.util.UUID

import jetbrains.jetpass.core.lang.chunked
import jetbrains.jetpass.dashboard.bulkimport.Permission
import jetbrains.jetpass.dashboard.bulkimport.utils.measureAction
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.rest.dto.DashboardImportEventJSON
import jetbrains.jetpass.rest.dto.DashboardImportJSON
import jetbrains.jetpass.rest.dto.DashboardImportListJSON
import jetbrains.jetpass.rest.dto.DashboardImportMissingEntityJSON
import jetbrains.jetpass.rest.dto.DashboardImportResultJSON
import jetbrains.jetpass.rest.dto.DashboardPermissionImportJSON
import jetbrains.jetpass.rest.dto.UserDashboardImportJSON
import jetbrains.jetpass.userManagement.persistence.dnq.XdAuthorityHolder
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdDashboard
import jetbrains.jetpass.userManagement.persistence.dnq.XdDashboardPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdGuestUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdMergeAction
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserDashboard

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

import mu.KLogging

class DashboardImportHandlerImpl: DashboardImportHandler {


    companion object: KLogging() {
    }

    /**
     * A new BatchHandler per call keeps events, the missing-entity map and the lookup cache from
     * carrying over between imports.
     */
    override fun import(dashboardList: DashboardImportListJSON, batchSize: Int): DashboardImportResultJSON {
        val importId = UUID.randomUUID()
        logger.debug { "Dashboards import [$importId] has started" }
        val result = try {
            BatchHandler(batchSize).handle(dashboardList)
        } catch (ex: Exception) {
            if (logger.isErrorEnabled) {
                logger.error("Dashboards import [$importId] failed with error", ex)
            }
            // The exception is logged and rethrown, so the caller gets no result object when any
            // chunk fails.
            throw ex
        }
        logger.debug {
            "Dashboards import [$importId] has finished with ${if (result.isSuccess == true) "success" else "failure"}"
        }
        return result
    }

    internal class BatchHandler(private val batchSize: Int) {

        /**
         * Severities are plain strings written into each event; isSuccess is computed by comparing
         * against severityError only.
         */
        private val severityError = "error"
        private val severityWarn = "warn"

        /**
         * Accumulates across all chunks in input order and becomes the events list of the result.
         */
        private val importEvents: MutableList<DashboardImportEventJSON> = mutableListOf()

        /**
         * Maps an entity type to the UUIDs that failed to resolve. It lives for the whole import,
         * unlike uuidSearchCache, so a missing id is looked up in the database at most once.
         */
        private val notFoundEntities: MutableMap<String, MutableSet<String>> = mutableMapOf()

        /**
         * Keys have the form uuid@entityType, so the same UUID under two entity types is cached
         * separately.
         */
        internal val uuidSearchCache: MutableMap<String, XdUUIDObject> = mutableMapOf()

        fun handle(dashboardList: DashboardImportListJSON): DashboardImportResultJSON {
            // position of the current chunk's first item in the whole list
            var offset = 0
            // A null items list yields an empty, successful result. For example, 5 items with
            // batchSize 2 give chunks of 2, 2 and 1 with offsets 0, 2 and 4, so paths keep
            // absolute indexes.
            dashboardList.items?.asSequence()?.chunked(batchSize)?.forEach { chunk ->
                val chunkOffset = offset
                measureAction("Saving a batch of ${chunk.size} records") {
                    legacyTransactional {
                        // Cleared at the start of each transaction, so only entities resolved
                        // inside the current transaction are reused from the cache.
                        uuidSearchCache.clear()
                        chunk.forEachIndexed { idx, item -> saveDashboard(item, chunkOffset + idx) }
                    }
                }
                offset += chunk.size
            }

            val json = DashboardImportResultJSON()
            // Warnings such as an already existing dashboard do not make the import fail; only
            // error events do.
            json.isSuccess = importEvents.filter { severityError == it.severity }.isEmpty()
            // events and missing are set only when non-empty; otherwise they keep whatever the DTO
            // defaults to.
            if (importEvents.isNotEmpty()) {
                json.events = importEvents
            }
            if (notFoundEntities.isNotEmpty()) {
                val missing: MutableList<DashboardImportMissingEntityJSON> = mutableListOf()
                // Flattens the map into one entry per type and id pair, so each unresolved
                // reference appears once however often it was used.
                for ((key, ids) in notFoundEntities) {
                    for (id in ids) {
                        missing += DashboardImportMissingEntityJSON().apply {
                            entityType = key
                            entityId = id
                        }
                    }
                }
                json.missing = missing
            }
            return json
        }

        /**
         * Checks run in order: an existing id gives a warning and skips the item; an empty owner
         * or json gives an error; an unknown owner gives a not-found error. Only then is anything
         * created.
         */
        internal fun saveDashboard(dashboardData: DashboardImportJSON, dashboardIdx: Int) {
            val dashboardPath = "$.items[$dashboardIdx]"
            val existingDashboard = dashboardData.id?.let { XdDashboard.resolve(it) }
            if (existingDashboard != null) {
                addWarn("Dashboard already exists", dashboardPath)
                return
            }
            if (!checkNotEmpty(dashboardData.owner, "$dashboardPath.owner")) return
            if (!checkNotEmpty(dashboardData.json, "$dashboardPath.json")) return
            // The non-null assertion holds because checkNotEmpty above already rejected null and
            // empty owners.
            tryFindByUuid(XdBaseUser, dashboardData.owner!!, "$dashboardPath.owner")?.let { owner ->
                if (dashboardData.name.isNullOrEmpty()) {
                    // The default name is written back into the input DTO before creation.
                    dashboardData.name = "${owner.login}'s dashboard"
                }
                // For a guest owner, every dashboard it already owns is deleted and the supplied
                // name is replaced by the fixed default guest name.
                if (owner is XdGuestUser) {
                    removeGuestsDefaultDashboardIfExists(owner)
                    dashboardData.name = DashboardImportHandler.DEFAULT_GUESTS_DASHBOARD_NAME_25
                }
                val dashboard = XdDashboard.new(dashboardData.name, owner, dashboardData.json).apply {
                    dashboardData.id?.let {
                        uuid = it
                    }
                }
                // Children are created after the dashboard exists; a bad child is skipped with an
                // error while the dashboard and its other children are kept.
                dashboardData.permissions?.let { createPermissions(dashboard, it, dashboardPath) }
                dashboardData.userDashboards?.let { createUserDashboards(dashboard, it, dashboardPath) }
            }
        }

        private fun removeGuestsDefaultDashboardIfExists(guest: XdBaseUser) {
            // The query is copied into a list first, so deletion does not alter the sequence being
            // iterated.
            val existingDashboards = XdDashboard.all().query(XdDashboard::owner eq guest).asSequence().toList()
            existingDashboards.forEach { dashboard ->
                dashboard.delete(null, XdMergeAction.DELETE)
            }
        }

        private fun addError(message: String, path: String) {
            importEvents += DashboardImportEventJSON().apply {
                this.path = path
                this.message = message
                this.severity = severityError
            }
        }

        private fun addWarn(message: String, path: String) {
            importEvents += DashboardImportEventJSON().apply {
                this.path = path
                this.message = message
                this.severity = severityWarn
            }
        }

        private fun addNotFoundError(entityType: String, id: String, path: String) {
            addError("$entityType with id [$id] was not found", path)
        }

        /**
         * An empty string is treated the same as null.
         */
        private fun checkNotEmpty(value: String?, path: String): Boolean {
            if (value.isNullOrEmpty()) {
                addError("Field value required", path)
                return false
            }
            return true
        }

        private fun createPermissions(
            dashboard: XdDashboard,
            permissionsData: Iterable<DashboardPermissionImportJSON>,
            dashboardPath: String,
        ) {
            // return@forEachIndexed skips only the current permission and continues with the next
            // one.
            permissionsData.forEachIndexed { idx, item ->
                val permissionPath = "$dashboardPath.permissions[$idx]"
                if (!checkNotEmpty(item.principal, "$permissionPath.principal")) return@forEachIndexed
                if (!checkNotEmpty(item.type, "$permissionPath.type")) return@forEachIndexed
                if (!checkNotEmpty(item.permission, "$permissionPath.permission")) return@forEachIndexed
                // The parsed enum is stored by its constant name through toString.
                val permission = parsePermission(item.permission!!, "$permissionPath.permission") ?: return@forEachIndexed
                tryFindByUuid(XdAuthorityHolder, item.principal!!, "$permissionPath.principal")?.let { holder ->
                    XdDashboardPermission.new(dashboard, holder, permission.toString()).apply {
                        item.id?.let {
                            uuid = it
                        }
                    }
                }
            }
        }

        private fun createUserDashboards(
            dashboard: XdDashboard,
            userDashboardData: Iterable<UserDashboardImportJSON>,
            dashboardPath: String,
        ) {
            userDashboardData.forEachIndexed { idx, item ->
                val userDashboardPath = "$dashboardPath.userDashboards[$idx]"
                if (!checkNotEmpty(item.user, "$userDashboardPath.user")) return@forEachIndexed
                tryFindByUuid(XdBaseUser, item.user!!, "$userDashboardPath.user")?.let { user ->
                    XdUserDashboard.new(
                        user = user,
                        dashboard = dashboard,
                        isFavorite = item.isFavorite ?: false,
                        ordinal = item.ordinal ?: 0,
                    ).apply {
                        item.id?.let {
                            uuid = it
                        }
                    }
                }
            }
        }

        /**
         * The first miss queries the database and records the UUID; later references to the same
         * UUID skip the lookup but still add an error event at their own path.
         */
        private fun <T : XdUUIDObject> tryFindByUuid(type: XdUUIDObjectNaturalEntityType<T>, uuid: String, path: String): T? {
            val items = notFoundEntities[type.entityType]
            if (items?.contains(uuid) == true) {
                addNotFoundError(type.entityType, uuid, path)
                return null
            }
            val entity = findByUuid(type, uuid)
            if (entity == null) {
                notFoundEntities[type.entityType] = (items ?: mutableSetOf()).also { it.add(uuid) }
                addNotFoundError(type.entityType, uuid, path)
                return null
            }
            return entity
        }

        /**
         * Only successful lookups are cached; misses are tracked separately by tryFindByUuid. The
         * unchecked cast relies on the key including the entity type.
         */
        fun <T : XdUUIDObject> findByUuid(type: XdUUIDObjectNaturalEntityType<T>, uuid: String): T? {
            val key = "$uuid@${type.entityType}"
            uuidSearchCache[key]?.let {
                @Suppress("UNCHECKED_CAST")
                return it as T
            }
            return type.resolve(uuid)?.also { uuidSearchCache[key] = it }
        }

        private fun parsePermission(permission: String, path: String): Permission? {
            try {
                // valueOf accepts only an exact constant name, so case differences are rejected,
                // and the error lists all allowed names.
                return Permission.valueOf(permission)
            } catch (ex: IllegalArgumentException) {
                addError("Only ${Permission.values().joinToString()} are allowed", path)
                return null
            }
        }
    }
}
