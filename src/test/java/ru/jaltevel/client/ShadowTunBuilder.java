package ru.jaltevel.client;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/** Plays the OS for VpnService.Builder: records what the service sets and hands out a descriptor. */
@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    static int mtu;
    static final List<String> settings = new ArrayList<>();
    @RealObject private VpnService.Builder builder;

    @Implementation protected VpnService.Builder setMtu(int value) { mtu = value; return builder; }
    @Implementation protected VpnService.Builder addAddress(String address, int prefix) { return add("address " + address + "/" + prefix); }
    @Implementation protected VpnService.Builder addRoute(String address, int prefix) { return add("route " + address + "/" + prefix); }
    @Implementation protected VpnService.Builder addDnsServer(String address) { return add("dns " + address); }
    @Implementation protected VpnService.Builder allowFamily(int family) { return add("family " + family); }

    @Implementation protected ParcelFileDescriptor establish() throws Exception {
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }

    private VpnService.Builder add(String line) {
        settings.add(line);
        return builder;
    }
}
