package com.quameren.wrapper.firebase.analytics.exception

// A payment payload whose currency or value is not valid.
class PaymentValidationException(message: String) : Exception(message)
