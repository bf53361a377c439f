/*
 * Plays the part of the host application, which no registry serves, at its start-up.
 */
package example

import jetbrains.jetpass.dashboard.bulkimport.exports.DashboardExporter
import jetbrains.jetpass.dashboard.bulkimport.imports.DashboardImportHandlerImpl
import jetbrains.jetpass.dnq.ApplicationStore

/**
 * Arguments: <old dashboard data dir> <store dir> [force]. Opens the application's store, migrates
 * the old dashboards into it, removes the obsolete services and closes the store.
 */
fun main(args: Array<String>) {
    require(args.size >= 2) { "Arguments: <old dashboard data dir> <store dir> [force]" }
    // The store stays open for both steps, and use closes it even when the export or the removal
    // throws.
    ApplicationStore(args[1]).use {
        val exporter = DashboardExporter(DashboardImportHandlerImpl())
        // Only the exact third argument "force" sets forceExport.
        exporter.exportFrom(args[0], forceExport = args.getOrNull(2) == "force")
        exporter.removeObsoleteServices()
    }
}
