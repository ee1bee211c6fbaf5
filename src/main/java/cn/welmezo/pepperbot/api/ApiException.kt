package cn.welmezo.pepperbot.api

/**
 * A server call failed: network error, error status or a reply that says it failed.
 */
open class ApiException(message: String) : Exception(message)

/**
 * The server answered 401: the session has expired and a new bootstrap is needed.
 */
class UnauthorizedException : ApiException("Session expired")

/**
 * The server refused an e-mail sign-in step; the message is the server's error text.
 */
class AuthException(message: String) : Exception(message)
