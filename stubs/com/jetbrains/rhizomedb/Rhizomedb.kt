// Stand-in for the host editor's API: the entity store. Entities live in memory; an entity without a
// registered schema is a proxy of its interface whose properties are its attributes.
package com.jetbrains.rhizomedb

import com.jetbrains.rhizomedb.impl.EntityFactory
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

typealias EID = Int

interface Entity {
  val eid: EID
}

interface LegacyEntity : Entity

/** The entity is deleted with the entity that this attribute refers to. */
annotation class CascadeDeleteBy

object Db {
  internal val entities = ConcurrentHashMap<EID, Entity>()
  internal val values = ConcurrentHashMap<EID, MutableMap<String, Any?>>()
  internal val factories = ConcurrentHashMap<KClass<*>, EntityFactory>()
  internal val disposers = ConcurrentHashMap<EID, MutableList<() -> Unit>>()
  internal val nextEid = AtomicInteger()
  internal val version = MutableStateFlow(0L)
}

interface ChangeScope {
  fun <T : Entity> new(entityClass: KClass<T>, init: T.() -> Unit): T
  fun delete(entity: Entity)
}

class Transaction : ChangeScope {
  val created = mutableListOf<Entity>()
  val deleted = mutableListOf<Entity>()

  override fun <T : Entity> new(entityClass: KClass<T>, init: T.() -> Unit): T {
    val eid = Db.nextEid.incrementAndGet()
    Db.values[eid] = Collections.synchronizedMap(HashMap())
    @Suppress("UNCHECKED_CAST")
    val entity = (Db.factories[entityClass]?.create(eid, true) ?: proxy(entityClass, eid)) as T
    Db.entities[eid] = entity
    created += entity
    entity.init()
    return entity
  }

  override fun delete(entity: Entity) {
    if (Db.entities.remove(entity.eid) == null) return
    deleted += entity
    Db.values.values.forEach { attrs -> attrs.values.forEach { (it as? MutableCollection<*>)?.remove(entity) } }
    Db.entities.values.filter { other ->
      Db.values[other.eid]!!.any { (name, value) -> value == entity && cascades(other.javaClass, name) }
    }.forEach(::delete)
  }

  // Kotlin keeps a property's annotations on a synthetic method of the interface's DefaultImpls
  private fun cascades(type: Class<*>, name: String): Boolean = type.interfaces.any { itf ->
    runCatching {
      Class.forName(itf.name + "\$DefaultImpls", false, itf.classLoader).declaredMethods.any {
        it.name == "get${name.replaceFirstChar(Char::uppercase)}\$annotations" && it.isAnnotationPresent(CascadeDeleteBy::class.java)
      }
    }.getOrDefault(false) || cascades(itf, name)
  }

  private fun proxy(entityClass: KClass<*>, eid: EID): Entity =
    Proxy.newProxyInstance(entityClass.java.classLoader, arrayOf(entityClass.java)) { proxy, method, args ->
      val attrs = Db.values[eid]!!
      val name = method.name.drop(3).replaceFirstChar(Char::lowercase)
      when {
        method.isDefault -> InvocationHandler.invokeDefault(proxy, method, *(args ?: emptyArray()))
        method.name == "equals" -> proxy === args[0]
        method.name == "hashCode" -> eid
        method.name == "toString" -> "${entityClass.simpleName}#$eid"
        method.name == "getEid" -> eid
        method.name.startsWith("set") -> attrs.put(name, args[0]).let { null }
        Collection::class.java.isAssignableFrom(method.returnType) ->
          attrs.getOrPut(name) { ConcurrentHashMap.newKeySet<Any>() }
        else -> attrs[name]
      }
    } as Entity
}

fun attribute(entity: Entity, name: String): Any? = Db.values[entity.eid]?.get(name)

fun <T : Entity> entities(entityClass: KClass<T>): List<T> = Db.entities.values.filterIsInstance(entityClass.java)

inline fun <reified E : Entity, V> lookupOne(property: KProperty1<E, V>, value: V): E? =
  entities(E::class).firstOrNull { attribute(it, property.name) == value }

/** The value of [read], again after every change that alters it. */
fun <T> query(read: () -> T): Flow<T> = Db.version.map { read() }.distinctUntilChanged()
