package com.quameren.wrapper.firebase.analytics.model

// What every event payload from the page is; its properties become the event's parameters.
interface FirebasePayload

// Sign-up: how the user signed up.
class RegistrationPayload(val method: SignUpMethod?) : FirebasePayload

// Unlocked achievement.
class AchievementPayload(val achievement_id: Achievement?) : FirebasePayload

// Purchase of a membership.
class PaymentPayload(
    val currency: String?,
    val value: Double,
    val method: Method?,
    val membershipGrade: MembershipGrade?,
    val membershipLength: MembershipLength?
) : FirebasePayload
