// Stand-in for the platform's XML bean binding: a state class's properties, their JSON form and their `<option>` XML form.
package com.intellij.util.xmlb

import java.beans.Introspector
import java.lang.reflect.Modifier
import java.lang.reflect.Type
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.serializer
import org.jdom.Attribute
import org.jdom.Element

private val json = Json { isLenient = true }

open class Binding

/** The public fields and read-write properties of a state class. */
class BeanBinding(private val beanClass: Class<*>) : Binding() {
  val bindings: List<NestedBinding> =
    beanClass.fields.filter { !Modifier.isStatic(it.modifiers) && !Modifier.isFinal(it.modifiers) }
      .map { field -> NestedBinding(field.name, field.genericType, field::get, field::set) } +
    Introspector.getBeanInfo(beanClass).propertyDescriptors.filter { it.readMethod != null && it.writeMethod != null }
      .map { p -> NestedBinding(p.name, p.readMethod.genericReturnType, { p.readMethod.invoke(it) }, { bean, value -> p.writeMethod.invoke(bean, value) }) }

  fun newInstance(): Any = beanClass.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
}

class NestedBinding(val propertyName: String, private val type: Type, private val getter: (Any) -> Any?, private val setter: (Any, Any?) -> Unit) {
  fun get(bean: Any): Any? = getter(bean)

  fun toJson(bean: Any, filter: SerializationFilter?): JsonElement? =
    if (filter != null && !filter.accepts(this, bean)) null else get(bean)?.let { json.encodeToJsonElement(serializer(type), it) }

  /** A null or JSON null value puts the property back to its default. */
  fun fromJson(bean: Any, value: JsonElement?) {
    setter(bean, if (value == null || value is JsonNull) get(BeanBinding(bean.javaClass).newInstance()) else json.decodeFromJsonElement(serializer(type), value))
  }
}

fun interface SerializationFilter {
  fun accepts(binding: NestedBinding, bean: Any): Boolean
}

/** Sets the property from its `<option name="..." value="..."/>` child of the serialized state, when there is one. */
fun deserializeNestedBindingInto(bean: Any, element: Element, binding: NestedBinding) {
  val option = element.getChildren("option").filterIsInstance<Element>().firstOrNull { it.getAttributeValue("name") == binding.propertyName }
  binding.fromJson(bean, JsonPrimitive(option?.getAttributeValue("value") ?: return))
}

fun isPropertySkipped(filter: SerializationFilter, binding: NestedBinding, beanBinding: BeanBinding, bean: Any, isFilterPropertyItself: Boolean): Boolean =
  isFilterPropertyItself && !filter.accepts(binding, bean)

/** Attributes become string members; child elements become arrays under their tag name. */
fun jdomToJson(element: Element): JsonObject = JsonObject(
  element.attributes.filterIsInstance<Attribute>().associate { it.name to JsonPrimitive(it.value) } +
  element.children.filterIsInstance<Element>().groupBy { it.name }.mapValues { (_, children) -> JsonArray(children.map(::jdomToJson)) })
