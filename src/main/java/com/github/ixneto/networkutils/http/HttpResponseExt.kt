package com.github.ixneto.networkutils.http

import java.net.http.HttpResponse
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * Configuration object for encoding and decoding JSON messages.
 *
 * Configuration is set as follows:
 * - [Json.encodeDefaults] = true
 * - [Json.prettyPrint] = true
 * - [Json.ignoreUnknownKeys] = true
 * - [Json.allowStructuredMapKeys] = true
 */
val jsonEncoder = Json {
    encodeDefaults = true
    prettyPrint = true
    ignoreUnknownKeys = true
    allowStructuredMapKeys = true
}

/**
 * Check if [HttpResponse] can be a [JsonElement].
 *
 * @return Return true  if response is a [JsonElement], otherwise return false.
 */
fun HttpResponse<*>.isValidJson(): Boolean {
    // Any exception from reading or parsing the body is turned into false, so callers never see
    // it.
    return runCatching {
        val body = body()
        when {
            body is JsonElement -> true
            body == JsonObject -> true
            body is String -> {
                // The parsed value is discarded; only whether parsing succeeds matters.
                jsonEncoder.decodeFromString<JsonElement>(body)
                true
            }
            else -> false
        }
    }.getOrDefault(false)
}

/**
 * Get [HttpResponse] body as [JsonObject] element.
 *
 * @return Return a [JsonObject] if response body can be converted in to a
 *  [JsonObject] if response is not a [JsonObject] return null.
 */
fun HttpResponse<*>.getJson(): JsonObject? {
    if (!isValidJson()) return null
    return runCatching {
        val body = body()
        when {
            // A non-object element such as an array fails this cast, and the cast failure becomes
            // null.
            body is JsonElement -> body as JsonObject
            body is JsonObject -> body
            body is String -> jsonEncoder.decodeFromString<JsonObject?>(body)
            else -> null
        }
    }.getOrNull()
}

/**
 * Get [HttpResponse] body as [T] element.
 *
 * @param T **Reified** JSON object type
 *
 * @return Return a [T] if response body is a valid [T] object, otherwise return null
 */
inline fun <reified T> HttpResponse<*>.getJson(): T? {
    // A String body is parsed here and parsed again below.
    if (!isValidJson()) return null
    return runCatching {
        val body = body()
        when {
            body is JsonElement -> jsonEncoder.decodeFromJsonElement<T>(body)
            body is JsonObject -> jsonEncoder.decodeFromJsonElement<T>(body)
            // With ignoreUnknownKeys, extra fields are skipped; a missing required field still
            // fails and yields null.
            body is String -> jsonEncoder.decodeFromString<T>(body)
            else -> null
        }
    }.getOrNull()
}
