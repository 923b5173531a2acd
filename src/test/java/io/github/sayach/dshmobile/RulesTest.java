package io.github.sayach.dshmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.discovery.CertificatePins;
import app.discovery.Endpoint;
import app.discovery.LinkValidator;
import app.discovery.PairingKey;
import app.discovery.TlsUtils;
import app.discovery.TrustStore;
import app.discovery.TrustedSession;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules that connecting, pairing and restoring rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void endpointUrlIsTheHttpsOrigin() {
        assertEquals("https://harness.test", new Endpoint("harness.test", 443).url());
        assertEquals("https://[fd00::1]:3443", new Endpoint("fd00::1", 3443).url());
        assertEquals(new Endpoint("fd00::1", 3443), TlsUtils.parseOriginUri("https://[FD00::1]:3443/"));
    }

    @Test
    public void trustStoreKeepsOneSessionPerScope() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TrustStore lan = new TrustStore(activity, "lan");
        TrustedSession session = new TrustedSession("id", "token", 42L, new byte[]{1, 2, 3});
        lan.save(session);
        TrustedSession loaded = new TrustStore(activity, "lan").load();
        assertEquals("token", loaded.token);
        assertEquals(42L, loaded.expiresAt);
        assertArrayEquals(new byte[]{1, 2, 3}, loaded.certificate);
        assertNull(new TrustStore(activity, "remote").load());
        lan.clear();
        assertNull(lan.load());
    }

    @Test
    public void pairingLinksCarryAValidKey() {
        String link = Stubs.lanLink();
        PairingKey key = TrustStore.parse(link);
        assertEquals(64, key.instanceId.length());
        assertEquals(link.substring(link.indexOf('#') + 1), "dsh1." + key.instanceId + "." + key.token);
        assertEquals(link, TlsUtils.parsePairingUri(link).startUrl);
        assertNull(TrustStore.parse("https://10.213.7.1:3443"));
        assertNull(TlsUtils.parsePairingUri(link + "x"));
        assertNull(TlsUtils.parsePairingUri(link.replace("/pair#", "/other#")));
        assertNull(TlsUtils.parsePairingUri(link.replace("https://", "https://user@")));
    }

    @Test
    public void remoteHostsAreDnsNames() {
        assertTrue(LinkValidator.isValid("harness.test"));
        assertFalse(LinkValidator.isValid("10.213.7.1"));
        assertFalse(LinkValidator.isValid("fd00::1"));
    }

    @Test
    public void originsMatchOnlyTheSameSchemeHostAndPort() {
        Endpoint origin = new Endpoint("10.213.7.1", 3443);
        assertTrue(TlsUtils.matchesOrigin("https://10.213.7.1:3443/files/a?b#c", origin));
        assertFalse(TlsUtils.matchesOrigin("https://10.213.7.1:3444/", origin));
        assertFalse(TlsUtils.matchesOrigin("http://10.213.7.1:3443/", origin));
        assertFalse(TlsUtils.matchesOrigin("https://user@10.213.7.1:3443/", origin));
        assertFalse(TlsUtils.matchesOrigin("not a url", origin));
    }

    @Test
    public void thePinnedCaTrustsOnlyItsHarness() throws Exception {
        byte[] ca = Files.readAllBytes(Stubs.lanDir().resolve("ca.cer"));
        String instanceId = TrustStore.parse(Stubs.lanLink()).instanceId;
        assertArrayEquals(ca, TlsUtils.verifyCertificate(ca, instanceId));
        assertNull(TlsUtils.verifyCertificate(ca, instanceId.replace(instanceId.charAt(0), instanceId.charAt(0) == 'a' ? 'b' : 'a')));

        X509Certificate leaf = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Files.readAllBytes(Stubs.lanDir().resolve("server.cer"))));
        assertTrue(CertificatePins.matches("10.213.7.1", leaf));
        assertFalse(CertificatePins.matches("10.213.7.2", leaf));
        assertFalse(CertificatePins.matches("harness.test", leaf));

        Endpoint lan = new Endpoint("10.213.7.1", 3443);
        IllegalStateException refused = assertThrows(IllegalStateException.class, () -> TlsUtils.renewSession(lan, "unknown", ca));
        assertTrue(refused.getMessage().contains("401"));
        assertThrows(SSLException.class, () -> TlsUtils.renewSession(new Endpoint("harness.test", 8443), "unknown", ca));
    }
}
