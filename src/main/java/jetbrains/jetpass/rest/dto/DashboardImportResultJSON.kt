/*
 * Outcome of an import: success flag, reported events and entities not found.
 */
package jetbrains.jetpass.rest.dto

class DashboardImportResultJSON {
    var isSuccess: Boolean? = null
    var events: List<DashboardImportEventJSON>? = null
    var missing: List<DashboardImportMissingEntityJSON>? = null
}
