package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLongProp

/**
 * A record of one dashboards import run, stamped with the time it was written.
 */
class XdDashboardImport(entity: Entity) : XdEntity(entity) {
    var isSuccess by xdBooleanProp()
    var timestamp by xdLongProp()

    override fun onCreate() {
        // Set on creation, so it is the time the record is written, not when the run began.
        timestamp = System.currentTimeMillis()
    }

    companion object : XdNaturalEntityType<XdDashboardImport>() {
        fun new(isSuccess: Boolean) = new { this.isSuccess = isSuccess }
    }
}
