/*
 * Runs the built plug-in jar end to end. One BanListServer and one StubProxy are started once, and
 * all of them print into a single captured System.out. The ordered tests send console lines, then
 * poll that output, the plug-in's data files and the server's ban list. The @Order sequence
 * matters because later tests use state left by earlier ones: the token in the tokens file,
 * Steve's login record and the stored ban.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The built jar, loaded by the stand-in proxy's PluginManager, against the stand-in ban list. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UniteBanIT {

    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    private static Path tokens;
    private static Path data;
    private static String token;
    private static BanListServer banList;
    private static StubProxy proxy;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        // This is set before the servers start, so messages printed while the plug-in is being
        // enabled are captured too.
        System.setOut(new PrintStream(OUT, true, StandardCharsets.UTF_8));
        tokens = Files.createFile(dir.resolve("tokens.txt"));
        banList = new BanListServer(tokens);
        Path plugins = Files.createDirectories(dir.resolve("plugins"));
        // Path.of throws if the jar system property is unset. The copy under plugins is what the
        // PluginManager detects.
        Files.copy(Path.of(System.getProperty("jar")), plugins.resolve("UniteBan.jar"));
        proxy = new StubProxy(plugins.toFile());
        proxy.start();
        data = plugins.resolve("UniteBan_Bungeecord");
        // Pulls the token out of the config the plug-in wrote on enable. (?s) lets .* span lines
        // and the group keeps the non-blank run after "token: ", so "a\ntoken: PHE_x\nb" gives
        // "PHE_x". With no match the whole file is kept.
        token = Files.readString(data.resolve("config.yml")).replaceAll("(?s).*token: (\\S+).*", "$1");
        Files.writeString(tokens, token);
    }

    @BeforeEach
    void clearOutput() {
        OUT.reset();
    }

    private static String output() {
        return OUT.toString(StandardCharsets.UTF_8);
    }

    /**
     * Polls up to 100 times at 100 ms, about ten seconds, then asserts once more so a failure
     * message carries all captured output.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), output());
    }

    private static void await(String text) throws InterruptedException {
        await(() -> output().contains(text));
    }

    @Test
    @Order(1)
    void enableWritesConfigAndData() throws Exception {
        String config = Files.readString(data.resolve("config.yml"));
        assertTrue(token.matches("PHE_[A-Za-z0-9]{28}") && config.contains("消息前缀") && config.contains("提示"), config);
        assertTrue(Files.exists(data.resolve("playerdata.yml")));
    }

    @Test
    @Order(2)
    void serverInformationIsUploaded() throws Exception {
        await("INFO [UniteBan_Bungeecord] 服务器信息已上传至云端");
    }

    @Test
    @Order(3)
    void loginRecordsEncryptedIpUnlessBypassed() throws Exception {
        proxy.consoleLine("login Steve 203.0.113.5");
        // The file is read straight after these lines, with no await, so the records must already
        // be written when the event call returns.
        proxy.consoleLine("login Mod 203.0.113.9 uniteban.bypass");
        String players = Files.readString(data.resolve("playerdata.yml"));
        assertTrue(players.contains("Steve: "), players);
        assertFalse(players.contains("203.0.113.5") || players.contains("Mod"), players);
    }

    @Test
    @Order(4)
    void cloudbanUploadsRecordedPlayers() throws Exception {
        proxy.consoleLine("cloudban Nobody");
        await("未找到该玩家的IP记录");
        // Emptying the tokens file makes the server answer 403 to the next upload, and no ban may
        // be stored.
        Files.writeString(tokens, "");
        proxy.consoleLine("cloudban Steve");
        await("WARNING [UniteBan_Bungeecord] 上传失败, 未获取上传权限");
        await("CONSOLE <- 上传封禁信息失败");
        assertTrue(banList.bans.isEmpty() && !output().contains("已添加到云端封禁"), output());
        Files.writeString(tokens, token);
        proxy.consoleLine("cloudban Steve");
        await("玩家 Steve 已添加到云端封禁");
        await(() -> banList.bans.equals(List.of(List.of("Steve", "203.0.113.5"))));
    }

    @Test
    @Order(5)
    void listedPlayersAreKickedAtLogin() throws Exception {
        // Steve matches the stored ban by name and Alex by its IP, because the server's lookup
        // succeeds on either field. Bob matches neither.
        proxy.consoleLine("login Steve 203.0.113.5");
        proxy.consoleLine("login Alex 203.0.113.5");
        proxy.consoleLine("login Bob 198.51.100.7");
        await("Steve kicked: §c联合封禁 - 检查未通过");
        await("Alex kicked: ");
        Thread.sleep(1000);
        assertFalse(output().contains("Bob kicked"), output());
        // These logins match by name, yet the count must stay 2, so private and loopback addresses
        // are expected to skip the check. split gives one more piece than the occurrences of
        // "kicked".
        proxy.consoleLine("login Steve 192.168.1.5");
        proxy.consoleLine("login Steve 127.0.0.1");
        Thread.sleep(1000);
        assertEquals(2, output().split("kicked").length - 1, output());
    }

    @Test
    @Order(6)
    void reloadKeepsRecords() throws Exception {
        proxy.consoleLine("cloudban");
        await("用法: /cloudban <玩家名>");
        await("配置重载成功");
        // A second ban of Steve succeeding after the reload shows his IP record survived it.
        proxy.consoleLine("cloudban Steve");
        await("玩家 Steve 已添加到云端封禁");
    }

    @Test
    @Order(7)
    void otherPluginsCanUpload() throws Exception {
        Object plugin = proxy.getPluginManager().getPlugin("UniteBan_Bungeecord");
        // The plug-in class comes from the PluginManager's class loader, so it is reached by
        // reflection rather than compiled against.
        Method update = plugin.getClass().getMethod("updateToCloudBlackList", String.class, boolean.class);
        assertEquals(false, update.invoke(plugin, "Nobody", true));
        assertEquals(true, update.invoke(plugin, "Steve", true));
        await("[broadcast] 玩家 Steve 已成功加入云黑列表");
    }
}
