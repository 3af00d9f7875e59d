/*
 * Runs a local HTTP server that echoes each POST body back, so send returns the given text either
 * as a string or as a parsed JsonElement. Most checks run over both body kinds, and the server is
 * stopped after each test.
 */
package com.github.ixneto.networkutils.http

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.*
import java.net.http.HttpResponse.*
import kotlin.test.*
import kotlinx.serialization.*
import kotlinx.serialization.json.*

class HttpResponseExtTest {
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        // Length 0 selects chunked encoding, so the echoed body can have any length.
        createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use(it.requestBody::transferTo) }
        start()
    }
    // Parses the body while receiving it, so it suits only bodies that are valid JSON.
    private val asJson = BodyHandler { BodySubscribers.mapping(BodySubscribers.ofString(Charsets.UTF_8), jsonEncoder::parseToJsonElement) }
    private val textAndElement = listOf(BodyHandlers.ofString(), asJson)

    private fun send(body: String, handler: BodyHandler<*> = BodyHandlers.ofString()) =
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI("http://localhost:${server.address.port}"))
            .POST(HttpRequest.BodyPublishers.ofString(body)).build(), handler)

    @AfterTest fun stop() = server.stop(0)

    @Test
    fun jsonEncoderWritesDefaultsPretty() {
        assertEquals("{\n    \"name\": \"a\",\n    \"version\": \"1.0\"\n}", jsonEncoder.encodeToString(Tool("a")))
    }

    @Test
    fun isValidJsonTakesJsonTextAndElements() = textAndElement.forEach { assertTrue(send("[1]", it).isValidJson()) }

    @Test
    fun getJsonGivesTheObject() = textAndElement.forEach {
        assertEquals(JsonPrimitive("a"), send("{\"name\":\"a\"}", it).getJson()?.get("name"))
    }

    @Test
    fun getJsonDecodesIntoTypeIgnoringUnknownKeys() = textAndElement.forEach {
        // The unknown key x is ignored, and version falls back to 1.0.
        assertEquals(Tool("a"), send("{\"name\":\"a\",\"x\":1}", it).getJson<Tool>())
    }

    @Test
    fun bodiesThatDoNotFitGiveFalseOrNull() {
        val truncated = send("{\"name\":")
        assertFalse(truncated.isValidJson())
        assertNull(truncated.getJson())
        assertNull(truncated.getJson<Tool>())
        assertFalse(send("{}", BodyHandlers.ofByteArray()).isValidJson())
        // An array is valid JSON but not an object, so getJson gives null.
        assertNull(send("[1]").getJson())
        // Name has no default, so decoding an empty object into Tool gives null.
        assertNull(send("{}").getJson<Tool>())
    }
}
