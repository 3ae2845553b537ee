/*
 * Runs an embedded Ktor CIO HTTP server on localhost port 5000 that serves the app directory as
 * static files and answers /list with an HTML index of reference JSON files. The server starts as
 * soon as an instance is constructed, and stop assumes that start has already happened.
 * setCurrentURI stores a URI, derives an identifier from it and builds serverURI from the same
 * protocol, host and port that the listing links use.
 */
package fr.lordenix.spherecompagnon.core.utils

import android.text.TextUtils
import android.util.Log
import com.google.gson.Gson
import fr.lordenix.data.SynchRef
import io.ktor.http.CacheControl
import io.ktor.http.ContentType
import io.ktor.http.content.CachingOptions
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.cio.CIOApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.http.content.staticFiles
import io.ktor.server.plugins.autohead.AutoHeadResponse
import io.ktor.server.plugins.cachingheaders.CachingHeaders
import io.ktor.server.plugins.partialcontent.PartialContent
import io.ktor.server.response.respondText
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import java.io.File
import java.io.IOException

class KtWebServer {



    /**
     * The port and host both set the bind address and appear in every generated link, so changing
     * either one changes both.
     */
    private val port = 5000
    private val ip = "localhost"
    private var secured = false
    var mXPUUID :String?= null
    private var currentURI: String?= null

    private var server: CIOApplicationEngine? = null

    var serverURI: String? = null
        private set

    /**
     * Construction starts the server right away, and no separate start call exists.
     */
    init {
        main()
    }

    fun getLocalURI(): String? {
        return currentURI
    }

    fun setXPUUID(uuid: String) {
        mXPUUID = uuid
    }

    fun main() {
        val serverPath = UriUtil.combine(FileUtil.getRoot().path, FileUtil.APP_DIRECTORY)
        server =
            embeddedServer(CIO, port, ip) {
                install(PartialContent)
                install(AutoHeadResponse)
                install(CachingHeaders) {
                    // Every response gets Cache-Control no-cache, whatever the call or content.
                    options { _, _ ->
                        CachingOptions(CacheControl.NoCache(null))
                    }
                }
                routing {
                    // Requests resolve against the app directory, so /<id>/index.html maps to the
                    // folder named after that id.
                    staticFiles("/", File(serverPath))

                    route("/list") {
                        // Each request rereads and reparses the reference folder, so the listing
                        // always reflects the files currently on disk.
                        handle {
                            call.respondText(ContentType.Text.Html) {
                                renderDirectory(File(UriUtil.combine(serverPath, FileUtil.DEFAULT_REF_FOLDER)))
                            }
                        }
                    }
                }
            }
        // With wait set to false, start returns immediately and does not block the caller.
        server!!.start(wait = false)
    }

    private fun renderDirectory(dir: File): String {
        // If listFiles returns null, the list is empty. Files are sorted by name before being
        // parsed.
        val refs: List<SynchRef> = (dir.listFiles()?.toList() ?: emptyList())
            .sortedBy { it.name }
            .map {
                var text = it.readText()
                // the first line of the file is not part of the JSON, skip it
                val firstLine = StringBuilder()
                for (i in 0 until text.length) {
                    val codePoint = text.codePointAt(i)
                    if (codePoint == '\n'.code) {
                        break
                    }
                    firstLine.append(text[i])
                }
                // For "v1\n{...}" the first line is "v1" (length 2), so the text becomes
                // "\n{...}". A file with no newline is parsed whole.
                if (firstLine.length != text.length) {
                    text = text.substring(firstLine.length)
                }
                val ref = Gson().fromJson(text, SynchRef::class.java)
                // The id is the file name with ".json" removed, so "abc.json" gives "abc".
                ref.id = it.name.replace(".json", "")
                Log.d("ref", ref.toString())
                return@map ref
            }

        Log.d("webserver", refs.toString())
        val protocol = if (secured) "https:" else "http:"
        // The id and title are HTML-encoded before being placed into the link.
        val template = """
        <body>
            <ul>
            ${refs.joinToString("\n") {
                """
                    <li>
                        <a href="$protocol//$ip:$port/${TextUtils.htmlEncode(it.id.toString())}/index.html">${TextUtils.htmlEncode(it.title.toString())}</a>
                    </li>
                """.trimIndent()
            }}
            </ul>
        </body>
        """
        return template.trimIndent()
    }


    fun stop() {
        server!!.stop()
    }

    @Throws(IOException::class)
    fun setCurrentURI(uri: String) {

        this.currentURI = uri
        val id = FileUtil.makeIdentifier(uri)
        setXPUUID(id)
        val protocol = if (secured) "https:" else "http:"
        serverURI = protocol + "//" + ip + ":" + port + "/" + mXPUUID + "/index.html"
    }


}
