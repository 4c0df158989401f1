/*
 * A Gson deserializer that returns null whenever the JSON value is a string primitive. Any other
 * element is handed back to the context and deserialized normally as the declared type.
 */
package com.youdao.ydasr.asrengine.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type

/**
 * 将字符串类型的值转为null
 */
class StringAsNullTypeAdapter<T> private constructor() : JsonDeserializer<T> {
    override fun deserialize(jsonElement: JsonElement, type: Type, context: JsonDeserializationContext): T? {
        return if (jsonElement.isJsonPrimitive && jsonElement.asJsonPrimitive.isString) {
            null
        } else {
            // Numbers, booleans, objects, arrays and JSON null all reach this branch with the same
            // type.
            context.deserialize<T>(jsonElement, type)
        }
    }

}
