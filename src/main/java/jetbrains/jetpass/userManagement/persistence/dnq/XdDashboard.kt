/*
 * A stored dashboard with a name, a required owner and its JSON body, whose deletion also removes
 * the permissions and user dashboards that link to it.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdStringProp

class XdDashboard(entity: Entity) : XdUUIDObject(entity) {
    var name by xdStringProp()
    var owner: XdBaseUser by xdLink1()
    var json by xdStringProp()

    /**
     * With [XdMergeAction.DELETE], deletes the dashboard with its permissions and user dashboards,
     * leaving nothing to [successor].
     */
    fun delete(successor: XdDashboard?, action: XdMergeAction) {
        when (action) {
            XdMergeAction.DELETE -> {
                // toList reads every match before any is deleted, so no entity is removed while
                // the query's sequence is still being walked.
                XdDashboardPermission.query(XdDashboardPermission::dashboard eq this).asSequence().toList().forEach { it.delete() }
                XdUserDashboard.query(XdUserDashboard::dashboard eq this).asSequence().toList().forEach { it.delete() }
                // This is the no-argument delete of XdEntity, run last, once nothing links to the
                // dashboard any more.
                delete()
            }
        }
    }

    companion object : XdUUIDObjectNaturalEntityType<XdDashboard>() {
        /**
         * The three fields are set inside new, so after onCreate has given the dashboard a fresh
         * random uuid.
         */
        fun new(name: String?, owner: XdBaseUser, json: String?) = new {
            this.name = name
            this.owner = owner
            this.json = json
        }
    }
}
