/*
 * Converts between JSONObject and bean classes by reflection over each class's declared non-static
 * fields, using each field name as the JSON key. fromJson needs a no-argument constructor and
 * recurses into nested objects and lists of objects; toJson puts each field value in as it is,
 * without recursing.
 */
package com.ralterix.android.repository.network

import org.json.JSONArray
import org.json.JSONObject
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType

/** Maps JSON to and from the beans, whose field names are the JSON keys. */
object Json {

    fun <T> fromJson(json: JSONObject, type: Class<T>): T {
        val bean = type.getDeclaredConstructor().newInstance()
        for (field in type.declaredFields) {
            // An absent key or a JSON null leaves the field at the bean's default.
            if (Modifier.isStatic(field.modifiers) || !json.has(field.name) || json.isNull(field.name)) continue
            field.isAccessible = true
            val value = json.get(field.name)
            field.set(bean, when (field.type) {
                // Any JSON value becomes its string form, so the number 5 is stored as "5".
                String::class.java -> value.toString()
                Int::class.javaObjectType, Int::class.java -> json.getInt(field.name)
                Long::class.javaObjectType, Long::class.java -> json.getLong(field.name)
                List::class.java -> {
                    // Only lists whose element type is a plain class work here, and every array
                    // item must be a JSON object.
                    val itemType = (field.genericType as ParameterizedType).actualTypeArguments[0] as Class<*>
                    val array = value as JSONArray
                    List(array.length()) { fromJson(array.getJSONObject(it), itemType) }
                }
                else -> fromJson(value as JSONObject, field.type)
            })
        }
        return bean
    }

    fun toJson(bean: Any): JSONObject {
        val json = JSONObject()
        for (field in bean.javaClass.declaredFields) {
            if (Modifier.isStatic(field.modifiers)) continue
            field.isAccessible = true
            json.put(field.name, field.get(bean))
        }
        return json
    }
}
