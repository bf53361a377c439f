/*
 * Declares a batch import of a dashboard list with a default batch size of 100, plus two names for
 * a default guests dashboard.
 */
package jetbrains.jetpass.dashboard.bulkimport.imports

import jetbrains.jetpass.rest.dto.DashboardImportListJSON
import jetbrains.jetpass.rest.dto.DashboardImportResultJSON

interface DashboardImportHandler {
    fun import(dashboardList: DashboardImportListJSON, batchSize: Int = 100): DashboardImportResultJSON

    companion object {
        val DEFAULT_GUESTS_DASHBOARD_NAME_20 = "Default"
        val DEFAULT_GUESTS_DASHBOARD_NAME_25 = "Dashboard"
    }
}
