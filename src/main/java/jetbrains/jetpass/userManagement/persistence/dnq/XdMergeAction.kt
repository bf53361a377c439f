package jetbrains.jetpass.userManagement.persistence.dnq

/**
 * What happens to the entities that belong to a deleted dashboard.
 */
enum class XdMergeAction {
    /**
     * The only value, so XdDashboard.delete always cascades.
     */
    DELETE
}
