/*
 * Waits 10 ms, then ends the JVM with status 1 unless the system property named by CLIENT_USER_ID
 * is "API". The default send-first order sends the quit message before that.
 */
package top.belnomex.trans$client.cs.command.impl;

import top.belnomex.qymsg.QyMsg;
import top.belnomex.trans$client.cs.command.Command;
import top.belnomex.trans$client.main.TransClient;

public class Quit extends Command {

    private static final String commandRegx = "^(quit|exit|bye).*$";

    @Override
    public void deal(QyMsg msg, TransClient client) throws Exception {
        Thread.sleep(10);
        if (!"API".equals(System.getProperty(client.clientConf.CLIENT_USER_ID))) {
            System.exit(1);
        }
    }
}
