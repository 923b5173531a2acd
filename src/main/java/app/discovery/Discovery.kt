package app.discovery

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/** Finds harnesses on the local network: a probe of every /24 the device is on, and NSD browsing. */
object Discovery {
    @JvmField
    val INSTANCE_ID_PATTERN = Regex("^[a-f0-9]{64}$")

    private const val SERVICE_TYPE = "_dsh-harness._tcp"

    @JvmStatic
    fun scan(context: Context, cancelled: AtomicBoolean?, nsdSeconds: Int): List<HarnessInfo> {
        val isScanAddress = ActivityCallback(1, this, Discovery::class.java, "isScanAddress", "isScanAddress(Ljava/net/Inet4Address;)Z", 0)
        @Suppress("UNCHECKED_CAST")
        val subnets = NetworkInterface.getNetworkInterfaces().toList()
            .filter { NetworkInterfaceMapper(0).invoke(it) as Boolean }
            .flatMap { (NetworkInterfaceMapper(1).invoke(it) as Sequence<InetAddress>).toList() }
            .filter { Ipv4AddressFilter.INSTANCE.invoke(it) as Boolean && isScanAddress.invoke(it) as Boolean }
            .map { it.address.map { byte -> byte.toInt() and 255 } }
            .groupBy({ it.subList(0, 3) }, { it[3] })
            .map { (prefix, own) -> LocalSubnet(prefix[0], prefix[1], prefix[2], own.toSet()) }
        val results = ConcurrentHashMap<Any?, Any?>()
        val pool = Executors.newFixedThreadPool(32)
        try {
            val probes = subnets.flatMap { subnet ->
                (1..254).filter { it !in subnet.ownHosts }.map { pool.submit(DiscoveryCallable(cancelled, subnet, it)) }
            }
            browse(context, cancelled, nsdSeconds, results)
            for (probe in probes) {
                val found = runCatching { probe.get() }.getOrNull() as HarnessInfo? ?: continue
                results[found.instanceId] = found
            }
        } finally {
            pool.shutdownNow()
        }
        return results.values.map { it as HarnessInfo }
    }

    private fun browse(context: Context, cancelled: AtomicBoolean?, seconds: Int, results: ConcurrentHashMap<Any?, Any?>) {
        val manager = context.getSystemService(Context.NSD_SERVICE) as? NsdManager ?: return
        val started = CountDownLatch(1)
        val running = AtomicBoolean(true)
        val queue = ConcurrentLinkedQueue<NsdServiceInfo>()
        val resolving = AtomicBoolean(false)
        val resolveNext = Ref.ObjectRef<Function0<Unit>>()
        val resolveListener = ServiceResolveListener(resolving, resolveNext, results)
        resolveNext.element = {
            val next = if (running.get()) queue.poll() else null
            resolving.set(next != null)
            if (next != null) runCatching { manager.resolveService(next, resolveListener) }.onFailure { resolving.set(false) }
        }
        val listener = ServiceDiscoveryListener(started, running, queue, resolving, resolveNext)
        try {
            manager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
            val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds.toLong())
            while (System.nanoTime() < end && cancelled?.get() != true) Thread.sleep(100)
            running.set(false)
            if (started.await(1, TimeUnit.SECONDS)) manager.stopServiceDiscovery(listener)
        } catch (error: Throwable) {
            // NSD failure leaves the probe results.
            running.set(false)
        }
    }
}
