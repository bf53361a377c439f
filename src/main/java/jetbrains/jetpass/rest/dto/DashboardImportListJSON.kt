/*
 * Wraps the list of dashboards that one import call receives.
 */
package jetbrains.jetpass.rest.dto

class DashboardImportListJSON {
    var items: List<DashboardImportJSON>? = null
}
