package jetbrains.jetpass.dnq

import jetbrains.exodus.entitystore.StoreTransaction
import kotlinx.dnq.XdModel

/**
 * Runs [block] in one transaction of the application's store, committed when it returns, and
 * returns its value.
 */
fun <T> legacyTransactional(block: (StoreTransaction) -> T): T = XdModel.store.computeInTransaction { block(it) }
