/*
 * Places an imported dashboard in one user's list, with ordinal and favourite flag.
 */
package jetbrains.jetpass.rest.dto

class UserDashboardImportJSON {
    var id: String? = null
    var user: String? = null
    var ordinal: Int? = null
    var isFavorite: Boolean? = null
}
