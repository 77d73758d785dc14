/*
 * Holds the client's configuration and shared state and runs its console loop. The static block
 * reads trans_client.yml, stamps CLIENT_USER_ID on the template messages and initializes
 * MsgTransfer and MsgHelper. main logs in, starts the heartbeat, sender, printer, reader and
 * interaction threads, and queues each console line as a NORM_MSG. Outgoing messages go from
 * REQ_MSG_QUEUE to SendMsgThread; incoming ones go through ReadMsgThread to RSP_MSG_QUEUE and
 * PrintMsgThread.
 */
package top.belnomex.main;

import cn.hutool.core.lang.UUID;

import java.net.Socket;
import java.util.Scanner;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import top.belnomex.common.qydata.DataMap;
import top.belnomex.common.qymsg.DataType;
import top.belnomex.common.qymsg.MsgHelper;
import top.belnomex.common.qymsg.MsgTransfer;
import top.belnomex.common.qymsg.MsgType;
import top.belnomex.common.qymsg.QyMsg;
import top.belnomex.common.utils.ThreadUtil;
import top.belnomex.common.utils.YamlUtil;
import top.belnomex.cs.thread.HeartBeatThread;
import top.belnomex.cs.thread.LoginThread;
import top.belnomex.cs.thread.PrintMsgThread;
import top.belnomex.cs.thread.ReadMsgThread;
import top.belnomex.cs.thread.SendMsgThread;
import top.belnomex.sc.thread.ClientInteractionThread;

public class TransClient {
    private static final Logger log= LoggerFactory.getLogger(TransClient.class);
    /**
     * Generated anew in the static block, so each process run presents a different sender id.
     */
    public final static String CLIENT_USER_ID;
    public final static String AC_STR;
    public final static String HEART_BEAT;
    public final static String HOST;
    public final static int PORT;
    public final static int PORT2;
    public final static int PORT3;
    public final static int BODY_LENGTH_MAX;
    public final static int PARTITION_CLEAN_TIME;
    public final static int HEADER_BODY_INTERVAL;
    public final static int LOGIN_TIMEOUT;
    public final static int MSG_TIMEOUT;
    public final static int HEART_BEAT_TIME;
    public final static int MSG_DEAL_TIME;
    /**
     * A one-element array lets this final field hold a socket that LoginThread replaces on every
     * login.
     */
    public final static Socket[] socket=new Socket[1];
    public final static LinkedBlockingQueue<QyMsg> REQ_MSG_QUEUE =new LinkedBlockingQueue<>();
    public final static LinkedBlockingQueue<QyMsg> RSP_MSG_QUEUE =new LinkedBlockingQueue<>();

    /**
     * Checked by every loop shown here. When it reads false, the schedulers shut down and the
     * reader and printer threads call System.exit(0).
     */
    public final static AtomicBoolean running = new AtomicBoolean(true);
    /**
     * Callers clone these templates before adding text, so the shared instances are never filled
     * with a payload.
     */
    public final static  QyMsg AC_MSG =new QyMsg(MsgType.AC,DataType.JSON);
    public final static  QyMsg NORMAL_MSG =new QyMsg(MsgType.NORM_MSG,DataType.JSON);
    public final static QyMsg HEART_BEAT_MSG=new QyMsg(MsgType.HEART_BEAT,DataType.JSON);
    public final static LinkedBlockingQueue<QyMsg> Main_PartitionMsgQueue=new LinkedBlockingQueue<>();
    public final static LinkedBlockingQueue<QyMsg> CI_PartitionMsgQueue=new LinkedBlockingQueue<>();
    /**
     * Serializes access to socket[0]: LoginThread holds it while swapping the socket, and
     * ReadMsgThread holds it for each read.
     */
    public final static ReentrantLock readMsgLock=new ReentrantLock();

    static{
        // The id has to exist before the templates receive it as their sender, which is why it is
        // set first.
        CLIENT_USER_ID= UUID.randomUUID().toString();
        HEART_BEAT_MSG.setFrom(CLIENT_USER_ID);
        AC_MSG.setFrom(CLIENT_USER_ID);
        NORMAL_MSG.setFrom(CLIENT_USER_ID);
        YamlUtil clientcfg_yml=YamlUtil.loadYaml("client", YamlUtil.LoadType.BOTH);
        DataMap client = clientcfg_yml.getDataMap("trans_client.yml").getData("client");
        AC_STR=client.getString("ac_str");
        HEART_BEAT=client.getString("heart_beat");
        HOST=client.getString("host");
        // Ports come from the main, sc and cs sections: PORT serves the login channel and PORT3
        // TransSocket's transfer channel.
        PORT=client.getData("main").getIntValue("port");
        PORT2=client.getData("sc").getIntValue("port");
        PORT3=client.getData("cs").getIntValue("port");
        BODY_LENGTH_MAX=client.getData("main").getIntValue("body-length-max");
        PARTITION_CLEAN_TIME=client.getData("cs").getDataMap("msg").getIntValue("partition-clean-time");
        HEADER_BODY_INTERVAL=client.getData("cs").getDataMap("msg").getIntValue("header-body-interval");
        DataMap time_set = client.getData("main").getData("time_set");
        LOGIN_TIMEOUT=time_set.getIntValue("login_timeout");
        MSG_TIMEOUT=time_set.getIntValue("msg_timeout");
        HEART_BEAT_TIME=time_set.getIntValue("heart_beat_time");
        MSG_DEAL_TIME=time_set.getIntValue("msg_deal_time");
        MsgTransfer.init(32,BODY_LENGTH_MAX, ThreadUtil.createQyFixedThreadPool(50,"transPool",null));
        // MsgHelper receives the same partition queue that socket reads use, RSP_MSG_QUEUE and the
        // running flag, along with PARTITION_CLEAN_TIME.
        MsgHelper.init(Main_PartitionMsgQueue,RSP_MSG_QUEUE,"MainPartitionAssB",running,PARTITION_CLEAN_TIME);
    }

    public static void main(String[] args) throws Exception {
        // Login runs before any background thread starts, and a timeout or connection error
        // propagates out of main. The threads below start whatever reply type comes back.
        QyMsg s= LoginThread.login();
        HeartBeatThread.init();
        SendMsgThread.init();
        PrintMsgThread.init();
        ReadMsgThread.init();
        ClientInteractionThread.init();
        if(MsgType.AC == s.getMsgType()) {
            Scanner scanner =new Scanner(System.in);
            while(running.get()){
                try{
                    if(socket[0].isConnected()){
                        System.out.print("$>");
                        // Any exception here, including NoSuchElementException from nextLine when
                        // standard input ends, goes to the catch below and a fresh login.
                        String msg=scanner.nextLine();
                        QyMsg clone = NORMAL_MSG.clone();
                        clone.putMsg(msg);
                        REQ_MSG_QUEUE.add(clone);
                    }
                }catch (Exception e){
                    log.error("",e);
                    s = LoginThread.login();
                    // An AC reply means the new socket is authenticated and input reading resumes.
                    // Any other reply is printed and main returns.
                    if(MsgType.AC == s.getMsgType()){}
                    else{
                        System.out.println(MsgHelper.gainMsg(s));
                        System.out.println("登陆失败");
                        return;
                    }
                }
            }
        }else{
            // When the first login reply is not AC, the whole reply is printed and main returns
            // without reading input.
            System.out.println(s);
        }
    }
}
