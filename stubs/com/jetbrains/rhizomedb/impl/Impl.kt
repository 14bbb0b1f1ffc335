// Stand-in for the host editor's API: schema registration and attribute access of generated entities.
// Attributes are kept by the name after the last '/' of their ident.
package com.jetbrains.rhizomedb.impl

import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

interface EntityFactory {
  fun create(eid: EID, initialized: Boolean): Entity
}

interface SchemaRegistrar {
  fun SchemaBuilder.registerSchema(): EntityFactory
}

class SchemaBuilder {
  internal val superclasses = mutableListOf<KClass<*>>()
}

class RTSchemaConstructor(vararg val flags: Boolean)

abstract class BaseEntity(override val eid: EID, val entityClass: KClass<*>, val initialized: Boolean) : Entity {
  override fun toString() = "${entityClass.simpleName}#$eid"
}

private val attributes = mutableListOf<String>()
private val attributeOfProperty = HashMap<KProperty<*>, Int>()

/** Registers the entity class that the registrar names last, with the factory it returns. */
fun register(registrar: SchemaRegistrar) {
  val builder = SchemaBuilder()
  val factory = with(registrar) { builder.registerSchema() }
  Db.factories[builder.superclasses.last()] = factory
}

fun SchemaBuilder.RTsuperclass(superclass: KClass<*>) {
  superclasses += superclass
}

fun SchemaBuilder.RTfindAttribute(property: KProperty<*>): Int? = attributeOfProperty[property]

fun SchemaBuilder.RTaddPropertyToAttribute(attribute: Int, property: KProperty<*>) {
  attributeOfProperty[property] = attribute
}

fun SchemaBuilder.RTdeclareAttribute(property: KProperty<*>, ident: String, schema: RTSchemaConstructor) {
  attributes += ident
  attributeOfProperty[property] = attributes.lastIndex
}

@Suppress("UNCHECKED_CAST")
fun <T> BaseEntity.RTget(attribute: Long): T = Db.values[eid]!![attributes[attribute.toInt()].substringAfterLast('/')] as T

fun BaseEntity.RTset(attribute: Long, value: Any?) {
  Db.values[eid]!![attributes[attribute.toInt()].substringAfterLast('/')] = value
}

// The same helpers, called with the builder or entity as the first argument
@JvmName("RTsuperclassExplicit")
fun RTsuperclass(builder: SchemaBuilder, superclass: KClass<*>) = builder.RTsuperclass(superclass)
@JvmName("RTfindAttributeExplicit")
fun RTfindAttribute(builder: SchemaBuilder, property: KProperty<*>) = builder.RTfindAttribute(property)
@JvmName("RTaddPropertyToAttributeExplicit")
fun RTaddPropertyToAttribute(builder: SchemaBuilder, attribute: Int, property: KProperty<*>) =
  builder.RTaddPropertyToAttribute(attribute, property)
@JvmName("RTgetExplicit")
fun <T> RTget(entity: BaseEntity, attribute: Long): T = entity.RTget(attribute)
@JvmName("RTsetExplicit")
fun RTset(entity: BaseEntity, attribute: Long, value: Any?) = entity.RTset(attribute, value)
