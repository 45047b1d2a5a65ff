package com.allatro.mobilesdk.digitalkey

/**
 * The production backend.
 */
object ProdEnvironment : ApiEnvironment("https://api.green.example", "https://account.green.example")

/**
 * A backend given by its URLs.
 */
class CustomEnvironment(baseApi: String, accountApi: String) : ApiEnvironment(baseApi, accountApi)
