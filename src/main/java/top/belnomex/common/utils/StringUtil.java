package top.belnomex.common.utils;

public class StringUtil {
    private StringUtil() {
    }

    /**
     * 依次以参数填充 pattern 中的每个 {}
     */
    public static String fillBrace(String pattern, Object... args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = pattern.indexOf("{}", from);
            if (at < 0) break;
            sb.append(pattern, from, at).append(arg);
            from = at + 2;
        }
        return sb.append(pattern.substring(from)).toString();
    }
}
