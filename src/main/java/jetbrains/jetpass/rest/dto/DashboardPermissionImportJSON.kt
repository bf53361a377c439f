/*
 * One permission of an imported dashboard: principal id, principal type and permission level.
 */
package jetbrains.jetpass.rest.dto

class DashboardPermissionImportJSON {
    var id: String? = null
    var principal: String? = null
    var type: String? = null
    var permission: String? = null
}
