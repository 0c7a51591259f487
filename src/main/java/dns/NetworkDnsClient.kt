/*
 * Sends a raw DNS query over a chosen Network through the platform DnsResolver and suspends until
 * the answer bytes arrive. Callbacks run on the shared cached pool. Coroutine cancellation,
 * including the 5 second timeout, cancels the query through a CancellationSignal. Below API 29 it
 * throws IOException without querying.
 */
package dns

import android.content.Context
import android.net.DnsResolver
import android.net.Network
import android.os.Build
import android.os.CancellationSignal
import java.io.IOException
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

/** Sends raw DNS queries over a given network (the physical one, not the VPN). */
object NetworkDnsClient {
    private val executor = Executors.newCachedThreadPool()
    /**
     * init sets this to the application context; resolve never reads it.
     */
    private var context: Context? = null

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    suspend fun resolve(network: Network, query: ByteArray): ByteArray {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) throw IOException("raw DNS needs API 29")
        // After 5000 ms withTimeout throws TimeoutCancellationException, and the cancellation
        // handler also cancels the DNS query.
        return withTimeout(5000L) {
            suspendCancellableCoroutine { cont ->
                val cancel = CancellationSignal()
                cont.invokeOnCancellation { cancel.cancel() }
                DnsResolver.getInstance().rawQuery(network, query, DnsResolver.FLAG_EMPTY, executor, cancel,
                    object : DnsResolver.Callback<ByteArray> {
                        // rcode is dropped, so a response carrying an error code still resumes
                        // normally with its raw bytes.
                        override fun onAnswer(answer: ByteArray, rcode: Int) = cont.resume(answer)
                        override fun onError(error: DnsResolver.DnsException) = cont.resumeWithException(IOException(error))
                    })
            }
        }
    }
}
