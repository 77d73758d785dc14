package top.belnomex.trans$client.api;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ConnectionConfigTest {

    @Test
    void fileValuesLoadAndLaterSettersWin() {
        ConnectionConfig config = new ConnectionConfig.Builder(ConnectionConfig.Type.FILE).PORT(5000).build();
        assertEquals(".", config.DEFAULT_DOWNLOAD_PATH);
        assertEquals("okkkko", config.AC_STR);
        assertEquals(4730, config.PORT2);
        assertEquals(4731, config.PORT3);
        assertEquals(15000, config.HEART_BEAT_TIME);
        assertEquals(5000, config.PORT);
    }
}
