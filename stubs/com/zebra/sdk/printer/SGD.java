/*
 * Stand-in for the Zebra Link-OS SDK's SGD (Set-Get-Do commands; not served). Writes the SGD
 * command to the connection; GET answers with what the printer sends back, without its quotes.
 */
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import java.nio.charset.StandardCharsets;

public final class SGD {
    private SGD() {
    }

    public static void SET(String setting, String value, Connection connection) throws ConnectionException {
        send("! U1 setvar \"" + setting + "\" \"" + value + "\"\r\n", connection);
    }

    public static void SET(String setting, int value, Connection connection) throws ConnectionException {
        SET(setting, String.valueOf(value), connection);
    }

    public static String GET(String setting, Connection connection) throws ConnectionException {
        send("! U1 getvar \"" + setting + "\"\r\n", connection);
        String reply = new String(connection.read(500), StandardCharsets.UTF_8).trim();
        if (reply.length() >= 2 && reply.startsWith("\"") && reply.endsWith("\"")) {
            reply = reply.substring(1, reply.length() - 1);
        }
        return reply;
    }

    private static void send(String command, Connection connection) throws ConnectionException {
        connection.write(command.getBytes(StandardCharsets.UTF_8));
    }
}
