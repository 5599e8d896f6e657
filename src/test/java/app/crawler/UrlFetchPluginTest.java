package app.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evsaro.crawler.model.Crawler_PluginTable;
import com.evsaro.plugin.UrlFetchPlugin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A URL-fetch plugin compiled by the test into a jar that 127.0.0.1 serves: its plugin setting becomes a
 * FetchRequest, the fetcher runs it from its pool (also after the pools are released), and the loader loads it.
 */
class UrlFetchPluginTest {

    static final String SOURCE = "package testplugin;\n"
            + "public class EchoFetch implements com.evsaro.plugin.UrlFetchPlugin {\n"
            + "  public java.util.Map execute(com.evsaro.plugin.bo.UrlFetchPluginBo bo) {\n"
            + "    java.util.Map<String, Object> m = new java.util.HashMap<>();\n"
            + "    m.put(\"content\", bo.getConfigProperties().get(\"greeting\") + \" \" + bo.getUrl());\n"
            + "    m.put(\"realURL\", bo.getUrl());\n"
            + "    m.put(\"encoding\", \"UTF-8\");\n"
            + "    m.put(\"cookies\", java.util.List.of(\"k=v\"));\n"
            + "    return m;\n"
            + "  }\n"
            + "  public void destory() {}\n"
            + "}\n";

    static LocalSite site;

    static Long settingId;

    final AppContext ctx = ConfigFactory.getInstance().getAppContext();

    @BeforeAll
    static void start() throws Exception {
        Path dir = Files.createTempDirectory("plugin");
        Path source = Files.createDirectories(dir.resolve("testplugin")).resolve("EchoFetch.java");
        Files.writeString(source, SOURCE);
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp",
                System.getProperty("java.class.path"), source.toString()));
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(jar)) {
            out.putNextEntry(new JarEntry("testplugin/EchoFetch.class"));
            out.write(Files.readAllBytes(dir.resolve("testplugin/EchoFetch.class")));
        }
        site = new LocalSite().page("/plugin/echo.jar", "application/java-archive", jar.toByteArray());

        AppContext ctx = ConfigFactory.getInstance().getAppContext();
        Crawler_PluginTable plugin = new Crawler_PluginTable();
        plugin.setType("1");
        plugin.setMainclass("testplugin.EchoFetch");
        plugin.setLibs("/plugin/echo.jar");
        ctx.getDao().saveOrUpdate(plugin);
        settingId = ctx.getPluginDao().createPluginConfig(new PluginCreateRequest(plugin.getId(), "echo fetch",
                site.url("/plugin/echo.jar"), "greeting=hi", null, null));
    }

    @AfterAll
    static void stop() {
        site.stop();
    }

    @Test
    void theFetcherRunsThePluginOfTheForm() throws Exception {
        CrawlConfig config = new CrawlConfig();
        config.setUrlFetchPlugin(ctx.getPluginDao().findPlugin(settingId));
        FetchCallback page = ctx.getFetcher().fetchPage(config, "http://127.0.0.1/page", false, null, null);
        assertEquals("hi http://127.0.0.1/page", page.getBody());
        assertEquals("v", page.getCookies().get(0).getValue());

        ctx.getUrlFetchPluginCache().releaseAll();
        assertEquals("hi http://127.0.0.1/page",
                ctx.getFetcher().fetchPage(config, "http://127.0.0.1/page", false, null, null).getBody());
    }

    @Test
    void theConfiguredPluginFetchesEveryPage() throws Exception {
        ctx.getSystemConfig().setProperty("system.property.urlfetchPluginId", String.valueOf(settingId));
        try {
            assertEquals("hi http://127.0.0.1/other",
                    ctx.getFetcher().fetchPage(new CrawlConfig(), "http://127.0.0.1/other", false, null, null).getBody());
        } finally {
            ctx.getSystemConfig().removeProperty("system.property.urlfetchPluginId");
        }
    }

    @Test
    void theLoaderMakesANewInstanceForEachBorrow() {
        FetchRequest request = ctx.getPluginDao().findPlugin(settingId);
        PluginLoader loader = new PluginLoader(ctx);
        loader.initialize(request.getPluginPath(), request.getExtraJars(), request.getClassName());
        Object first = loader.borrowObject();
        assertTrue(first instanceof UrlFetchPlugin);
        assertEquals("testplugin.EchoFetch", first.getClass().getName());
        assertTrue(first != loader.borrowObject());
        assertEquals("hi", request.getParams().get("greeting"));
    }
}
