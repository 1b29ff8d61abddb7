package com.belrazo.mxtp;

/**
 * One edge server of a conference: its zone, address and ports.
 */
public class EdgeServerInfo {
    public String avaiabilityZone;
    public String serverAddr;
    public int udpPort;
    public int tcpPort;
}
