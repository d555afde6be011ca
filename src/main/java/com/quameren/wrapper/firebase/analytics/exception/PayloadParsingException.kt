package com.quameren.wrapper.firebase.analytics.exception

// A payload from the page that can't be read.
class PayloadParsingException(message: String) : Exception(message)
