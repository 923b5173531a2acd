/*
 * Provides helpers for array ranges and collections, for the HTTPS calls made to a paired server
 * origin, and for parsing and checking pairing data. parseOriginUri, parsePairingUri and originOf
 * all reduce a URI to an Endpoint through parseOrigin, and downloadToFile uses matchesOrigin to
 * keep every redirect on that Endpoint. authenticate and renewSession post JSON and parse a
 * PairResponse. downloadBootstrap caps its body with readAtMost. verifyCertificate uses
 * certificateFingerprint to accept only a matching self-signed certificate.
 */
@file:JvmName("TlsUtils")

package app.discovery

import android.widget.FrameLayout
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Collections
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.reflect.KClass
import org.json.JSONObject

/**
 * Returns true only if list holds exactly length elements and each equals array[offset + i]; for
 * example, array [a, b, c] with offset 1, length 2 and list [b, c] gives true. The array bounds
 * are not checked, so offset + length past the array throws.
 */
fun matchesList(array: Array<Any?>, offset: Int, length: Int, list: List<Any?>): Boolean {
    if (length != list.size) return false
    for (i in 0 until length) {
        if (array[offset + i] != list[i]) return false
    }
    return true
}

/**
 * Any element that is the same instance as self prints as a placeholder, which avoids recursing
 * into the collection's own toString. The capacity 2 + 3 * length only pre-sizes for the brackets
 * and separators.
 */
fun arrayRangeToString(array: Array<Any?>, offset: Int, length: Int, self: Collection<Any?>): String {
    val sb = StringBuilder(2 + 3 * length)
    sb.append('[')
    for (i in 0 until length) {
        if (i > 0) sb.append(',').append(' ')
        val element: Any? = array[offset + i]
        if (element === self) sb.append("(this Collection)") else sb.append(element)
    }
    sb.append(']')
    return sb.toString()
}


/**
 * The padding is captured once, before any insets arrive, and handed to the listener.
 * requestApplyInsets asks for a new inset dispatch so the listener runs without waiting for the
 * next layout change.
 */
fun FrameLayout.keepPaddingOnInsets() {
    val originalPadding = ContentPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
    setOnApplyWindowInsetsListener(SafeAreaListener(originalPadding))
    requestApplyInsets()
}

fun downloadBootstrap(origin: Endpoint, path: String, maxBytes: Int): ByteArray {
    // Accepts any server certificate for this request.
    val trustAll = arrayOf<TrustManager>(TrustAllCertificates())
    val context = SSLContext.getInstance("TLS").apply {
        init(null, trustAll, SecureRandom())
    }
    val connection = URL(origin.url() + path).openConnection() as HttpsURLConnection
    try {
        connection.sslSocketFactory = context.socketFactory
        connection.connectTimeout = 500
        connection.readTimeout = 800
        connection.instanceFollowRedirects = false
        check(connection.responseCode == 200) { "Bootstrap request failed (${connection.responseCode})" }
        check(connection.contentLengthLong <= maxBytes) { "Bootstrap response is too large" }
        val bytes = connection.inputStream.use { readAtMost(it, maxBytes + 1) }
        check(bytes.size <= maxBytes) { "Bootstrap response is too large" }
        return bytes
    } finally {
        connection.disconnect()
    }
}

/**
 * Checks that fromIndex..toIndex is a valid range within size. With size 4: (2, 5) throws
 * IndexOutOfBoundsException, (3, 1) throws IllegalArgumentException, and (4, 4) passes as an empty
 * range.
 */
fun checkRange(fromIndex: Int, toIndex: Int, size: Int) {
    if (fromIndex < 0 || toIndex > size) {
        throw IndexOutOfBoundsException("fromIndex: $fromIndex, toIndex: $toIndex, size: $size")
    }
    if (fromIndex > toIndex) {
        throw IllegalArgumentException("fromIndex: $fromIndex > toIndex: $toIndex")
    }
}

/**
 * For use in finally blocks. With no pending cause, a close failure propagates. Otherwise it is
 * attached to cause as suppressed, so the original exception stays the one thrown. The identity
 * check matters because addSuppressed rejects self-suppression.
 */
fun Closeable?.closeFinally(cause: Throwable?) { when {
    this == null -> {}
    cause == null -> close()
    else -> try {
        close()
    } catch (closeException: Throwable) {
        if (cause !== closeException) {
            cause.addSuppressed(closeException)
        }
    }
} }

/**
 * Copies until read returns -1 and never closes or flushes either stream; a read of 0 bytes just
 * loops again.
 */
fun copyStream(input: InputStream, output: OutputStream) {
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    while (true) {
        val count = input.read(buffer)
        if (count < 0) return
        output.write(buffer, 0, count)
    }
}

/**
 * Only "lan" maps to the bare prefix; any other scope is appended, so "cloud" gives
 * "dsh_mobile_device_v1_cloud".
 */
fun deviceTokenPrefix(scope: String): String = if (scope == "lan") "dsh_mobile_device_v1"
else "dsh_mobile_device_v1_$scope"

/**
 * Follows redirects by hand so that the start URL and every resolved Location can be checked
 * against origin before connecting. A hop to another host, port or scheme fails with IOException.
 */
fun downloadToFile(
    origin: Endpoint,
    startUrl: String,
    userAgent: String?,
    cookie: String?,
    pins: ByteArray?,
    output: FileOutputStream
) {
    var url = startUrl
    // Indices run 0..5, and a redirect received on index 5 throws, so at most five redirects are
    // followed.
    repeat(6) {
        if (!url.matchesOrigin(origin)) throw IOException("Download left the configured origin")
        val c = URI(url).toURL().openConnection() as? HttpsURLConnection
            ?: throw IOException("Download transport is not HTTPS")
        try {
            // With pins, the socket factory from SocketFactories.create replaces the default;
            // without pins, the default is kept.
            pins?.let { c.sslSocketFactory = SocketFactories.create(it) }
            c.instanceFollowRedirects = false
            c.connectTimeout = 15_000
            c.readTimeout = 60_000
            c.useCaches = false
            c.requestMethod = "GET"
            userAgent?.takeIf { it.isNotBlank() }?.let { c.setRequestProperty("User-Agent", it) }
            cookie?.takeIf { it.isNotBlank() }?.let { c.setRequestProperty("Cookie", it) }
            val code = c.responseCode
            if (code in 300..399) {
                if (it == 5) throw IOException("Too many redirects")
                val location = c.getHeaderField("Location") ?: throw IOException("Redirect has no Location header")
                url = URI(url).resolve(location).toString()
                return@repeat
            }
            if (code !in 200..299) throw IOException("Download returned HTTP $code")
            // The copy leaves output open; the bare return then ends the whole function, not just
            // this iteration.
            c.inputStream.use { input -> copyStream(input, output) }
            return
        } finally {
            c.disconnect()
        }
    }
    throw IOException("Download did not complete")
}

/**
 * After a case-insensitive uppercase comparison, it also compares the lowercase forms of the
 * uppercased characters. This catches characters whose uppercase forms differ but whose lowercase
 * forms agree.
 */
fun charEquals(a: Char, b: Char, ignoreCase: Boolean): Boolean {
    when {
        a == b -> return true
        !ignoreCase -> return false
    }

    val u1 = a.uppercaseChar()
    val u2 = b.uppercaseChar()
    return u1 == u2 || u1.lowercaseChar() == u2.lowercaseChar()
}

/**
 * Hashes the DER encoding with SHA-256, giving 32 bytes and so 64 lowercase hex characters. The
 * mask makes byte -1 format as "ff" rather than a sign-extended value.
 */
fun certificateFingerprint(certificate: X509Certificate): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(certificate.encoded)
    val sb = StringBuilder()
    for (b in digest) {
        sb.append("%02x".format(b.toInt() and 0xff))
    }
    return sb.toString()
}

fun String.toUri(): URI? = runCatching { URI(this) }.getOrNull()

/**
 * Returns false when the string does not parse or is not an HTTPS origin; otherwise the result
 * depends on Endpoint's equals.
 */
fun String.matchesOrigin(origin: Endpoint): Boolean = toUri()?.let { originOf(it) } == origin

fun originOf(uri: URI): Endpoint? {
    if (!uri.isAbsolute || uri.isOpaque || uri.scheme?.lowercase(Locale.ROOT) != "https" || uri.rawUserInfo != null) return null
    return parseOrigin(uri)
}

fun parseOrigin(uri: URI): Endpoint? {
    // uri.host is null when the authority could not be parsed as a server. Brackets are stripped
    // so an IPv6 host is stored bare, and any non-ASCII character rejects the host.
    val host = uri.host
        ?.removePrefix("[")
        ?.removeSuffix("]")
        ?.lowercase(Locale.ROOT)
        ?.takeIf { value ->
            when {
                value.isEmpty() -> false
                value.any { it.code > 127 } -> false
                // IPv6 literal: hex digits, colons and dots only
                value.contains(':') -> {
                    // Zone identifiers (containing '%') are rejected, and at least two colons are
                    // required, which admits forms such as "::1".
                    !value.contains('%') &&
                        value.count { it == ':' } >= 2 &&
                        value.all { ch -> ch in '0'..'9' || ch in 'a'..'f' || ch == ':' || ch == '.' }
                }
                // Applies DNS name limits: at most 253 characters, no leading or trailing dot (so
                // "example.com." fails), labels of 1 to 63 characters, and hyphens only inside a
                // label.
                value.length > 253 || value.startsWith('.') || value.endsWith('.') -> false
                else -> value.split('.').all { label ->
                    label.length in 1..63 &&
                        label.first().isLetterOrDigit() &&
                        label.last().isLetterOrDigit() &&
                        label.all { char -> char.isLetterOrDigit() || char == '-' }
                }
            }
        } ?: return null
    val port = uri.port
    if (port != -1 && port !in 1..65535) return null
    return Endpoint(host, if (port == -1) 443 else port)
}

/**
 * Casts to ClassBasedDeclarationContainer to reach the Java class, and throws ClassCastException
 * for other KClass implementations. Primitive classes map to their boxed types (Int::class gives
 * Integer, void gives Void); other classes are returned unchanged.
 */
fun javaWrapperTypeOf(type: KClass<*>): Class<*> {
    val jClass = (type as ClassBasedDeclarationContainer).jClass
    return if (jClass.isPrimitive) when (jClass.name) {
        "boolean"   -> Boolean::class.javaObjectType
        "int"       -> Int::class.javaObjectType
        "long"      -> Long::class.javaObjectType
        "double"    -> Double::class.javaObjectType
        "float"     -> Float::class.javaObjectType
        "char"      -> Char::class.javaObjectType
        "byte"      -> Byte::class.javaObjectType
        "short"     -> Short::class.javaObjectType
        "void"      -> Void::class.java
        else        -> jClass
    } else jClass
}

/**
 * The returned list cannot be modified; set and add throw UnsupportedOperationException.
 */
fun <T> singletonListOf(element: T): List<T> = Collections.singletonList(element)

/**
 * Sizes a hash table so that size entries fit under a 0.75 load factor; for example, size 12 gives
 * 12 / 0.75 + 1 = 17. A negative size passes through unchanged, and sizes from 2^30 up give
 * Int.MAX_VALUE.
 */
fun initialCapacity(size: Int): Int {
    return when {
        size < 0 -> size
        size < 3 -> size + 1
        size < INT_MAX_POWER_OF_TWO -> ((size / 0.75f) + 1.0f).toInt()
        else -> Int.MAX_VALUE
    }
}

/**
 * shl binds looser than the minus, so this is 1 shl 30 = 1073741824.
 */
private const val INT_MAX_POWER_OF_TWO: Int = 1 shl Int.SIZE_BITS - 2

/**
 * First accepts a bare origin, whose start URL is origin.url(). Otherwise the path must be exactly
 * "/mobile-access/pair" (a trailing slash fails), with no query or userinfo, and any fragment must
 * pass PairingLink.Fragment.isValid. The start URL is rebuilt from the normalised origin.
 */
fun parsePairingUri(rawValue: String): PairingLink? {
    parseOriginUri(rawValue)?.let { return PairingLink(it, it.url()) }
    val uri = runCatching { URI(rawValue.trim()) }.getOrNull() ?: return null
    if (uri.rawUserInfo != null || uri.rawQuery != null || uri.rawPath != "/mobile-access/pair") return null
    val fragment = uri.rawFragment
    if (fragment != null && !PairingLink.Fragment.isValid(fragment)) return null
    val origin = originOf(uri) ?: return null
    val startUrl = buildString {
        append(origin.url()).append("/mobile-access/pair")
        if (fragment != null) append('#').append(fragment)
    }
    return PairingLink(origin, startUrl)
}

/**
 * Trims the input and accepts only an HTTPS URI whose path is empty or "/" and which has no
 * userinfo, query or fragment.
 */
fun parseOriginUri(rawValue: String): Endpoint? {
    val uri = runCatching { URI(rawValue.trim()) }.getOrNull() ?: return null
    if (!uri.isAbsolute || uri.isOpaque || uri.scheme?.lowercase(Locale.ROOT) != "https") return null
    if (uri.rawUserInfo != null || uri.rawQuery != null || uri.rawFragment != null) return null
    if (uri.rawPath.isNotEmpty() && uri.rawPath != "/") return null
    return parseOrigin(uri)
}

/**
 * Posts body as UTF-8 JSON and throws IllegalStateException on a non-2xx status. A missing
 * required field throws JSONException. An absent or empty deviceToken becomes null, and an absent
 * or non-positive deviceExpiresAt also becomes null, since optLong returns 0 when the field is
 * missing.
 */
fun authenticate(
    origin: Endpoint,
    path: String,
    body: JSONObject,
    pins: ByteArray?
): PairResponse {
    val connection = URL(origin.url() + path).openConnection() as HttpsURLConnection
    try {
        pins?.let { connection.sslSocketFactory = SocketFactories.create(it) }
        connection.requestMethod = "POST"
        connection.connectTimeout = 3_000
        connection.readTimeout = 5_000
        connection.instanceFollowRedirects = false
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Origin", origin.url())
        connection.setRequestProperty("Sec-Fetch-Site", "same-origin")
        // The body must be written and its stream closed before responseCode is read, because that
        // read sends the request.
        connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        check(connection.responseCode in 200..299) { "Authentication failed (${connection.responseCode})" }
        val json = JSONObject(connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
        return PairResponse(
            instanceId = json.getString("instanceId"),
            deviceId = json.getString("deviceId"),
            deviceToken = json.optString("deviceToken").ifEmpty { null },
            deviceExpiresAtMillis = json.optLong("deviceExpiresAt").takeIf { it > 0L },
            sessionToken = json.getString("sessionToken"),
            csrfToken = json.getString("csrfToken")
        )
    } finally {
        connection.disconnect()
    }
}

/**
 * Returns up to limit bytes and stops early at end of stream; the stream is left open. For limit
 * 10001 on a 20000-byte stream, it reads 8192 bytes and then 1809. A zero-length read falls back
 * to a single-byte read so the loop still advances or detects end of stream.
 */
fun readAtMost(stream: InputStream, limit: Int): ByteArray {
    require(limit >= 0) { "limit must not be negative" }
    if (limit == 0) return ByteArray(0)
    val output = ByteArrayOutputStream(minOf(limit, 8 * 1024))
    val buffer = ByteArray(minOf(limit, 8 * 1024))
    var total = 0
    while (total < limit) {
        val read = stream.read(buffer, 0, minOf(buffer.size, limit - total))
        if (read < 0) break
        if (read == 0) {
            val value = stream.read()
            if (value < 0) break
            output.write(value)
            total += 1
        } else {
            output.write(buffer, 0, read)
            total += read
        }
    }
    return output.toByteArray()
}

/**
 * Delegates to authenticate with the renew path and a body holding only the device token, so it
 * parses and fails the same way.
 */
fun renewSession(origin: Endpoint, deviceToken: String, pins: ByteArray?): PairResponse {
    return authenticate(
        origin = origin,
        path = "/mobile-access/auth/native-renew",
        body = JSONObject().put("deviceToken", deviceToken),
        pins = pins
    )
}

/**
 * Sets slots fromIndex until toIndex to null without checking bounds (checkRange does that); a
 * range with fromIndex >= toIndex does nothing.
 */
fun Array<Any?>.clearRange(fromIndex: Int, toIndex: Int) {
    for (index in fromIndex until toIndex) {
        this[index] = null
    }
}

/**
 * Accepts only a certificate that is currently valid, marked as a CA (basicConstraints is -1
 * otherwise), self-issued, self-signed and an exact string match for the expected lowercase hex
 * fingerprint. Any parse, validity, signature or require failure is caught and yields null.
 */
fun verifyCertificate(der: ByteArray, expectedFingerprint: String): ByteArray? = runCatching {
    val certificate = CertificateFactory.getInstance("X.509")
        .generateCertificate(ByteArrayInputStream(der)) as X509Certificate
    certificate.checkValidity()
    require(certificate.basicConstraints >= 0)
    require(certificate.subjectX500Principal == certificate.issuerX500Principal)
    certificate.verify(certificate.publicKey)
    require(certificateFingerprint(certificate) == expectedFingerprint)
    certificate.encoded
}.getOrNull()
