package jetbrains.jetpass.dashboard.bulkimport.utils

import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

/**
 * Runs [action], logs how long it took under [description] and returns its value.
 */
fun <T> measureAction(description: String, action: () -> T): T {
    val start = System.currentTimeMillis()
    // An action that throws logs nothing, and its exception passes through.
    return action().also { logger.info { "$description took ${System.currentTimeMillis() - start} ms" } }
}
