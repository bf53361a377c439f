/*
 * Names one entity, by type and id, that an import could not find.
 */
package jetbrains.jetpass.rest.dto

class DashboardImportMissingEntityJSON {
    var entityType: String? = null
    var entityId: String? = null
}
