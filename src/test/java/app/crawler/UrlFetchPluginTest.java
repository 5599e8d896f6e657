package app.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evsaro.crawler.model.Crawler_PluginConfigTable;
import com.evsaro.crawler.model.Crawler_PluginTable;
import com.evsaro.crawler.model.Crawler_SiteTable;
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

    /**
     * The plugin's body is the "greeting" parameter and the URL joined by a space, and its one
     * cookie, "k=v", is what the cookie check reads.
     */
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

    /** The jar of the source's class testplugin.{name}, compiled by the test. */
    static byte[] jar(String source, String name) throws Exception {
        Path dir = Files.createTempDirectory("plugin");
        Path file = Files.createDirectories(dir.resolve("testplugin")).resolve(name + ".java");
        Files.writeString(file, source);
        // Compiling against the test classpath lets the plugin interface resolve, and a result of
        // 0 means the compile succeeded.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp",
                System.getProperty("java.class.path"), file.toString()));
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(jar)) {
            // The entry path has to match the package, or the loader cannot find
            // testplugin.EchoFetch in the jar.
            out.putNextEntry(new JarEntry("testplugin/" + name + ".class"));
            out.write(Files.readAllBytes(dir.resolve("testplugin/" + name + ".class")));
        }
        return jar.toByteArray();
    }

    @BeforeAll
    static void start() throws Exception {
        site = new LocalSite().page("/plugin/echo.jar", "application/java-archive", jar(SOURCE, "EchoFetch"));

        AppContext ctx = ConfigFactory.getInstance().getAppContext();
        Crawler_PluginTable plugin = new Crawler_PluginTable();
        plugin.setType("1");
        plugin.setMainclass("testplugin.EchoFetch");
        plugin.setLibs("/plugin/echo.jar");
        ctx.getDao().saveOrUpdate(plugin);
        // The setting's "greeting=hi" becomes the plugin's config properties, and the call returns
        // the setting's id.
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
        // The body is built by the plugin from the URL, so nothing has to answer at that address.
        FetchCallback page = ctx.getFetcher().fetchPage(config, "http://127.0.0.1/page", false, null, null);
        assertEquals("hi http://127.0.0.1/page", page.getBody());
        assertEquals("v", page.getCookies().get(0).getValue());

        // Once the pools are released, the next fetch has to load the plugin again to give the
        // same body.
        ctx.getUrlFetchPluginCache().releaseAll();
        assertEquals("hi http://127.0.0.1/page",
                ctx.getFetcher().fetchPage(config, "http://127.0.0.1/page", false, null, null).getBody());
    }

    @Test
    void theConfiguredPluginFetchesEveryPage() throws Exception {
        // With no plugin in the CrawlConfig, this property selects one; it is removed in finally
        // so later fetches run without it.
        ctx.getSystemConfig().setProperty("system.property.urlfetchPluginId", String.valueOf(settingId));
        try {
            assertEquals("hi http://127.0.0.1/other",
                    ctx.getFetcher().fetchPage(new CrawlConfig(), "http://127.0.0.1/other", false, null, null).getBody());
        } finally {
            ctx.getSystemConfig().removeProperty("system.property.urlfetchPluginId");
        }
    }

    @Test
    void aSiteCrawlsThroughTheJarOfItsUpdatedSetting() throws Exception {
        // A separate class name keeps this jar apart from the EchoFetch jar the other tests load.
        String source = SOURCE.replace("EchoFetch", "SiteFetch");
        site.page("/plugin/site.jar", "application/java-archive", jar(source, "SiteFetch"));
        // The second server serves the same path with the greeting fixed to "<li>new</li>", so
        // "new" can only come from loading its jar.
        LocalSite next = new LocalSite().page("/plugin/site.jar", "application/java-archive",
                jar(source.replace("bo.getConfigProperties().get(\"greeting\")", "\"<li>new</li>\""), "SiteFetch"));
        Crawler_PluginTable plugin = new Crawler_PluginTable();
        plugin.setType("2");
        plugin.setMainclass("testplugin.SiteFetch");
        plugin.setLibs("/plugin/site.jar");
        ctx.getDao().saveOrUpdate(plugin);
        Long id = ctx.getPluginDao().createPluginConfig(new PluginCreateRequest(plugin.getId(), "site fetch",
                site.url("/plugin/site.jar"), "greeting=<li>old</li>", null, null));
        Crawler_SiteTable target = LocalSite.newSite("Plugin", site.url("/page"));
        target.setUrlfetchPluginId(id);
        ctx.getDao().update(target);
        CrawlRunTest.rule(ctx.getDataRulesVerDao().getOrCreateDefault(target.getId()).getId(), "v", "1", "li", null, 0);
        ctx.getSiteCrawlService().startCrawl(ctx.getSiteDao().findById(target.getId()), null);
        // The first crawl extracts the li text from the old greeting.
        CrawlRunTest.await(() -> CrawlRunTest.data(target.getId()).contains("old"));

        Crawler_PluginConfigTable setting = ctx.getPluginDao().getPluginConfig(id);
        setting.setPluginUrl(next.url("/plugin/site.jar"));
        // Changing the plugin URL keeps the setting's id.
        assertEquals(id, ctx.getPluginDao().updatePluginConfig(setting));
        ctx.getSiteCrawlService().startCrawl(ctx.getSiteDao().findById(target.getId()), null);
        CrawlRunTest.await(() -> CrawlRunTest.data(target.getId()).contains("new"));
        next.stop();
    }

    @Test
    void theLoaderMakesANewInstanceForEachBorrow() {
        FetchRequest request = ctx.getPluginDao().findPlugin(settingId);
        PluginLoader loader = new PluginLoader(ctx);
        loader.initialize(request.getPluginPath(), request.getExtraJars(), request.getClassName());
        Object first = loader.borrowObject();
        assertTrue(first instanceof UrlFetchPlugin);
        assertEquals("testplugin.EchoFetch", first.getClass().getName());
        // Each borrow gives a distinct instance.
        assertTrue(first != loader.borrowObject());
        assertEquals("hi", request.getParams().get("greeting"));
    }
}
