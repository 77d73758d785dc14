/*
 * Holds every client setting plus the shared objects built from them: the MsgTransfer codec, the
 * client id and prebuilt login, heartbeat and normal message templates. Builder creates the
 * instance, optionally fills it from the client YAML file, applies setter overrides in call order,
 * and build() then derives msgTransfer and the templates from the final values. Connection,
 * ConnectionPool and GetSocket all read the same instance, and its volatile fields can be changed
 * while connections run.
 */
package top.belnomex.trans$client.api;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import top.belnomex.common.qydata.DataMap;
import top.belnomex.common.utils.UUIDUtil;
import top.belnomex.common.utils.YamlUtil;
import top.belnomex.qymsg.DataType;
import top.belnomex.qymsg.MsgTransfer;
import top.belnomex.qymsg.MsgType;
import top.belnomex.qymsg.QyMsg;

public class ConnectionConfig {
    //client
    public final String CLIENT_USER_ID = UUIDUtil.randomUUID().toString2();
    /**
     * Passed into every blocking read in Connection.receive(), so one flag is shared by all
     * connections made from this config.
     */
    public final AtomicBoolean RUNNING = new AtomicBoolean(true);
    // Login part
    public volatile String AC_STR = "okkkko";
    /**
     * Put into HEART_BEAT_MSG once by build(); reassigning this field afterwards leaves the
     * template's text as it was.
     */
    public String HEART_BEAT = "HEART_BEAT";
    // connection Config
    public String HOST = "127.0.0.1";
    /**
     * PORT is the one GetSocket connects to; PORT2 and PORT3 are set from the YAML sc and cs
     * sections.
     */
    public int PORT = 4729;
    public int PORT2 = 4730;
    public int PORT3 = 4731;
    /**
     * Sent as LOGIN_DATA during login; its own AC_STR entry, when present, is what the server
     * reply must match instead of the AC_STR field.
     */
    public DataMap loginData = new DataMap();
    /**
     * Passed together with BODY_LENGTH_MAX to MsgTransfer.init in build().
     */
    public int radix = 32;

    // tcp msg config
    public volatile int BODY_LENGTH_MAX = 1024 * 6400;
    public volatile int PARTITION_CLEAN_TIME = 1000 * 60 * 30;
    public volatile int HEADER_BODY_INTERVAL = 50;
    // time_set
    public volatile int LOGIN_TIMEOUT = 9000;// ms;
    public volatile int MSG_TIMEOUT = 5000; // ms;
    public volatile int HEART_BEAT_TIME = 15 * 1000; //ms;
    public volatile int MSG_DEAL_TIME = 10;

// 使用类型
    public Type type = Type.INSTANCE;

    public enum Type {
        FILE,INSTANCE
    }

    //connection pool
    public volatile boolean pooling = true;
    /**
     * Number of connections ConnectionPool.next() opens before it starts reusing them; pool_min of
     * them are opened when the pool is built.
     */
    public volatile short pool_max = 10;
    public volatile short pool_min = 2;
    public volatile long keep_live_time = 60 * 60 * 24;

    // qy_msg
    public final LinkedBlockingQueue<QyMsg> Main_PartitionMsgQueue = new LinkedBlockingQueue<>();
    public final LinkedBlockingQueue<QyMsg> REQ_MSG_QUEUE = new LinkedBlockingQueue<>();
    public final LinkedBlockingQueue<QyMsg> RSP_MSG_QUEUE = new LinkedBlockingQueue<>();
    /**
     * Templates completed by build(): each gets CLIENT_USER_ID as sender, and the AC and heartbeat
     * ones also get their text; every heartbeat sends this same instance.
     */
    public QyMsg AC_MSG = new QyMsg(MsgType.AC, DataType.JSON);
    public QyMsg NORMAL_MSG = new QyMsg(MsgType.NORM_MSG, DataType.JSON);
    public QyMsg HEART_BEAT_MSG = new QyMsg(MsgType.HEART_BEAT, DataType.JSON);

    // others
    public volatile String DEFAULT_DOWNLOAD_PATH = System.getProperty("user.dir");
    /**
     * Null until build() runs; every send and read in Connection and GetSocket goes through it.
     */
    public volatile MsgTransfer msgTransfer;

    /**
     * Private so instances come only from Builder.
     */
    private ConnectionConfig() {
    }

    public static class Builder {
        private final ConnectionConfig cfg;

        /**
         * File values are loaded here, before any setter can run, so setters called afterwards win
         * over the file. The type argument only picks this path; cfg.type keeps INSTANCE unless
         * Type(...) is called.
         */
        public Builder(final Type type) {
            cfg = new ConnectionConfig();
            if (Type.FILE.equals(type)) loadFile(cfg);
        }

        /**
         * Call last: the codec and templates are derived from the values present now, so setters
         * used after build() change fields but not msgTransfer or the templates. For example, with
         * radix 32 and BODY_LENGTH_MAX 6,553,600 (1024 * 6400), MsgTransfer.init receives exactly
         * those two numbers.
         */
        public ConnectionConfig build() {
            cfg.msgTransfer = MsgTransfer.init(cfg.radix, cfg.BODY_LENGTH_MAX);
            cfg.HEART_BEAT_MSG.setFrom(cfg.CLIENT_USER_ID);
            cfg.HEART_BEAT_MSG.putMsg(cfg.HEART_BEAT);
            cfg.AC_MSG.setFrom(cfg.CLIENT_USER_ID);
            cfg.AC_MSG.putMsg(cfg.AC_STR);
            cfg.NORMAL_MSG.setFrom(cfg.CLIENT_USER_ID);
            return cfg;
        }

        private void loadFile(ConnectionConfig cfg) {
            // Reads trans_client.yml under the top key client; main holds the login port, body
            // limit and time_set, while sc and cs hold PORT2, PORT3 and the cs.msg partition
            // settings. Only def-download-path has a fallback, the working directory.
            final YamlUtil client_yml = YamlUtil.loadYaml("client", YamlUtil.LoadType.BOTH);
            final DataMap client = client_yml.getDataMap("trans_client.yml").getData("client");
            cfg.AC_STR = client.getString("ac_str");
            cfg.HEART_BEAT = client.getString("heart_beat");
            cfg.HOST = client.getString("host");
            cfg.PORT = client.getData("main").getIntValue("port");
            cfg.PORT2 = client.getData("sc").getIntValue("port");
            cfg.PORT3 = client.getData("cs").getIntValue("port");

            cfg.BODY_LENGTH_MAX = client.getData("main").getIntValue("body-length-max");
            cfg.PARTITION_CLEAN_TIME = client.getData("cs").getDataMap("msg").getIntValue("partition-clean-time");
            cfg.HEADER_BODY_INTERVAL = client.getData("cs").getDataMap("msg").getIntValue("header-body-interval");

            final DataMap time_set = client.getData("main").getData("time_set");
            cfg.LOGIN_TIMEOUT = time_set.getIntValue("login_timeout");
            cfg.MSG_TIMEOUT = time_set.getIntValue("msg_timeout");
            cfg.HEART_BEAT_TIME = time_set.getIntValue("heart_beat_time");
            cfg.MSG_DEAL_TIME = time_set.getIntValue("msg_deal_time");
            cfg.DEFAULT_DOWNLOAD_PATH = client.getString("def-download-path", System.getProperty("user.dir"));
        }

        public Builder AC_STR(final String AC_STR) {
            cfg.AC_STR = AC_STR;
            return this;
        }

        public Builder HEART_BEAT(final String HEART_BEAT) {
            cfg.HEART_BEAT = HEART_BEAT;
            return this;
        }

        public Builder HOST(final String HOST) {
            cfg.HOST = HOST;
            return this;
        }

        public Builder PORT(final int PORT) {
            cfg.PORT = PORT;
            return this;
        }

        public Builder PORT2(final int PORT2) {
            cfg.PORT2 = PORT2;
            return this;
        }

        public Builder PORT3(final int PORT3) {
            cfg.PORT3 = PORT3;
            return this;
        }

        public Builder LoginData(final DataMap loginData) {
            cfg.loginData = loginData;
            return this;
        }

        public Builder BODY_LENGTH_MAX(final int BODY_LENGTH_MAX) {
            cfg.BODY_LENGTH_MAX = BODY_LENGTH_MAX;
            return this;
        }

        public Builder PARTITION_CLEAN_TIME(final int PARTITION_CLEAN_TIME) {
            cfg.PARTITION_CLEAN_TIME = PARTITION_CLEAN_TIME;
            return this;
        }

        public Builder HEADER_BODY_INTERVAL(final int HEADER_BODY_INTERVAL) {
            cfg.HEADER_BODY_INTERVAL = HEADER_BODY_INTERVAL;
            return this;
        }

        public Builder LOGIN_TIMEOUT(final int LOGIN_TIMEOUT) {
            cfg.LOGIN_TIMEOUT = LOGIN_TIMEOUT;
            return this;
        }

        public Builder MSG_TIMEOUT(final int MSG_TIMEOUT) {
            cfg.MSG_TIMEOUT = MSG_TIMEOUT;
            return this;
        }

        public Builder HEART_BEAT_TIME(final int HEART_BEAT_TIME) {
            cfg.HEART_BEAT_TIME = HEART_BEAT_TIME;
            return this;
        }

        public Builder MSG_DEAL_TIME(final int MSG_DEAL_TIME) {
            cfg.MSG_DEAL_TIME = MSG_DEAL_TIME;
            return this;
        }

        public Builder Type(final Type type) {
            cfg.type = type;
            return this;
        }


        public Builder Pooling(final boolean pooling) {
            cfg.pooling = pooling;
            return this;
        }

        public Builder Radix(final int radix) {
            cfg.radix = radix;
            return this;
        }

        /**
         * The int is narrowed to short, so values above 32767 wrap; 40000 becomes -25536.
         */
        public Builder Pool_max(final int pool_max) {
            cfg.pool_max = (short) pool_max;
            return this;
        }

        public Builder Pool_min(final int pool_min) {
            cfg.pool_min = (short) pool_min;
            return this;
        }

        public Builder Keep_live_time(final long keep_live_time) {
            cfg.keep_live_time = keep_live_time;
            return this;
        }

        public Builder DEFAULT_DOWNLOAD_PATH(final String DEFAULT_DOWNLOAD_PATH) {
            cfg.DEFAULT_DOWNLOAD_PATH = DEFAULT_DOWNLOAD_PATH;
            return this;
        }
    }
}
