/*
 * STAND-IN of the vendor's cloud, for tests and examples: a plain HTTP server on 127.0.0.1 at a
 * free port, started in-process. Point the SDK at it with
 * TmkTransGlobalConfig.Builder().setNetworkBaseURL(standIn.baseUrl).
 *
 * It answers what the SDK's own requests ask for, in the {code, message, data} envelope:
 * - sign-in (the path app.api.AuthApi posts to): issues a user token computed for the device,
 *   app and user in the request;
 * - the offline licence (the path app.api.LicenseApi posts to): always refused;
 * - the room/dialog routes of ApiService (read from its Retrofit annotations): creates, keeps,
 *   updates and closes rooms, each with a room number, a connect uid and token, an RTC app id and
 *   one translation (a service uid) per requested target locale.
 * The expected paths are computed at request time by the code's own path builders; any other
 * request is logged and answered 404.
 * It keeps the names of the room calls it received (roomCalls); a test may set refuseOnce to
 * have the next room call refused with a given code (such as an auth-expired one).
 *
 * On request (speak) it acts as the speech service of a room, answering the audio the client pushed
 * on the room's RTC channel since its last answer (and failing when none arrived): it publishes on
 * the room's RTM channel the binary MessagePack messages app.rtm.RtmEventHandler reads
 * (recognition, translation, end of bubble), under the trace id of the metadata the client sent
 * with that audio, and queues the translation's TTS audio with that trace id as metadata on the
 * room's RTC channel, through the agora stand-in's io.agora.standin.StandInService.
 */
package cloud

import app.api.AuthApi
import app.api.LicenseApi
import app.api.buildUrl
import app.config.UrlConfig
import app.translation.channel.OnlineChannelEngine
import app.translation.channel.PacketParser
import auth.AuthTokenIssueRequest
import auth.AuthTokenIssueResponse
import channel.BubbleMessageType
import channel.RtmMessageType
import co.rendania.translation.StringFogHelper
import co.rendania.translation.lingcast.net.api.ApiService
import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.agora.standin.PushedAudioFrame
import io.agora.standin.StandInService
import model.BaseResponse
import model.CreateDialogOneChannelReq
import model.CreateDialogRes
import model.DialogRequest
import model.RoomLocaleReq
import model.RoomScenarioReq
import model.RoomTtsPatchReq
import model.TranslateEngineReq
import org.msgpack.core.MessagePack
import org.msgpack.core.MessagePacker
import java.lang.reflect.Method
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin

class CloudStandIn : AutoCloseable {

    /** One room the service keeps. */
    class Room(
        val roomNo: String,
        val connectUid: Int,
        val connectToken: String,
        val speakerIdentityNo: String,
    ) {
        /** Whether the room was made by createDialog (a dialog) or createDialogOneChannel. */
        @Volatile
        var dialog: Boolean = false

        @Volatile
        var sourceLocales: List<String> = emptyList()

        @Volatile
        var targetLocales: List<String> = emptyList()

        @Volatile
        var scenario: String = ""

        @Volatile
        var translateEngine: String = ""

        /** The TTS voice per speaker channel, as the last update set it. */
        val voices = ConcurrentHashMap<String, String>()

        /** The service uid that speaks each target locale. */
        val serviceUids = ConcurrentHashMap<String, Int>()

        internal val joinedServiceUids: MutableSet<Int> = Collections.newSetFromMap(ConcurrentHashMap())
        internal val bubbles = AtomicInteger()

        /** The last pushed audio frame and audio metadata of the room's RTC channel that speak answered. */
        @Volatile
        internal var answeredAudio: PushedAudioFrame? = null

        @Volatile
        internal var answeredMetadata: ByteArray? = null
    }

    private class Route(val verb: String, val pattern: Regex, val method: Method)

    private val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private val gson = Gson()
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val executor = Executors.newCachedThreadPool { r -> Thread(r, "cloud-stand-in").apply { isDaemon = true } }
    private val rooms = ConcurrentHashMap<String, Room>()
    private val issuedTokens: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap())
    private val uids = AtomicInteger(10_000)
    private val roomCounter = AtomicInteger()

    /** The RTC app id this service hands out with its rooms. */
    val rtcAppId: String = "standin-" + hex(sha256(secret)).take(16)

    val port: Int
        get() = server.address.port

    /** The root to give the SDK as its network base URL. */
    val baseUrl: String
        get() = "http://127.0.0.1:$port/"

    /** The ApiService calls the room routes received (method names), oldest first. */
    val roomCalls: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /**
     * Test setting: when set, the next room call is refused with this code (such as an
     * auth-expired code, 1002-1005, as when the caller's session lapsed); that call clears it.
     */
    @Volatile
    var refuseOnce: Int? = null

    fun start(): CloudStandIn {
        server.executor = executor
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
        return this
    }

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }

    fun room(roomNo: String): Room? = rooms[roomNo]

    fun rooms(): List<Room> = rooms.values.toList()

    // ---- HTTP ----

    private fun handle(exchange: HttpExchange) {
        try {
            val verb = exchange.requestMethod.uppercase()
            val path = exchange.requestURI.path
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val (status, json) = try {
                route(exchange, verb, path, body)
            } catch (e: Exception) {
                400 to envelope(400, "bad request: ${e.message}", null)
            }
            val bytes = json.toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        } finally {
            exchange.close()
        }
    }

    private fun route(exchange: HttpExchange, verb: String, path: String, body: String): Pair<Int, String> {
        if (verb == "POST" && path == pathOf(buildUrl(AuthApi.baseUrl))) {
            return 200 to signIn(body)
        }
        if (verb == "POST" && path == pathOf(buildUrl(LicenseApi.baseUrl))) {
            return 403 to envelope(403, "offline licence refused", null)
        }
        val roomRoot = pathOf(UrlConfig.captainUrl).let { if (it.endsWith("/")) it else "$it/" }
        if (path.startsWith(roomRoot)) {
            val relative = path.removePrefix(roomRoot)
            for (route in serviceRoutes) {
                if (route.verb != verb) continue
                val match = route.pattern.matchEntire(relative) ?: continue
                return roomCall(exchange, route.method, match.groupValues.drop(1), body)
            }
        }
        val line = "$verb $path"
        System.err.println("cloud stand-in: no route for $line")
        return 404 to envelope(404, "no route for $line", null)
    }

    private fun pathOf(url: String): String = URI(url).path.orEmpty()

    private val serviceRoutes: List<Route> by lazy {
        ApiService::class.java.methods.mapNotNull { method ->
            val (verb, template) = method.annotations.firstNotNullOfOrNull { a ->
                when (a) {
                    is retrofit2.http.POST -> "POST" to a.value
                    is retrofit2.http.PUT -> "PUT" to a.value
                    is retrofit2.http.PATCH -> "PATCH" to a.value
                    is retrofit2.http.DELETE -> "DELETE" to a.value
                    is retrofit2.http.GET -> "GET" to a.value
                    else -> null
                }
            } ?: return@mapNotNull null
            val pattern = template.trimStart('/').split(Regex("\\{[^}]+}"))
                .joinToString("([^/]+)") { Regex.escape(it) }
            Route(verb, Regex(pattern), method)
        }
    }

    private fun <T> bodyOf(method: Method, body: String, type: Class<T>): T {
        require(method.parameterAnnotations.any { ann -> ann.any { it is retrofit2.http.Body } }) { "no body expected" }
        return gson.fromJson(body, type) ?: throw IllegalArgumentException("empty body")
    }

    private fun roomCall(exchange: HttpExchange, method: Method, pathValues: List<String>, body: String): Pair<Int, String> {
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        if (!bearer.isNullOrEmpty() && bearer !in issuedTokens) {
            return 200 to envelope(1003, "user token not recognised", null)
        }
        roomCalls.add(method.name)
        refuseOnce?.let { code ->
            refuseOnce = null
            return 200 to envelope(code, "refused: $code", null)
        }
        val roomNo = pathValues.firstOrNull()
        return when (method.name) {
            "createDialog" -> {
                val request = bodyOf(method, body, DialogRequest::class.java)
                val room = newRoom()
                room.dialog = true
                room.sourceLocales = request.languages.map { it.source }.distinct()
                room.targetLocales = request.languages.map { it.code() }.distinct()
                room.scenario = request.dialogType.orEmpty()
                room.translateEngine = request.translateEngine.orEmpty()
                request.speakers.orEmpty().forEach { room.voices[it.id] = it.config.gender }
                200 to envelope(0, "ok", dialogOf(room, exchange))
            }
            "createDialogOneChannel" -> {
                val request = bodyOf(method, body, CreateDialogOneChannelReq::class.java)
                val room = newRoom()
                room.sourceLocales = listOf(request.recognizeLocale).filter { it.isNotBlank() }
                room.targetLocales = listOf(request.translateLocale).filter { it.isNotBlank() }
                room.scenario = request.scenario
                room.translateEngine = request.translateEngine
                request.voiceSetting?.let { room.voices[""] = it.gender }
                200 to envelope(0, "ok", dialogOf(room, exchange))
            }
            "closeRoom" -> {
                val room = roomNo?.let { rooms.remove(it) } ?: return 200 to envelope(404, "room $roomNo not found", null)
                room.joinedServiceUids.forEach { StandInService.removeRemoteUser(room.roomNo, it) }
                200 to envelope(0, "ok", true)
            }
            "updateRoomLocale" -> update(roomNo) { room ->
                val request = bodyOf(method, body, RoomLocaleReq::class.java)
                room.sourceLocales = request.sourceLocales
                room.targetLocales = request.targetLocale
            }
            "updateRoomTts" -> update(roomNo) { room ->
                val request = bodyOf(method, body, RoomTtsPatchReq::class.java)
                request.updates.forEach { u -> u.gender?.let { room.voices[u.channel] = it } }
            }
            "updateRoomEngine" -> update(roomNo) { room ->
                room.translateEngine = bodyOf(method, body, TranslateEngineReq::class.java).translateEngine
            }
            "updateRoomScenario" -> update(roomNo) { room ->
                room.scenario = bodyOf(method, body, RoomScenarioReq::class.java).scenario
            }
            else -> 404 to envelope(404, "not served: ${method.name}", null)
        }
    }

    private fun update(roomNo: String?, change: (Room) -> Unit): Pair<Int, String> {
        val room = roomNo?.let { rooms[it] } ?: return 200 to envelope(404, "room $roomNo not found", null)
        change(room)
        return 200 to envelope(0, "ok", true)
    }

    private fun newRoom(): Room {
        val n = roomCounter.incrementAndGet()
        val roomNo = "%08d".format((hex(sha256(secret + n.toString().toByteArray())).take(7).toLong(16) + n) % 100_000_000)
        val uid = uids.incrementAndGet()
        val room = Room(
            roomNo = roomNo,
            connectUid = uid,
            connectToken = hmac("$roomNo:$uid"),
            speakerIdentityNo = "spk-" + hmac("$roomNo:speaker").take(12),
        )
        rooms[roomNo] = room
        return room
    }

    private fun dialogOf(room: Room, exchange: HttpExchange): CreateDialogRes {
        val items = room.targetLocales.map { locale ->
            val uid = room.serviceUids.getOrPut(locale) { uids.incrementAndGet() }
            CreateDialogRes.TranslationItem(locale, uid.toString())
        }
        val host = exchange.requestHeaders.getFirst("Host") ?: "127.0.0.1:$port"
        val roomRoot = pathOf(UrlConfig.captainUrl).trimEnd('/')
        return CreateDialogRes(
            connectToken = room.connectToken,
            connectUid = room.connectUid.toString(),
            roomNo = room.roomNo,
            speakerIdentityNo = room.speakerIdentityNo,
            tokenInfo = CreateDialogRes.TokenInfo(TOKEN_LIFETIME_S, room.connectToken, "http://$host$roomRoot/rooms/${room.roomNo}"),
            rtcAppId = rtcAppId,
            translationList = items,
        )
    }

    private fun signIn(body: String): String {
        val request = gson.fromJson(body, AuthTokenIssueRequest::class.java)
        val who = listOf(
            request.device.keyThumbprint,
            request.device.vendorScopedIdHash,
            request.appBinding.bundleIdentifier,
            request.externalUserId.orEmpty(),
            request.installId.orEmpty(),
        ).joinToString("|")
        val token = hmac("$who|${System.nanoTime()}")
        issuedTokens.add(token)
        val response = AuthTokenIssueResponse(
            userToken = token,
            expiresIn = TOKEN_LIFETIME_S.toLong(),
            userId = "u" + hex(sha256(who.toByteArray())).take(12),
            tenantId = null,
            regionId = null,
            roles = listOf("user"),
            scopes = listOf("room"),
            offlineAuthEnabled = true,
        )
        return envelope(0, "ok", response)
    }

    private fun envelope(code: Int, message: String, data: Any?): String = gson.toJson(BaseResponse(code, message, data))

    // ---- speech service ----

    /**
     * Speaks in [roomNo] as the speech service, answering the audio frames the client pushed on the
     * room's RTC channel since the previous answer: [recognized] is what it recognised in the room's
     * first source locale, [translation] its translation into its first target locale. The trace
     * id is the one in the latest audio metadata the client sent since the previous answer. It
     * publishes the recognition and the translation of one bubble and its end on the room's RTM
     * channel, and queues the translation's audio from the service user of the target locale with
     * the trace id as audio metadata. Both chunks carry the state the room's engine reads as final:
     * the one-to-one engine of a dialog room compares with its (empty) hidden marker, the listen
     * engine of a one-channel room with OnlineChannelEngine.LAST_MARKER. Returns the trace id;
     * throws IllegalStateException when no audio, or no audio metadata with a trace, reached the
     * channel since the previous answer.
     */
    fun speak(roomNo: String, recognized: String, translation: String): String {
        val room = rooms[roomNo] ?: throw IllegalArgumentException("no room $roomNo")
        val audio = StandInService.pushedAudio(roomNo).after(room.answeredAudio)
        check(audio.isNotEmpty()) { "no audio reached the RTC channel of room $roomNo since the last answer" }
        val metadata = StandInService.pushedMetadata(roomNo).after(room.answeredMetadata)
        val traceId = checkNotNull(metadata.asReversed().firstNotNullOfOrNull { PacketParser.parse(it)?.traceId }) {
            "no audio metadata with a trace reached the RTC channel of room $roomNo since the last answer"
        }
        room.answeredAudio = audio.last()
        room.answeredMetadata = metadata.last()
        val source = room.sourceLocales.firstOrNull().orEmpty()
        val target = room.targetLocales.firstOrNull().orEmpty()
        val n = room.bubbles.incrementAndGet()
        val bubbleId = "${room.roomNo}-b$n"
        val final = if (room.dialog) emptyHidden else OnlineChannelEngine.LAST_MARKER
        fun chunk(chunkId: String, translations: Map<String, Any?>) = mapOf(
            "session_id" to "${room.roomNo}-s$n",
            "bubble_id" to bubbleId,
            "chunk_id" to chunkId,
            "state" to final,
            "locale" to source,
            "text" to recognized,
            "channel" to "",
            "is_end" to true,
            "translations" to translations,
            "trace_id" to traceId,
        )
        publish(roomNo, message(RtmMessageType.BUBBLE.value, BubbleMessageType.START.kind, traceId, chunk("$bubbleId-c1", emptyMap())))
        publish(
            roomNo,
            message(
                RtmMessageType.BUBBLE.value, BubbleMessageType.UPDATE.kind, traceId,
                chunk("$bubbleId-c2", mapOf(target to mapOf("text" to translation)))
            )
        )
        val uid = room.serviceUids.getOrPut(target) { uids.incrementAndGet() }
        if (room.joinedServiceUids.add(uid)) StandInService.addRemoteUser(roomNo, uid)
        val format = StandInService.playbackFormat(roomNo) ?: intArrayOf(16_000, 1)
        StandInService.queuePlaybackAudio(roomNo, uid, speechPcm(translation, format[0], format[1]))
        StandInService.sendAudioMetadata(roomNo, uid, traceId.toByteArray(Charsets.UTF_8))
        publish(roomNo, message(RtmMessageType.BUBBLE_END.value, "", traceId, mapOf("bubble_id" to bubbleId)))
        return traceId
    }

    /** The items after [last] (the same object), or all of them when [last] is null or no longer kept. */
    private fun <T : Any> List<T>.after(last: T?): List<T> = drop(indexOfFirst { it === last } + 1)

    private fun publish(roomNo: String, data: ByteArray) {
        StandInService.publishRtmMessage(roomNo, data)
    }

    /**
     * One service message, packed as a MessagePack map. RtmEventHandler looks its type up under
     * the key it names (typeKey); the same value also fills BaseMessage's event.
     */
    private fun message(type: String, kind: String, traceId: String, data: Any?): ByteArray {
        val packer = MessagePack.newDefaultBufferPacker()
        pack(packer, linkedMapOf(typeKey to type, "event" to type, "kind" to kind, "trace_id" to traceId, "data" to data))
        packer.close()
        return packer.toByteArray()
    }

    private fun pack(packer: MessagePacker, value: Any?) {
        when (value) {
            null -> packer.packNil()
            is String -> packer.packString(value)
            is Boolean -> packer.packBoolean(value)
            is Int -> packer.packInt(value)
            is Long -> packer.packLong(value)
            is Map<*, *> -> {
                packer.packMapHeader(value.size)
                value.forEach { (k, v) -> packer.packString(k.toString()); pack(packer, v) }
            }
            is List<*> -> {
                packer.packArrayHeader(value.size)
                value.forEach { pack(packer, it) }
            }
            else -> packer.packString(value.toString())
        }
    }

    /**
     * The audio the service speaks [text] with: PCM16 little-endian at [sampleRate] with
     * [channels] interleaved channels, one short tone per character (its pitch from the
     * character), each faded in and out.
     */
    private fun speechPcm(text: String, sampleRate: Int, channels: Int): ByteArray {
        val perChar = sampleRate * CHAR_MS / 1000
        val chars = text.ifEmpty { " " }
        val buffer = ByteBuffer.allocate(chars.length * perChar * channels * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (c in chars) {
            val frequency = 180.0 + (c.code % 64) * 9.0
            for (i in 0 until perChar) {
                val fade = min(1.0, min(i, perChar - 1 - i) / (perChar / 8.0))
                val amplitude = if (c.isWhitespace()) 0.0 else 0.3 * fade
                val sample = (sin(2 * PI * frequency * i / sampleRate) * amplitude * Short.MAX_VALUE).toInt().toShort()
                repeat(channels) { buffer.putShort(sample) }
            }
        }
        return buffer.array()
    }

    private fun hmac(value: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(secret, "HmacSHA256"))
        return hex(mac.doFinal(value.toByteArray(Charsets.UTF_8)))
    }

    private fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

    private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    companion object {
        private const val TOKEN_LIFETIME_S = 3600
        private const val CHAR_MS = 60

        /**
         * What a hidden string with empty data reads as: the key RtmEventHandler reads a message's
         * type under, and the final-chunk marker of the one-to-one engine.
         */
        private val emptyHidden: String = StringFogHelper.fogImpl.decrypt(ByteArray(0), ByteArray(0))
        private val typeKey: String = emptyHidden
    }
}
