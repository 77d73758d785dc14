/*
 * Hands out either a pooled connection or a fresh logged-in one, chosen by config.pooling; with
 * pooling on, the pool opens pool_min connections when this is constructed.
 */
package top.belnomex.trans$client.api;

public class ConnectionFactory {
    private final ConnectionConfig config;
    private ConnectionPool pool;

    public ConnectionFactory(final ConnectionConfig config) throws Exception {
        this.config = config;
        if (this.config.pooling) {
            pool = new ConnectionPool(config);
        }
    }

    public Connection getConnection() throws Exception {
        if (config.pooling) return pool.next();
        return Connection.getInstance(config);
    }
}
