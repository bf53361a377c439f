/*
 * Stand-in for the queries of Xodus-DNQ, which no registry serves here.
 */
package kotlinx.dnq.query

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType

/**
 * The entities of a type that pass the query's nodes, read anew from the store on each [asSequence].
 */
class XdQuery<T : XdEntity>(internal val entities: () -> Sequence<T>)

/**
 * Filters in memory, unlike Xodus-DNQ, which runs the query in the store.
 */
fun <T : XdEntity> XdQuery<T>.query(node: NodeBase): XdQuery<T> = XdQuery { entities().filter { node.matches(it) } }

fun <T : XdEntity> XdNaturalEntityType<T>.query(node: NodeBase): XdQuery<T> = all().query(node)

fun <T : XdEntity> XdQuery<T>.asSequence(): Sequence<T> = entities()
