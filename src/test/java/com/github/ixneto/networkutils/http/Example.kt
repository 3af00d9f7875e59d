/*
 * Sends a GET to each URL argument, prints whether the body is valid JSON, the body as a JSON
 * object and its Tool decoding, then re-encodes any decoded Tool.
 */
package com.github.ixneto.networkutils.http

import java.net.URI
import java.net.http.*
import kotlinx.serialization.*

@Serializable
data class Tool(val name: String, val version: String = "1.0")

fun main(args: Array<String>) {
    val client = HttpClient.newHttpClient()
    for (url in args) {
        val response = client.send(HttpRequest.newBuilder(URI(url)).build(), HttpResponse.BodyHandlers.ofString())
        val tool = response.getJson<Tool>()
        println("$url valid=${response.isValidJson()} object=${response.getJson()} decoded=$tool")
        tool?.let { println(jsonEncoder.encodeToString(it)) }
    }
}
