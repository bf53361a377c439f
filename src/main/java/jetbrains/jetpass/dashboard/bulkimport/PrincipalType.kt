/*
 * Tells user grantees from group grantees, each with its own type-name string.
 */
package jetbrains.jetpass.dashboard.bulkimport

enum class PrincipalType(val typeName: String) {
    USER("UserPermission"),
    GROUP("GroupPermission")
}
