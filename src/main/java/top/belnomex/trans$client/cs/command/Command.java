/*
 * Base for client commands. Subclasses implement deal to rewrite or act on a message, and
 * dealCommand picks whether the connection sends the message before or after deal runs. By default
 * it sends first, so changes made in deal never reach the server.
 */
package top.belnomex.trans$client.cs.command;

import top.belnomex.qymsg.QyMsg;
import top.belnomex.trans$client.api.Connection;
import top.belnomex.trans$client.main.TransClient;

public abstract class Command {

    public abstract void deal(QyMsg msg, TransClient client) throws Exception;

    public void dealCommand(TransClient client, Connection conn, QyMsg command) throws Exception {
        writeDeal(client, conn, command);

    }

    // 先处理后写
    protected final void dealWrite(TransClient client, Connection conn, QyMsg command) throws Exception {
        deal(command, client);
        conn.send(command);
    }

    // 先写后处理
    protected final void writeDeal(TransClient client, Connection conn, QyMsg command) throws Exception {
        conn.send(command);
        deal(command, client);
    }
}
