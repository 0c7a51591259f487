/*
 * Derives every path from one work directory, and prepare must run before sslocal starts. prepare
 * writes config.json from the profile and clears stale socket and report files. buildCommand
 * passes those same paths as flags. cleanup removes the sockets and the config but leaves the
 * connectivity report.
 */
package runtime

import android.content.Context
import config.ShadowsocksRConfig
import java.io.File
import org.json.JSONObject

/** Lays out sslocal's work dir (config, socket files) and its command line. */
class SslocalRunner(private val context: Context, private val config: ShadowsocksRConfig) {
    /** The module reads the connectivity report from this dir. */
    val workDir = File(context.noBackupFilesDir, "shadowsocksr")
    val statSocketFile = File(workDir, "stat_path")
    val dnsSocketFile = File(workDir, "dns_path")
    val tunSocketFile = File(workDir, "tun_path")
    private val configFile = File(workDir, "config.json")
    private val connectivityFile = File(workDir, "sslocal-connectivity.json")

    /** Packaged as a native library, so it sits in the app's native library dir. */
    val executablePath: String = File(context.applicationInfo.nativeLibraryDir, "libsslocal.so").absolutePath

    fun prepare() {
        workDir.mkdirs()
        // Files left from a previous run are removed, so that each run starts without them.
        listOf(statSocketFile, dnsSocketFile, tunSocketFile, connectivityFile).forEach { it.delete() }
        val profile = config.profile
        val server = JSONObject()
            .put("server", profile.host).put("server_port", profile.remotePort)
            .put("password", profile.password).put("method", profile.method)
            .put("protocol", profile.protocol).put("protocol_param", profile.protocolParam)
            .put("obfs", profile.obfs).put("obfs_param", profile.obfsParam)
            .put("user_id", profile.userId).put("user_pass", profile.userPass)
        // The config holds a single server, the profile's, in a one-element servers array.
        val root = JSONObject().put("servers", org.json.JSONArray().put(server))
            .put("mtu", config.mtu).put("remote_dns", config.remoteDnsAddress)
            .put("routing", config.routing).put("url_test", config.urlTest)
        configFile.writeText(root.toString())
    }

    fun buildCommand(): List<String> = buildList {
        // The protect path is a bare relative name, unlike the other paths, which are absolute
        // under workDir.
        addAll(listOf(executablePath, "-c", configFile.path, "--protect-path", "protect_path",
            "--stat-path", statSocketFile.path, "--dns-path", dnsSocketFile.path, "--tun-path", tunSocketFile.path,
            "--mtu", config.mtu.toString(), "--connectivity-path", connectivityFile.path, "-s", config.profile.host))
        config.aclPath?.let { addAll(listOf("--acl", it)) }
        // The url-test flag is added only when urlTest has a non-empty url string, since optString
        // gives an empty string for a missing key.
        config.urlTest?.optString("url")?.takeIf { it.isNotEmpty() }?.let { addAll(listOf("--url-test", it)) }
    }

    fun cleanup() {
        // The connectivity report is not in this list, so it stays until the next prepare deletes
        // it.
        listOf(statSocketFile, dnsSocketFile, tunSocketFile, configFile).forEach { it.delete() }
    }
}
