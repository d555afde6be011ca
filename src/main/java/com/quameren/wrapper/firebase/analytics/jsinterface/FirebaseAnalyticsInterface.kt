/*
 * Exposes methods to WebView JavaScript through @JavascriptInterface and forwards user properties,
 * the user ID and events to Firebase Analytics. setUserProperty accepts only names matching a
 * TrackedUser fieldName and mirrors some of them into AppModel. Unknown names are reported to
 * DalrevexClient unless MainApplication disables reporting. logEvent passes the payload through
 * parseEventType, which uses parsePayload (Gson into the event's payload class), then
 * validatePayload for purchases, then toBundle (reflection). An empty result, or a parsing or
 * validation exception, is reported the same way and returns false to the caller.
 */
package com.quameren.wrapper.firebase.analytics.jsinterface

import android.content.Context
import android.os.Bundle
import android.webkit.JavascriptInterface
import com.quameren.wrapper.MainApplication
import com.quameren.wrapper.model.AppModel
import com.quameren.wrapper.firebase.analytics.exception.PayloadParsingException
import com.quameren.wrapper.firebase.analytics.exception.PaymentValidationException
import com.quameren.wrapper.firebase.analytics.model.Achievement
import com.quameren.wrapper.firebase.analytics.model.AchievementPayload
import com.quameren.wrapper.firebase.analytics.model.CustomEvents
import com.quameren.wrapper.firebase.analytics.model.FirebasePayload
import com.quameren.wrapper.firebase.analytics.model.MembershipGrade
import com.quameren.wrapper.firebase.analytics.model.MembershipLength
import com.quameren.wrapper.firebase.analytics.model.MembershipLengthDeserializer
import com.quameren.wrapper.firebase.analytics.model.Method
import com.quameren.wrapper.firebase.analytics.model.PaymentPayload
import com.quameren.wrapper.firebase.analytics.model.RegistrationPayload
import com.quameren.wrapper.firebase.analytics.model.SignUpMethod
import com.quameren.wrapper.firebase.analytics.model.TrackedUser
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.dalrevex.dalrevex4android.DalrevexClient
import java.util.ArrayList
import java.util.LinkedHashMap
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible

class FirebaseAnalyticsInterface(val mContext: Context) {
    /**
     * The Firebase instance is obtained once per interface object from the given context.
     */
    val mFirebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(mContext)

    @JavascriptInterface
    fun setUserProperty(key: String, value: String): Boolean {
        // The key must equal the fieldName of some TrackedUser constant; any other key skips to
        // the reporting path below.
        val isValidTrackedUserProperty = TrackedUser.values().any { key == it.fieldName }

        if (isValidTrackedUserProperty) {
            // AppModel is updated only for these five keys and only with usable values: for
            // example, age "abc" fails toIntOrNull, so AppModel keeps its age while Firebase still
            // receives "abc".
            when (key) {
                "gender" -> {
                    if (value.isNotEmpty()) {
                        AppModel.getInstance().setGender(value)
                    }
                }
                "age" -> {
                    if (value.isNotEmpty() && value.toIntOrNull() != null) {
                        AppModel.getInstance().setAge(value.toInt())
                    }
                }
                "lang" -> {
                    if (value.isNotEmpty()) {
                        AppModel.getInstance().setLang(value)
                    }
                }
                "potentialPayingCustomer" -> {
                    if (value.isNotEmpty() && value.toIntOrNull() != null) {
                        AppModel.getInstance().setPotentialPayingCustomer(value.toInt())
                    }
                }
                "membergrade" -> {
                    if (value.isNotEmpty()) {
                        AppModel.getInstance().setMembergrade(value)
                    }
                }
            }
            // Firebase receives gender as "user_gender" and age as "user_age"; every other tracked
            // key keeps its own name.
            val propertyKey = when (key) {
                "gender" -> "user_gender"
                "age" -> "user_age"
                else -> key
            }

            // An empty value is sent as null, which makes Firebase remove the user property rather
            // than store an empty string.
            mFirebaseAnalytics.setUserProperty(propertyKey, if (value.isNotEmpty()) value else null)
            return true
        }
        // The rejected key and value go to the report as custom data, and JavaScript gets false.
        val customData = LinkedHashMap<String, String>()
        customData["field"] = key
        customData["payload"] = value
        if (!MainApplication.isReportingDisabled()) DalrevexClient.send(Exception("Firebase Analytics setUserProperty is using a non-existing TrackedUser property"),
            ArrayList<String>(), customData)
        return false
    }

    @JavascriptInterface
    fun setUserId(value: String) {
        // An empty string is turned into null, which clears the user ID in Firebase.
        mFirebaseAnalytics.setUserId(if (value.isNotEmpty()) value else null)
    }

    @JavascriptInterface
    fun logEvent(type: String, payload: String): Boolean {
        try {
            val bundle: Bundle = parseEventType(type, payload)

            // An empty bundle means either an unhandled event type or a payload that produced too
            // few fields; for example, type "level_up" returns an empty Bundle and is reported
            // instead of logged.
            if (bundle.size() > 0) {
                mFirebaseAnalytics.logEvent(type, bundle)
                return true
            } else {
                logFAIIssuesToDalrevex(type, payload, Exception("Firebase Analytics logEvent Bundle was constructed wrongly"))
                return false
            }

        } catch (payloadParsingException: PayloadParsingException) {
            logFAIIssuesToDalrevex(type, payload, payloadParsingException)
            return false
        } catch (paymentValidationException: PaymentValidationException) {
            logFAIIssuesToDalrevex(type, payload, paymentValidationException)
            return false
        }
    }

    /**
     * Shared reporting path for logEvent failures, which attaches the event type and raw payload.
     */
    private fun logFAIIssuesToDalrevex(type: String, payload: String, exception: Exception) {
        val customData = LinkedHashMap<String, String>()
        customData["type"] = type
        customData["payload"] = payload
        if (!MainApplication.isReportingDisabled()) DalrevexClient.send(exception, ArrayList<String>(), customData)
    }

    private fun parseEventType(type: String, payload: String): Bundle {
        try {
            // Each supported event type is mapped to its payload class, and only purchases go
            // through validation; any other type yields an empty Bundle.
            val returnBundle = when {
                type == FirebaseAnalytics.Event.SIGN_UP || type == CustomEvents.SIGN_UP_MALE || type == CustomEvents.SIGN_UP_FEMALE -> toBundle(parsePayload(payload, RegistrationPayload::class.java))
                type == FirebaseAnalytics.Event.UNLOCK_ACHIEVEMENT -> toBundle(parsePayload(payload, AchievementPayload::class.java))
                type == FirebaseAnalytics.Event.ECOMMERCE_PURCHASE -> toBundle(validatePayload(parsePayload(payload, PaymentPayload::class.java)))
                else -> Bundle()
            }
            // Minimum sizes are enforced per type: sign-up and achievement events need at least
            // one entry, and purchases need at least two. A purchase bundle with a single entry is
            // replaced by an empty one.
            return when {
                type == FirebaseAnalytics.Event.SIGN_UP || type == CustomEvents.SIGN_UP_MALE || type == CustomEvents.SIGN_UP_FEMALE -> if (returnBundle.size() > 0) returnBundle else Bundle()
                type == FirebaseAnalytics.Event.UNLOCK_ACHIEVEMENT -> if (returnBundle.size() > 0) returnBundle else Bundle()
                type == FirebaseAnalytics.Event.ECOMMERCE_PURCHASE -> if (returnBundle.size() < 2) Bundle() else returnBundle
                else -> Bundle()
            }
        } catch (payloadParsingException: PayloadParsingException) {
            // Both exceptions are rethrown unchanged so that logEvent performs the reporting.
            throw payloadParsingException
        } catch (paymentValidationException: PaymentValidationException) {
            throw paymentValidationException
        }
    }

    /**
     * Any failure is wrapped as PayloadParsingException and the original cause is dropped. For
     * example, an empty payload makes Gson return null, and the cast to FirebasePayload then
     * throws.
     */
    private fun parsePayload(payload: String, payloadClass: Class<out Any>) : FirebasePayload {
        try {
            val gsonBuilder = GsonBuilder()
            // A new Gson is built on each call with the MembershipLength deserializer registered,
            // so fields of that type use the custom parsing.
            gsonBuilder.registerTypeAdapter(MembershipLength::class.java, MembershipLengthDeserializer())
            gsonBuilder.serializeNulls()

            val gson: Gson = gsonBuilder.create()
            val parsedPayload = gson.fromJson(payload, payloadClass)

            return parsedPayload as FirebasePayload
        } catch (e: Exception) {
            throw PayloadParsingException("Firebase Analytics - Payload Parsing failed")
        }
    }

    /**
     * Only PaymentPayload is checked; every other payload type is returned as is.
     */
    private fun validatePayload(payload: FirebasePayload): FirebasePayload {
        return when (payload) {
            is PaymentPayload -> {
                if (isCurrencyValid(payload.currency) && isValueValid(payload.value)) {
                    payload
                } else {
                    throw PaymentValidationException("Firebase Analytics - Payment Payload: currency and value both have to be valid")
                }
            }
            else -> {
                payload
            }
        }
    }

    private fun isCurrencyValid(currency: String?) : Boolean {
        val availableCurrencies = java.util.Currency.getAvailableCurrencies()

        // A code must have exactly three characters and match a JDK-known currency code exactly.
        // "EUR" passes, while "eur" fails because the comparison is case-sensitive.
        if (currency == null || currency.length != 3) {
            return false
        }

        return availableCurrencies.any { currency == it.currencyCode }
    }

    private fun isValueValid(value: Double) : Boolean {
        // The amount must be strictly positive: 0.0, negative values and NaN are all rejected.
        return value > 0
    }

    /**
     * Reads every Kotlin member property by reflection, making each one accessible so that private
     * ones can be read too. Only Strings, the listed enum-like types, MembershipLength and Double
     * are stored; nulls and other types such as Int are skipped.
     */
    private fun toBundle(payload: FirebasePayload): Bundle {
        val bundle = Bundle()
        payload.javaClass.kotlin.memberProperties.forEach { prop ->
            prop.isAccessible = true
            val value: Any? = prop.get(payload)

            when (value) {
                is String -> {
                    // Empty strings are left out, so they do not count toward the minimum sizes
                    // checked in parseEventType.
                    if (value != "") {
                        bundle.putString(prop.name, value)
                    }
                }
                is Achievement, is MembershipGrade -> bundle.putString(prop.name, value.toString())
                is Method, is SignUpMethod -> {
                    bundle.putString(prop.name, value.toString())
                }
                is MembershipLength -> bundle.putInt(prop.name, value.membershipLength)
                is Double -> {
                    bundle.putDouble(prop.name, value)
                }
            }
        }
        return bundle
    }
}
