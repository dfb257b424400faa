// Stand-in for the game's server: a plain HTTP server on this machine (127.0.0.1) that answers the
// calls the app makes. start() points the app's server setting (Constants.serverUrl) at it. The
// payment server always refuses. scoreboard/remove removes scoreboards/<challengeKey>/<userId> from the
// database stand-in when the caller (the ID token, which is the uid) is that member or an admin of the group.
// The video renderer is a plain stand-in: start() listens to the
// database's histories/<uid>/<id>, where the app saves its runs, and gives each saved run without a
// video video_progress=100 and a video_url to a placeholder clip served at /video/<uid>/<id>.mp4; a
// challenge run's entry in scoreboards/<challengeKey>/<uid> (its id is the saved run's) gets that run's video.
// group/create makes a group: its record (groups/<key>), the caller (the ID token, which is the uid)
// as its admin member and the caller's copy of it, in the database stand-in, and answers with the group.
package se.bellelix.runbit.standin

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

object GameServer {

    private var server: HttpServer? = null

    @JvmStatic
    fun start(): String {
        val running = server ?: HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also {
            it.createContext("/payment/") { exchange -> answer(exchange, 402, "payment required") }
            it.createContext("/scoreboard/remove") { exchange -> removeScoreboard(exchange) }
            it.createContext("/group/create") { exchange -> createGroup(exchange) }
            it.createContext("/video/") { exchange ->
                val clip = GameServer::class.java.getResourceAsStream("run_video.mp4")!!.use { c -> c.readBytes() }
                exchange.responseHeaders.add("Content-Type", "video/mp4")
                exchange.sendResponseHeaders(200, clip.size.toLong())
                exchange.responseBody.use { body -> body.write(clip) }
            }
            it.start()
            server = it
            val histories = FirebaseDatabase.getInstance().getReference("histories")
            histories.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) = render(snapshot, "http://127.0.0.1:${it.address.port}")

                override fun onCancelled(error: DatabaseError) {}
            })
            FirebaseDatabase.getInstance().getReference("scoreboards").addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) = renderResults(snapshot, "http://127.0.0.1:${it.address.port}")

                override fun onCancelled(error: DatabaseError) {}
            })
        }
        val url = "http://127.0.0.1:${running.address.port}"
        System.setProperty("runbit.server", url)
        return url
    }

    private fun removeScoreboard(exchange: HttpExchange) {
        val uid = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ").orEmpty()
        val form = form(exchange)
        val entry = listOf(form["challengeKey"], form["userId"])
        if (uid.isEmpty() || entry.any { it.isNullOrEmpty() }) return answer(exchange, 400, "challengeKey and userId needed")
        val database = FirebaseDatabase.getInstance().reference
        val admin = database.child("group-members/${form["groupKey"]}/$uid/admin")
        // The database answers on the app's main thread; the reply is sent from there.
        admin.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                admin.removeEventListener(this)
                if (uid != form["userId"] && snapshot.value != true) return answer(exchange, 403, "not the member's or an admin's")
                database.child("scoreboards").child(entry[0]!!).child(entry[1]!!).removeValue()
                answer(exchange, 200, "removed")
            }

            override fun onCancelled(error: DatabaseError) {}
        })
    }

    /** The renderer's work, done at once: each run without a video gets the placeholder clip. */
    private fun render(histories: DataSnapshot, url: String) {
        for (user in histories.children) for (run in user.children) {
            if (((run.value as? Map<*, *>)?.get("video_url") as? String).orEmpty().length > 1) continue
            val ref = FirebaseDatabase.getInstance().getReference("histories").child("${user.key}/${run.key}")
            ref.child("video_progress").setValue(100)
            ref.child("video_url").setValue("$url/video/${user.key}/${run.key}.mp4")
        }
    }

    private fun renderResults(scoreboards: DataSnapshot, url: String) {
        for (challenge in scoreboards.children) for (entry in challenge.children) {
            val result = entry.value as? Map<*, *> ?: continue
            if ((result["video_url"] as? String).orEmpty().isNotEmpty() || result["id"] == null) continue
            FirebaseDatabase.getInstance().getReference("scoreboards").child("${challenge.key}/${entry.key}/video_url")
                    .setValue("$url/video/${result["userId"]}/${result["id"]}.mp4")
        }
    }

    private fun createGroup(exchange: HttpExchange) {
        val uid = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val form = form(exchange)
        val name = form["name"]
        if (uid.isNullOrEmpty() || name == null) return answer(exchange, 400, "name and token needed")
        val key = UUID.randomUUID().toString().replace("-", "").substring(0, 12)
        val group = mapOf("key" to key, "inviteLink" to "https://app.example/join/$key",
                "created" to System.currentTimeMillis(), "memberCount" to 1)
        val database = FirebaseDatabase.getInstance().reference
        database.child("groups").child(key).setValue(group + ("name" to name))
        database.child("group-members").child(key).child(uid).setValue(mapOf("name" to (form["username"] ?: uid), "admin" to true))
        database.child("users").child(uid).child("groups").child(key).setValue(group + mapOf("name" to name, "admin" to true))
        answer(exchange, 200, Gson().toJson(group))
    }

    private fun form(exchange: HttpExchange) = exchange.requestBody.readBytes().toString(Charsets.UTF_8).split("&").associate {
        URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
    }

    private fun answer(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
