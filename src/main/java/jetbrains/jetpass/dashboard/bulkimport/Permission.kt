/*
 * Access levels, NONE through OWNER, held by a dashboard permission record.
 */
package jetbrains.jetpass.dashboard.bulkimport

enum class Permission {
    NONE, VIEW, EDIT, OWNER
}
