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
    private final ConcurrentLinkedQueue<Connection> connections = new ConcurrentLinkedQueue<>();

    public ConnectionPool() {
    }

    public ConnectionPool(ConnectionConfig config) throws Exception {
        this.config = config;
        init();
    }

    public void init() throws Exception {
        isInit = false;
        final short poolMin = config.pool_min;
        for (byte i = 0; i < poolMin; i++) connections.add(Connection.getInstance(config));
    }

    public synchronized Connection next() throws Exception {
        if (isInit) {
            throw new IllegalStateException("The init method has not been executed yet !!");
        }
        // With pool_min 2 and pool_max 10, the first eight calls each open a new connection.
        if (connections.size() < config.pool_max) {
            final Connection instance = Connection.getInstance(config);
            connections.add(instance);
            return instance;
        }
        for (; ; ) {
            final Connection head = connections.poll();
            if (head == null || (head.isClose && connections.size() < config.pool_max)) {
                break;
            }
            connections.add(head);
            if (!head.isClose) return head;
        }

        final Connection instance = Connection.getInstance(config);
        connections.add(instance);
        return instance;
    }
}
