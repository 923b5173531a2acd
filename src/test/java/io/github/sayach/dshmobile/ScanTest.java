package io.github.sayach.dshmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.net.nsd.NsdServiceInfo;

import app.discovery.ActivityCallback;
import app.discovery.Discovery;
import app.discovery.HarnessInfo;
import app.discovery.HarnessListRenderer;
import app.discovery.ServiceResolveListener;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Scan lists the harnesses on the local network; Cancel; none found. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    @Test
    public void scanListsTheHarnessForPairing() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Stubs.click(activity, R.string.scan);
        assertFalse(Stubs.find(activity, R.string.scan).isEnabled());
        Stubs.await(() -> Stubs.find(activity, R.string.scan).isEnabled());

        String address = Stubs.lanHarness().endpoint.url();
        assertEquals("https://10.213.7.1:3443", address);
        assertTrue(Stubs.find(activity, "1 harness found") != null);
        TextView item = Stubs.find(activity, "Stand-in Harness\n" + address);
        assertEquals("Pair with Stand-in Harness", item.getContentDescription());
        item.performClick();
        assertTrue(Stubs.shows(activity, R.string.scan_qr));
        assertTrue(Stubs.find(activity, address) != null);
    }

    @Test
    public void cancelShowsThePromptAgainAndNoHarnessIsSaid() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Stubs.click(activity, R.string.scan);
        Stubs.click(activity, R.string.cancel);
        Stubs.await(() -> Stubs.find(activity, R.string.scan).isEnabled());
        assertTrue(Stubs.shows(activity, R.string.scan_prompt));
        assertTrue(Stubs.find(activity, "Stand-in Harness\nhttps://10.213.7.1:3443") == null);

        activity.scanCancelled.set(false);
        TextView status = Stubs.find(activity, R.string.scan_prompt);
        new HarnessListRenderer(new Button(activity), new Button(activity), activity, status, List.of(), new LinearLayout(activity)).run();
        assertEquals(activity.getString(R.string.no_harness_found), status.getText().toString());
    }

    @Test
    public void onlyPrivateIpv4NetworksAreProbed() throws Exception {
        ActivityCallback isScanAddress = new ActivityCallback(1, Discovery.INSTANCE, Discovery.class, "isScanAddress", "", 0);
        for (String address : new String[]{"10.1.2.3", "192.168.0.9", "100.64.0.1", "100.127.255.1"}) {
            assertEquals(address, Boolean.TRUE, isScanAddress.invoke(InetAddress.getByName(address)));
        }
        for (String address : new String[]{"127.0.0.1", "169.254.1.1", "8.8.8.8", "100.128.0.1", "224.0.0.1"}) {
            assertEquals(address, Boolean.FALSE, isScanAddress.invoke(InetAddress.getByName(address)));
        }
    }

    @Test
    public void nsdServicesAreKeptOnlyWhenTheyDescribeAHarness() {
        String id = "ab".repeat(32);
        ConcurrentHashMap results = new ConcurrentHashMap();
        AtomicInteger next = new AtomicInteger();
        Ref.ObjectRef resolveNext = new Ref.ObjectRef();
        resolveNext.element = (Function0) () -> {
            next.incrementAndGet();
            return Unit.INSTANCE;
        };
        ServiceResolveListener listener = new ServiceResolveListener(new AtomicBoolean(true), resolveNext, results);
        listener.onServiceResolved(service("1", id, "https://10.0.0.5:3443", 3443));
        listener.onServiceResolved(service("2", "cd".repeat(32), "https://10.0.0.6:3443", 3443));
        listener.onServiceResolved(service("1", "ef".repeat(32), "https://10.0.0.7:3443", 3444));
        listener.onResolveFailed(new NsdServiceInfo(), 0);
        assertEquals(4, next.get());
        assertEquals(List.of(id), List.copyOf(results.keySet()));
        assertEquals("https://10.0.0.5:3443", ((HarnessInfo) results.get(id)).endpoint.url());
    }

    private static NsdServiceInfo service(String protocol, String id, String origin, int port) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setPort(port);
        info.setAttribute("protocol", protocol);
        info.setAttribute("instanceId", id);
        info.setAttribute("deviceName", "Harness");
        info.setAttribute("origin", origin);
        return info;
    }
}
