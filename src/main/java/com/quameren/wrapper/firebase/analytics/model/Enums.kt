/*
 * Fixed vocabularies for analytics from the page: TrackedUser maps each user property to the key
 * the page sends, and the lowercase enums match the page's values by constant name, so a value
 * outside them is not a constant. CustomEvents holds two event names of the app's own.
 */
package com.quameren.wrapper.firebase.analytics.model

// The user properties the page may set, by the names it uses.
enum class TrackedUser(val fieldName: String) {
    GENDER("gender"),
    AGE("age"),
    LANG("lang"),
    POTENTIAL_PAYING_CUSTOMER("potentialPayingCustomer"),
    MEMBERGRADE("membergrade")
}

// The enums below are named as the page sends them, and sent to analytics by those names.
enum class SignUpMethod { email, facebook }

enum class Achievement { profile_completed, photo_uploaded, first_message }

enum class Method { credit_card, paypal }

enum class MembershipGrade { premium, vip }

// Events of the app's own beside the analytics SDK's.
object CustomEvents {
    const val SIGN_UP_MALE = "sign_up_male"
    const val SIGN_UP_FEMALE = "sign_up_female"
}
