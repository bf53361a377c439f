/*
 * One dashboard to import, with its permissions and user dashboards; every field may be null.
 */
package jetbrains.jetpass.rest.dto

class DashboardImportJSON {
    var id: String? = null
    var name: String? = null
    var owner: String? = null
    var json: String? = null
    var permissions: List<DashboardPermissionImportJSON>? = null
    var userDashboards: List<UserDashboardImportJSON>? = null
}
