/*
 * Runs a BungeeCord proxy plugin that records each joining player's IP address in encrypted form
 * and checks it against a remote shared ban list over HTTP. On enable it loads YAML config and
 * player data into static fields, registers the login listener and the cloudban command, and
 * schedules a single delayed upload of this host's MAC address and token. Logins store the
 * encrypted IP, rewrite the whole player-data file, and then run an async ban lookup for
 * non-private addresses. The cloudban command decrypts a stored IP and posts it with the player
 * name, token and MAC to the upload endpoint.
 */
package org.pelvato.uniteBan_Bungeecord;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import net.md_5.bungee.event.EventHandler;

public final class UniteBan_Bungeecord extends Plugin implements Listener {

    /**
     * Static handle to the running plugin; log, getConfig and setConfig dereference it, so it must
     * be set before any of them run.
     */
    private static UniteBan_Bungeecord main;
    private static final Pattern IPV4_PATTERN = Pattern.compile("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$");
    private static final Pattern PRIVATE_IP_PATTERN = Pattern.compile("^(127\\.0\\.0\\.1)|" +
            "(10\\..*)|" +
            "(172\\.1[6-9]\\..*)|" +
            "(172\\.2[0-9]\\..*)|" +
            "(172\\.3[0-1]\\..*)|" +
            "(192\\.168\\..*)");
    /**
     * Maps player name to the Base64 AES ciphertext of that player's last IP; it is written from
     * login events and read from async tasks, hence the concurrent map.
     */
    private static ConcurrentHashMap<String, String> playerIpMap = new ConcurrentHashMap<>();
    private static String token;
    private static String PT;
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    @Override
    public void onEnable() {
        // Assigned first because initConfig and its helpers reach the data folder and logger
        // through main.
        main = this;

        if (!getDataFolder().exists()) {
            getDataFolder().mkdirs();
        }

        // Loads the token and prefix before the listener and command are registered, so neither
        // can run before the key exists.
        initConfig();
        getProxy().getPluginManager().registerListener(this, this);
        getProxy().getPluginManager().registerCommand(this, new CloudBanCommand());

        Timer timer = new Timer();
        // One-shot task with a 5000 ms delay; the upload itself runs on the common async pool and
        // the timer is cancelled right after handing it off, which ends the timer thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                CompletableFuture.runAsync(() -> {
                    try {
                        String postData = String.format("{\"mac\":\"%s\",\"token\":\"%s\"}",
                                getMacAddress(),
                                token);

                        HttpResponse<String> response = getHttpURLResponse(postData, "http://banlist.example:19132/innerapi.php");

                        int status_code = response.statusCode();
                        // A 403 means this token has no upload permission; every other non-200
                        // code is only logged.
                        switch (status_code) {
                            case 200 -> log(Level.INFO, "服务器信息已上传至云端");
                            case 403 ->
                                    log(Level.WARNING, "上传失败, 未获取上传权限\n\n§e如果您也想为联合封禁做出贡献, 欢迎前往网站§6 http://banlist.example:19132/ §e申请权限\n\n");
                            default -> log(Level.SEVERE, "上传失败, 状态码: " + status_code);
                        }
                    } catch (Exception e) {
                        log(Level.SEVERE, "请求异常: " + e.getMessage());
                    }
                });
                timer.cancel();
            }
        }, 5000);
    }

    @EventHandler
    public void onPostLogin(PostLoginEvent event) {
        ProxiedPlayer player = event.getPlayer();

        // Players with the bypass permission get neither an IP record nor a ban check.
        if (player.getPermissions().contains("uniteban.bypass")) {
            return;
        }

        String ip = extractIP(player.getSocketAddress().toString());
        String playerName = player.getName();
        // A failed encryption returns null, so the map and file keep any earlier entry for this
        // name instead of being overwritten.
        String encryptedIp = encrypt(ip);
        if (encryptedIp != null) {
            playerIpMap.put(playerName, encryptedIp);
            // The whole map is rewritten to playerdata.yml on every login, not only the changed
            // entry.
            setConfig("playerdata", "玩家数据", playerIpMap);
        }

        // checkCloudBan reads the IP back from playerIpMap, so it depends on the put above having
        // run first.
        if (!isPrivateIP(ip)) {
            checkCloudBan(player);
        }
    }

    /**
     * Strips the leading slash and the trailing port from a socket address string, e.g.
     * "/host:25565" becomes "host"; a bracketed IPv6 form keeps its brackets, which isPrivateIP
     * removes.
     */
    private String extractIP(String rawIp) {
        if (rawIp == null) return "";

        if (rawIp.startsWith("/")) {
            rawIp = rawIp.substring(1);
        }

        int colonIndex = rawIp.lastIndexOf(':');
        if (colonIndex != -1) {
            return rawIp.substring(0, colonIndex);
        }

        return rawIp;
    }

    private boolean isPrivateIP(String ip) {
        // Null or empty input counts as private, so such players skip the remote check.
        if (ip == null || ip.isEmpty()) return true;
        ip = ip.replace("[", "").replace("]", "");

        return PRIVATE_IP_PATTERN.matcher(ip).matches() ||
                ip.equals("::1") || ip.equals("0:0:0:0:0:0:0:1") ||
                ip.startsWith("fc00:") ||
                ip.startsWith("fd00:") ||
                ip.startsWith("fe80:");
    }

    /**
     * Builds 28 characters from a 62-symbol alphabet; with the "PHE_" prefix the default token is
     * 32 characters long.
     */
    private String generateRandomString() {
        String CHAR = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 28; i++) {
            sb.append(CHAR.charAt(random.nextInt(CHAR.length())));
        }
        return sb.toString();
    }

    public static boolean initConfig() {
        Object playerData = getConfig("playerdata", "玩家数据", new HashMap<String, Object>());
        // A nested YAML map loads as a Configuration section, so it is flattened into a plain
        // name-to-string map using getString on each key.
        if (playerData instanceof Configuration section) {
            playerData = section.getKeys().stream().collect(Collectors.toMap(key -> key, section::getString));
        }

        if (playerData instanceof Map) {
            playerIpMap = new ConcurrentHashMap<>((Map<String, String>) playerData);
        } else {
            playerIpMap = new ConcurrentHashMap<>();
        }

        // getConfig writes this default only when no token is stored, so a random token is
        // generated once and then reused.
        token = getConfig("config", "token", "PHE_" + main.generateRandomString());
        PT = getConfig("config", "消息前缀", "联合封禁 >>> ");
        // The notice text is rewritten on every reload, replacing whatever that key held.
        setConfig("config", "提示",
                "Token 仅在第一次使用插件时生成,请勿随意修改数值\n" +
                        "这是玩家信息数据的密钥,如果发生变动则所有数据都会失效\n" +
                        "您应该妥善保管您的 Token ,请勿泄露给其他人\n" +
                        "同时这也是每个服务器的唯一标识码,每次上传云黑都会验证其权限\n" +
                        "(申请权限请在QQ群 100000000 私聊群主获取,详情请见群公告的申请规则)\n");
        return true;
    }

    // The AES key is a 16-character slice of the token
    public static String get16ByteKeyInToken() {
        // For a default 32-character token this takes characters 8 to 23, i.e. the 5th to 20th
        // random characters, which gives 16 bytes for AES-128; a token shorter than 24 characters
        // throws here, and encrypt and decrypt catch that.
        return token.substring(8, 24);
    }

    /**
     * Encrypts with the token-derived key and a fixed IV, so the same IP under the same token
     * always gives the same Base64 text; it returns null on any failure.
     */
    public static String encrypt(String content) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec secretKey = new SecretKeySpec(get16ByteKeyInToken().getBytes(), "AES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec("ModeOf TiXYA2357".getBytes(StandardCharsets.UTF_8)));
            byte[] encrypted = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(encrypted);
        } catch (Exception e) {
            log(Level.SEVERE, "加密失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns an empty string for null or empty input and null if decryption fails; String.format
     * later renders null as the text "null".
     */
    private static String decrypt(String content) {
        if (content == null || content.isEmpty()) return "";

        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec secretKey = new SecretKeySpec(get16ByteKeyInToken().getBytes(), "AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec("ModeOf TiXYA2357".getBytes(StandardCharsets.UTF_8)));
            byte[] decrypted = cipher.doFinal(Base64.getDecoder().decode(content));
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            log(Level.SEVERE, "解密失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * Takes the hardware address of the interface bound to the local host address and formats each
     * byte as two uppercase hex digits joined by colons; a missing interface or address falls
     * through to the thrown exception and the fixed fallback.
     */
    public static String getMacAddress() {
        try {
            InetAddress ip = InetAddress.getLocalHost();
            NetworkInterface network = NetworkInterface.getByInetAddress(ip);
            if (network != null) {
                byte[] mac = network.getHardwareAddress();
                if (mac != null) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < mac.length; i++) {
                        sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? ":" : ""));
                    }
                    return sb.toString();
                }
            }
            throw new Exception("无法获取 MAC 地址");
        } catch (Exception e) {
            log(Level.SEVERE, "获取MAC地址失败: " + e.getMessage());
            return "00:00:00:00:00:00";
        }
    }

    /**
     * Public overload with no command sender, so results go only to the broadcast and the log.
     */
    public boolean updateToCloudBlackList(String player, boolean sendSuccessMeg) {
        return updateToCloudBlackList(player, sendSuccessMeg, null);
    }

    private boolean updateToCloudBlackList(String player, boolean sendSuccessMeg, CommandSender sender) {
        // Returns false only when the player has no stored IP; true means the upload was queued,
        // not that it succeeded.
        if (!playerIpMap.containsKey(player)) {
            return false;
        }

        CompletableFuture.runAsync(() -> {
            try {
                String postData = String.format("{\"name\":\"%s\",\"ip\":\"%s\",\"mac\":\"%s\",\"token\":\"%s\"}",
                        player,
                        decrypt(playerIpMap.getOrDefault(player, "")),
                        getMacAddress(),
                        token);

                HttpResponse<String> response = getHttpURLResponse(postData, "http://banlist.example:19132/innerapi.php");

                int status_code = response.statusCode();
                switch (status_code) {
                    case 200 -> {
                        // The broadcast goes to every proxied player, while the sender reply goes
                        // only to the command issuer.
                        if (sendSuccessMeg) {
                            getProxy().broadcast(new TextComponent("玩家 " + player + " 已成功加入云黑列表"));
                        }
                        if (sender != null) {
                            sender.sendMessage(new TextComponent(PT + "玩家 " + player + " 已添加到云端封禁"));
                        }
                    }
                    case 403 ->
                            log(Level.WARNING, "上传失败, 未获取上传权限\n\n§e如果您也想为联合封禁做出贡献, 欢迎前往网站§6 http://banlist.example:19132/ §e申请权限\n\n");
                    default -> log(Level.SEVERE, "上传失败: 状态码 " + status_code);
                }
                // Sends the command issuer one failure notice for any non-200 status, including
                // 403, in addition to the log line.
                if (sender != null && status_code != 200) {
                    sender.sendMessage(new TextComponent("上传封禁信息失败"));
                }
            } catch (Exception e) {
                log(Level.SEVERE, "请求异常: " + e);
                if (sender != null) {
                    sender.sendMessage(new TextComponent("上传封禁信息失败"));
                }
            }
        });
        return true;
    }

    private void checkCloudBan(ProxiedPlayer player) {
        CompletableFuture.runAsync(() -> {
            try {
                String postData = String.format("{\"name\":\"%s\",\"ip\":\"%s\"}",
                        player.getName(),
                        decrypt(playerIpMap.getOrDefault(player.getName(), "")));

                HttpResponse<String> response = getHttpURLResponse(postData, "http://banlist.example:19132/api.php");

                int status = response.statusCode();
                if (status == 200) {
                    // Plain substring test on the raw body rather than JSON parsing, so it only
                    // matches this exact text with no space after the colon.
                    if (response.body().contains("\"exists\":true")) {
                        log(Level.INFO, "玩家 " + player.getName() + " 联合封禁 - 检查未通过");
                        // The disconnect is issued from the async task once the response arrives,
                        // so the player may already be connected for a short time.
                        player.disconnect(new TextComponent(
                                "§c联合封禁 - 检查未通过\n申诉地址\nhttp://banlist.example:19132/appeal.php"));
                    }
                } else {
                    log(Level.SEVERE, "检查失败,状态码: " + status);
                }
            } catch (Exception e) {
                log(Level.SEVERE, "封禁检查请求异常: " + e.getMessage());
            }
        });
    }

    /**
     * Blocking POST with a 15-second request timeout on top of the client's 10-second connect
     * timeout; every caller runs it inside runAsync so the proxy's own threads do not wait on it,
     * and I/O or interrupt errors propagate to the caller's catch.
     */
    private static HttpResponse<String> getHttpURLResponse(String postData, String url) throws Exception {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Content-Type", "application/json")
                .timeout(Duration.ofSeconds(15))
                .POST(HttpRequest.BodyPublishers.ofString(postData))
                .build();

        return CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
    }

    private static void log(Level level, String msg) {
        main.getLogger().log(level, msg);
    }

    /**
     * Missing file: a bundled resource with the same name is copied if present, otherwise a file
     * holding only the default is written. Missing key: the default is added and saved. The
     * unchecked cast means a stored value of another type fails at the caller's assignment, not
     * here.
     */
    private static <T> T getConfig(String path, String name, T defaultValue) {
        try {
            File file = new File(main.getDataFolder(), path + ".yml");

            if (!file.exists()) {
                try (InputStream is = main.getResourceAsStream(path + ".yml")) {

                    if (is == null) {
                        file.createNewFile();
                        Configuration config = new Configuration();
                        config.set(name, defaultValue);
                        ConfigurationProvider.getProvider(YamlConfiguration.class).save(config, file);
                        return defaultValue;
                    }

                    Files.copy(is, file.toPath());
                } catch (Exception e) {
                    log(Level.SEVERE, "创建配置文件失败: " + e.getMessage());
                    return defaultValue;
                }
            }

            Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);

            if (config.get(name) == null) {
                config.set(name, defaultValue);
                ConfigurationProvider.getProvider(YamlConfiguration.class).save(config, file);
                return defaultValue;
            }

            return (T) config.get(name);

        } catch (Exception e) {
            log(Level.SEVERE, "加载配置文件时出错: " + e.getMessage());
            return defaultValue;
        }
    }

    /**
     * Synchronized because each login does a load-modify-save of the whole file; only IOException
     * is caught.
     */
    private static synchronized void setConfig(String path, String name, Object value) {
        try {
            File file = new File(main.getDataFolder(), path + ".yml");
            Configuration config;

            if (file.exists()) {
                config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
            } else {
                config = new Configuration();
            }

            config.set(name, value);
            ConfigurationProvider.getProvider(YamlConfiguration.class).save(config, file);

        } catch (IOException e) {
            log(Level.SEVERE, "保存配置文件时出错: " + e.getMessage());
        }
    }

    /**
     * Registered as /cloudban and requires the uniteban.command permission.
     */
    private class CloudBanCommand extends Command {
        public CloudBanCommand() {
            super("cloudban", "uniteban.command");
        }

        @Override
        public void execute(CommandSender sender, String[] args) {
            // With no arguments it prints usage and also reloads config and player data;
            // initConfig returns true on every path.
            if (args.length < 1) {
                sender.sendMessage(new TextComponent(PT + "用法: /cloudban <玩家名>"));
                if (initConfig()) {
                    sender.sendMessage(new TextComponent(PT + "配置重载成功"));
                } else {
                    sender.sendMessage(new TextComponent(PT + "配置重载失败"));
                }
                return;
            }

            String playerName = args[0];
            // Only players who joined without bypass and whose IP was encrypted have a record that
            // can be uploaded.
            if (!playerIpMap.containsKey(playerName)) {
                sender.sendMessage(new TextComponent(PT + "未找到该玩家的IP记录"));
                return;
            }

            // Passes false for the broadcast, so success is reported only to the sender.
            if (!updateToCloudBlackList(playerName, false, sender)) {
                sender.sendMessage(new TextComponent("上传封禁信息失败"));
            }
        }
    }
}
