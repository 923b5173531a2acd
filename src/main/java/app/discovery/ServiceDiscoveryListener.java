/*
 * Receives NSD discovery events and feeds found services into a queue shared with the resolve
 * step. Services are queued only while running is true. The first caller to find no resolve in
 * progress starts the chain by calling the function held in resolveNext. Start success and start
 * failure both release startedLatch, so a waiting caller goes on either way. Lost-service and stop
 * events are ignored.
 */
package app.discovery;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class ServiceDiscoveryListener implements NsdManager.DiscoveryListener {

    public final CountDownLatch startedLatch;
    public final AtomicBoolean running;
    public final ConcurrentLinkedQueue serviceInfoQueue;
    public final AtomicBoolean resolveInProgress;
    /**
     * Mutable holder whose element must already hold a Function0 when a service is found, since
     * onServiceFound casts and calls it.
     */
    public final Ref.ObjectRef resolveNext;

    public ServiceDiscoveryListener(CountDownLatch countDownLatch, AtomicBoolean atomicBoolean, ConcurrentLinkedQueue concurrentLinkedQueue, AtomicBoolean atomicBoolean2, Ref.ObjectRef bVar) {
        this.startedLatch = countDownLatch;
        this.running = atomicBoolean;
        this.serviceInfoQueue = concurrentLinkedQueue;
        this.resolveInProgress = atomicBoolean2;
        this.resolveNext = bVar;
    }

    @Override // android.net.nsd.NsdManager.DiscoveryListener
    public void onDiscoveryStarted(String str) {
        Intrinsics.checkNotNullParameter(str, "serviceType");
        startedLatch.countDown();
    }

    @Override // android.net.nsd.NsdManager.DiscoveryListener
    public void onDiscoveryStopped(String str) {
        Intrinsics.checkNotNullParameter(str, "serviceType");
    }

    @Override // android.net.nsd.NsdManager.DiscoveryListener
    public void onServiceFound(NsdServiceInfo nsdServiceInfo) {
        Intrinsics.checkNotNullParameter(nsdServiceInfo, "serviceInfo");
        if (!running.get()) {
            return;
        }
        serviceInfoQueue.add(nsdServiceInfo);
        // compareAndSet lets only one caller start resolving. While a resolve runs, newly found
        // services just wait in the queue.
        if (resolveInProgress.compareAndSet(false, true)) {
            ((Function0) resolveNext.element).invoke();
        }
    }

    @Override // android.net.nsd.NsdManager.DiscoveryListener
    public void onServiceLost(NsdServiceInfo nsdServiceInfo) {
        Intrinsics.checkNotNullParameter(nsdServiceInfo, "serviceInfo");
    }

    @Override // android.net.nsd.NsdManager.DiscoveryListener
    public void onStartDiscoveryFailed(String str, int i) {
        Intrinsics.checkNotNullParameter(str, "serviceType");
        // Counted down on failure too, so a thread waiting for discovery to start is not left
        // blocked.
        startedLatch.countDown();
    }

    @Override // android.net.nsd.NsdManager.DiscoveryListener
    public void onStopDiscoveryFailed(String str, int i) {
        Intrinsics.checkNotNullParameter(str, "serviceType");
    }
}
