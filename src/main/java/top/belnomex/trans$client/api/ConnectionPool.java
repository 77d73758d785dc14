/*
 * Keeps logged-in connections in a queue and hands them out round-robin: next() opens new ones
 * until the queue holds pool_max, then takes the head, puts it back at the tail and returns it if
 * open. A closed connection found at the head is dropped and replaced by a new one.
 */
package top.belnomex.trans$client.api;

import java.util.concurrent.ConcurrentLinkedQueue;

public class ConnectionPool {
    private ConnectionConfig config;
    /**
     * Stays true until init() runs; the no-arg constructor leaves it true and config unset.
     */
    private boolean isInit = true;
    private final ConcurrentLinkedQueue<Connection> amp = new ConcurrentLinkedQueue<>();

    public ConnectionPool() {
    }

    public ConnectionPool(ConnectionConfig config) throws Exception {
        this.config = config;
        init();
    }

    public void init() throws Exception {
        isInit = false;
        final short poolMin = config.pool_min;
        for (byte i = 0; i < poolMin; i++) amp.add(Connection.getInstance(config));
    }

    public synchronized Connection next() throws Exception {
        if (isInit) {
            throw new IllegalStateException("The init method has not been executed yet !!");
        }
        // With pool_min 2 and pool_max 10, the first eight calls each open a new connection.
        if (amp.size() < config.pool_max) {
            final Connection instance = Connection.getInstance(config);
            amp.add(instance);
            return instance;
        }
        for (; ; ) {
            final Connection poll = amp.poll();
            if (poll == null || (poll.isClose && amp.size() < config.pool_max)) {
                break;
            }
            amp.add(poll);
            if (!poll.isClose) return poll;
        }

        final Connection instance = Connection.getInstance(config);
        amp.add(instance);
        return instance;
    }
}
