package com.brirelin.common.rest;

import com.brirelin.common.storage.ServerInfo;

public class RestUtils {

    public static String getRestCmd(String command, ServerChooser<?> serverChooser, String params) {
        return getRestCmd(command, serverChooser.getServerIp(), serverChooser.getServerPort(), serverChooser.getServerName(), params);
    }

    public static String getRestCmd(String command, ServerInfo server, String params) {
        return getRestCmd(command, server.getIp(), server.getPort(), server.getName(), params);
    }

    public static String getRestCmd(String command, String serverIp, String serverPort, String serverName, String params) {
        boolean isParamsInCmd = command.lastIndexOf('?') != -1;
        return "http://" +
                getRestCmdServerPart(serverIp, serverPort, serverName) +
                command + (params == null ? "" : (isParamsInCmd ? "&" : "?") + params);
    }

    public static String getRestCmd(String command, ServerInfo server) {
        return "http://" + getRestCmdServerPart(server.getIp(), server.getPort(), server.getName()) + command;
    }

    public static String getRestCmdServerPart(ServerInfo server) {
        return getRestCmdServerPart(server.getIp(), server.getPort(), server.getName());
    }

    public static String getRestCmdServerPart(String serverIp, String serverPort, String serverName) {
        // No separator goes before name, so any path separator must come from name itself; this
        // string is also ServerChooser's key for unavailable servers.
        return serverIp + ":" + serverPort + serverName;
    }
}
