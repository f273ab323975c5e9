/*
 * Describes one server: ip and port as strings, a name appended directly after the port when URLs
 * are built, and a weight that ServerChooser uses as its relative chance of being picked.
 */
package com.brirelin.common.storage;

public class ServerInfo {
    protected String ip;
    protected String port;
    protected String name;
    protected int weight;

    /**
     * Leaves all fields null and the weight at 0, and ServerChooser never picks a server whose
     * weight is 0.
     */
    public ServerInfo() {
    }

    public ServerInfo(String ip, String port, String name, int weight) {
        this.ip = ip;
        this.port = port;
        this.name = name;
        this.weight = weight;
    }

    public String getIp() {
        return ip;
    }

    public String getPort() {
        return port;
    }

    public String getName() {
        return name;
    }

    public int getWeight() {
        return weight;
    }

    @Override
    public String toString() {
        return "ServerInfo{" +
                "ip='" + ip + '\'' +
                ", port='" + port + '\'' +
                ", name='" + name + '\'' +
                ", weight=" + weight +
                '}';
    }
}
