package com.intelity.cacao.infrastructure

/**
 * The server refused the request (HTTP 4xx).
 */
class ClientException(message: String, val statusCode: Int) : RuntimeException(message)
