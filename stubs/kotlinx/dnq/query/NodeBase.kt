/*
 * Stand-in for the query conditions of Xodus-DNQ, which no registry serves here.
 */
package kotlinx.dnq.query

import kotlinx.dnq.XdEntity
import kotlin.reflect.KProperty1

/**
 * A condition that an entity of a query passes or not.
 */
class NodeBase(internal val matches: (XdEntity) -> Boolean)

/**
 * Passes the entities whose property (or link) equals [value].
 */
@Suppress("UNCHECKED_CAST")
infix fun <R : XdEntity, T> KProperty1<R, T>.eq(value: T) = NodeBase { get(it as R) == value }

infix fun NodeBase.or(other: NodeBase) = NodeBase { matches(it) || other.matches(it) }
