/*
 * Wraps a month count and tells Gson how to read it, accepting 12 and "12" alike.
 */
package com.quameren.wrapper.firebase.analytics.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import java.lang.reflect.Type

// A membership's length in months.
class MembershipLength(val membershipLength: Int)

// Reads a whole number of months, given as number or string; anything else is a parse error.
class MembershipLengthDeserializer : JsonDeserializer<MembershipLength> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): MembershipLength {
        // asString gives "12" for both 12 and "12"; "1.5", true or a non-primitive give null, and
        // the throw fails the whole payload's parse.
        val months = (json as? JsonPrimitive)?.asString?.toIntOrNull()
            ?: throw JsonParseException("membershipLength is not a whole number of months: $json")
        return MembershipLength(months)
    }
}
