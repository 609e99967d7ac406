package com.taldelor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** queryA against a SOCKS5 server with a DNS-over-TCP responder behind it, on 127.0.0.1:10808. */
public class XrayDnsWarmupClientTest {
    private ServerSocket server;
    private volatile int socksMethod = 0;
    private volatile byte[] connectRequest;

    @Before
    public void startResponder() throws Exception {
        server = new ServerSocket(10808, 10, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    serve(new DataInputStream(socket.getInputStream()), new DataOutputStream(socket.getOutputStream()));
                } catch (Exception e) {
                    // closed by the test or by the client
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    @After
    public void stopResponder() throws Exception {
        server.close();
    }

    private void serve(DataInputStream in, DataOutputStream out) throws Exception {
        in.readFully(new byte[3]);
        out.write(new byte[]{5, (byte) socksMethod});
        if (socksMethod != 0) return;
        byte[] request = new byte[10];
        in.readFully(request);
        connectRequest = request;
        out.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        byte[] query = new byte[in.readUnsignedShort()];
        in.readFully(query);
        // The first label of the name picks the answer: "nx" NXDOMAIN, "fail" SERVFAIL, else one A record.
        String label = new String(query, 13, query[12]);
        int rcode = label.equals("nx") ? 3 : label.equals("fail") ? 2 : 0;
        byte[] response = Arrays.copyOf(query, query.length + (rcode == 0 ? 16 : 0));
        response[2] = (byte) 0x81;
        response[3] = (byte) (0x80 | rcode);
        if (rcode == 0) {
            response[7] = 1;
            System.arraycopy(new byte[]{(byte) 0xc0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 127, 0, 0, 1}, 0, response, query.length, 16);
        }
        out.writeShort(response.length);
        out.write(response);
        out.flush();
    }

    @Test
    public void queryA_resolvesThroughSocksToTheCoreDns() {
        XrayDnsWarmupClient.Result result = XrayDnsWarmupClient.INSTANCE.queryA("Example.ORG.");

        assertEquals(XrayDnsWarmupClient.Status.SUCCESS, result.getStatus());
        assertEquals(Integer.valueOf(0), result.getRcode());
        assertEquals(1, result.getAnswerCount());
        // CONNECT to the DNS address of the tunnel, 10.0.0.2:53
        assertArrayEquals(new byte[]{5, 1, 0, 1, 10, 0, 0, 2, 0, 53}, connectRequest);
    }

    @Test
    public void queryA_mapsFailures() {
        XrayDnsWarmupClient.Result nx = XrayDnsWarmupClient.INSTANCE.queryA("nx.example.org");
        assertEquals(XrayDnsWarmupClient.Status.NXDOMAIN, nx.getStatus());
        assertEquals(true, nx.getCompleted());
        XrayDnsWarmupClient.Result fail = XrayDnsWarmupClient.INSTANCE.queryA("fail.example.org");
        assertEquals(XrayDnsWarmupClient.Status.DNS_ERROR, fail.getStatus());
        assertEquals(false, fail.getCompleted());
        assertEquals(XrayDnsWarmupClient.Status.INVALID_DOMAIN, XrayDnsWarmupClient.INSTANCE.queryA("bad..name").getStatus());
        socksMethod = 0xff;
        assertEquals(XrayDnsWarmupClient.Status.SOCKS_ERROR, XrayDnsWarmupClient.INSTANCE.queryA("example.org").getStatus());
    }
}
