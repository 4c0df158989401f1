/*
 * Gson deserializer that maps an empty JSON string to null and passes every other element to the
 * context for the requested type.
 */
package com.youdao.ydasr.asrengine.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type

class EmptyStringAsNullTypeAdapter<T> private constructor() : JsonDeserializer<T> {
    override fun deserialize(jsonElement: JsonElement, type: Type, context: JsonDeserializationContext): T? {
        // An empty string primitive is treated as null
        if (jsonElement.isJsonPrimitive &&
            jsonElement.asJsonPrimitive.isString &&
            jsonElement.asJsonPrimitive.asString.isEmpty()){
            // Only "" matches; a blank string such as " " still goes to the delegate.
            return null;
        }
        return context.deserialize(jsonElement, type)
    }

}
