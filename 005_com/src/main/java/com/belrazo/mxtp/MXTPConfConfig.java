package com.belrazo.mxtp;

import java.util.ArrayList;
import java.util.List;

/**
 * What the transport library joins a conference with.
 */
public class MXTPConfConfig {
    public String meetId;
    public String token;
    public String serverAddr;
    public String serverUrl;
    public String rosterId;
    public int udpPort;
    public int tcpPort;
    public String zone;
    public String fingerprint;

    private final List<EdgeServerInfo> edgeServers = new ArrayList<>();

    /**
     * Keeps a copy, so a caller may fill the same object again for the next server.
     */
    public void addEdgeServer(EdgeServerInfo info) {
        EdgeServerInfo server = new EdgeServerInfo();
        server.avaiabilityZone = info.avaiabilityZone;
        server.serverAddr = info.serverAddr;
        server.udpPort = info.udpPort;
        server.tcpPort = info.tcpPort;
        edgeServers.add(server);
    }
}
