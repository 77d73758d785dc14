package top.belnomex.common.utils;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ClazzUtilTest {

    private static List<String> names(String pkg) throws Exception {
        return ClazzUtil.getClassList(pkg, false).stream().map(Class::getSimpleName).sorted().toList();
    }

    @Test
    void findsTheCommandsOfBothSides() throws Exception {
        assertEquals(List.of("DownLoad", "Key", "Quit", "Upload"), names("top.belnomex.trans$client.cs.command.impl"));
        assertEquals(List.of("ForwardCommand", "LinkCommand"), names("top.belnomex.trans$client.sc.command.impl"));
    }
}
