/*
 * One import event: a JSON path, its message and severity.
 */
package jetbrains.jetpass.rest.dto

class DashboardImportEventJSON {
    var path: String? = null
    var message: String? = null
    var severity: String? = null
}
