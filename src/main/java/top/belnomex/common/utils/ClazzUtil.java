package top.belnomex.common.utils;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ClazzUtil {
    private ClazzUtil() {
    }

    /**
     * 一个包中的顶层类 (不含子包), 来自类目录或 jar
     *
     * @param initialize 是否在加载时初始化类
     */
    public static List<Class<?>> getClassList(String packageName, boolean initialize) throws IOException, URISyntaxException, ClassNotFoundException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        String path = packageName.replace('.', '/');
        List<String> names = new ArrayList<>();
        Enumeration<URL> urls = loader.getResources(path);
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            if ("jar".equals(url.getProtocol())) {
                JarURLConnection connection = (JarURLConnection) url.openConnection();
                connection.setUseCaches(false);
                try (JarFile jar = connection.getJarFile()) {
                    for (JarEntry entry : Collections.list(jar.entries())) {
                        if (entry.getName().startsWith(path + "/")) names.add(entry.getName().substring(path.length() + 1));
                    }
                }
            } else {
                String[] files = new File(url.toURI()).list();
                if (files != null) names.addAll(List.of(files));
            }
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names) {
            if (name.endsWith(".class") && !name.contains("$") && !name.contains("/")) {
                classes.add(Class.forName(packageName + "." + name.substring(0, name.length() - 6), initialize, loader));
            }
        }
        return classes;
    }
}
