/*
 * Maps raw entities in an Xodus persistent entity store to typed PersistentEntity wrappers, one
 * repository per wrapper class. Callers open a transaction or readonly block, which hands them the
 * repository and a StoreTransaction, and pass that transaction to the query and create methods.
 * Every result goes through wrap, which builds the wrapper around the raw Entity by reflection.
 */
package jetbrains.jetpass.dashboard.bulkimport.exports.olddashboard.repository

import java.util.UUID
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.PersistentEntityStore
import jetbrains.exodus.entitystore.StoreTransaction
import jetbrains.exodus.entitystore.StoreTransactionalComputable
import jetbrains.jetpass.dashboard.bulkimport.exports.olddashboard.model.PersistentEntity
import kotlin.reflect.KClass

/**
 * Utility class to work with entity store for PersistentEntity leafs.
 *
 **/
abstract class PersistentEntityRepository<T : PersistentEntity>(
        protected val store: PersistentEntityStore,
        protected val klass: KClass<T>
) {
    /**
     * wrap calls this with exactly one Entity, so the first constructor that reflection returns
     * must take that single parameter.
     */
    private val ctor = klass.constructors.first()

    /**
     * Passes the repository as a plain argument, whereas readonly passes it as the lambda
     * receiver.
     */
    fun <R> transaction(executable: (PersistentEntityRepository<T>, txn: StoreTransaction) -> R): R {
        return store.computeInTransaction(
                object : StoreTransactionalComputable<R> {
                    override fun compute(txn: StoreTransaction): R {
                        return executable(this@PersistentEntityRepository, txn)
                    }
                }
        )
    }

    fun <R> readonly(executable: PersistentEntityRepository<T>.(txn: StoreTransaction) -> R): R {
        return store.computeInReadonlyTransaction(
                object : StoreTransactionalComputable<R> {
                    override fun compute(txn: StoreTransaction): R {
                        return executable(this@PersistentEntityRepository, txn)
                    }
                }
        )
    }

    /**
     * A call with only a transaction resolves to this overload, so it returns unsorted entities.
     */
    fun all(transaction: StoreTransaction): List<T> = transaction.getAll(entityType).map { wrap(it) }

    fun all(transaction: StoreTransaction, skip: Int? = null, take: Int? = null): List<T> {
        // For example, skip 10 and take 5 yield the 11th to 15th entities in ascending uuid order.
        var entityIterable: EntityIterable = transaction.sort(entityType, "uuid", true)
        if (skip != null) {
            entityIterable = entityIterable.skip(skip)
        }
        if (take != null) {
            entityIterable = entityIterable.take(take)
        }
        return entityIterable.map { wrap(it) }
    }

    fun create(
        transaction: StoreTransaction,
        uuid: String = UUID.randomUUID().toString(),
        init: (entity: T) -> Unit = {}
    ): T {
        val entity: Entity = transaction.newEntity(entityType)
        // The uuid is set before init runs, so init can read it.
        entity.setProperty("uuid", uuid)
        val result = wrap(entity)
        init.invoke(result)
        return result
    }

    fun findLinks(transaction: StoreTransaction, entity: Entity, linkName: String): List<T> {
        return transaction.findLinks(entityType, entity, linkName).map { wrap(it) }.toList()
    }

    fun wrap(entity: Entity): T {
        return ctor.call(entity)
    }

    val entityType: String get() = klass.simpleName!!
}
