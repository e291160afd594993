// Stand-in for the BungeeCord proxy, the plug-in's host, which no registry serves here. It does the
// host's part and no more: the API's own PluginManager loads and enables the jars in its plugins
// folder, and console lines stand in for clients and the console. All else throws.
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StubProxy extends ProxyServer {

    private final Logger logger = Logger.getLogger("StubProxy");
    private final PluginManager pluginManager;
    private final File pluginsFolder;
    private final CommandSender console = fake(CommandSender.class, "CONSOLE", null, null);
    /**
     * isLogCommands is fixed at false, whereas BungeeCord reads it from its config.
     */
    private final ProxyConfig config = (ProxyConfig) Proxy.newProxyInstance(ProxyConfig.class.getClassLoader(),
            new Class<?>[]{ProxyConfig.class}, (self, method, args) -> method.getName().equals("isLogCommands") ? false : no());

    public StubProxy(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        logger.setUseParentHandlers(false);
        Handler printer = new Handler() {
            @Override
            public void publish(LogRecord record) {
                System.out.println(record.getLevel() + " " + getFormatter().formatMessage(record));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        printer.setFormatter(new SimpleFormatter());
        logger.addHandler(printer);
        pluginManager = new PluginManager(this);
    }

    public static void main(String[] args) throws Exception {
        StubProxy proxy = new StubProxy(new File(args[0]));
        proxy.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("end"); ) {
            proxy.consoleLine(line.trim());
        }
        System.exit(0);
    }

    public void start() {
        ProxyServer.setInstance(this);
        pluginManager.detectPlugins(pluginsFolder);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
    }

    /** login NAME IP [PERMISSION...] logs a client in; any other line is a console command. */
    public void consoleLine(String line) {
        String[] words = line.split(" +");
        if (words[0].equals("login") && words.length > 2) {
            ProxiedPlayer player = fake(ProxiedPlayer.class, words[1], new InetSocketAddress(words[2], 25565),
                    Arrays.asList(words).subList(3, words.length));
            // Only PostLoginEvent is fired, with a null target and a callback that does nothing. A
            // real BungeeCord login fires PreLoginEvent and LoginEvent first, so listeners on
            // those never run here.
            pluginManager.callEvent(new PostLoginEvent(player, null, (result, error) -> { }));
        } else if (!line.isEmpty() && !pluginManager.dispatchCommand(console, line)) {
            System.out.println("Command not found");
        }
    }

    /** A sender or player with these permissions (null: all of them) that prints what it is sent. */
    @SuppressWarnings("unchecked")
    static <T> T fake(Class<T> type, String name, SocketAddress address, Collection<String> permissions) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) ->
                switch (method.getName()) {
                    case "getName", "toString" -> name;
                    case "getSocketAddress" -> address;
                    case "getPermissions" -> permissions;
                    case "hasPermission" -> permissions == null || permissions.contains(args[0]);
                    case "sendMessage", "disconnect" -> {
                        System.out.println(name + (method.getName().equals("disconnect") ? " kicked: " : " <- ") + text(args[0]));
                        yield null;
                    }
                    default -> throw new UnsupportedOperationException(method.getName());
                });
    }

    private static String text(Object message) {
        return message instanceof BaseComponent[] components ? BaseComponent.toPlainText(components)
                : message instanceof BaseComponent component ? component.toPlainText() : String.valueOf(message);
    }

    private static <T> T no() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public File getPluginsFolder() {
        return pluginsFolder;
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public void broadcast(BaseComponent message) {
        // Prints the plain text, where BungeeCord sends it to the console and every player.
        System.out.println("[broadcast] " + message.toPlainText());
    }

    @Override
    public ProxyConfig getConfig() {
        return config;
    }

    @Override
    public Collection<String> getDisabledCommands() {
        // Always empty, where BungeeCord returns the commands disabled in its config.
        return List.of();
    }

    @Override
    public String getTranslation(String name, Object... args) {
        // Gives the key and its arguments, not the translated, formatted message BungeeCord looks
        // up.
        return name + " " + Arrays.toString(args);
    }

    @Override
    public String getName() {
        // BungeeCord answers "BungeeCord" here.
        return "StubProxy";
    }

    @Override
    public String getVersion() {
        return no();
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return no();
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        return no();
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        return no();
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        return no();
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        return no();
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        return no();
    }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
        no();
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        return no();
    }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) {
        no();
    }

    @Override
    public void stop() {
        no();
    }

    @Override
    public void stop(String reason) {
        no();
    }

    @Override
    public void registerChannel(String channel) {
        no();
    }

    @Override
    public void unregisterChannel(String channel) {
        no();
    }

    @Override
    public Collection<String> getChannels() {
        return no();
    }

    @Override
    public String getGameVersion() {
        return no();
    }

    @Override
    public int getProtocolVersion() {
        return no();
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        return no();
    }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        return no();
    }

    @Override
    public TaskScheduler getScheduler() {
        return no();
    }

    @Override
    public int getOnlineCount() {
        return no();
    }

    @Override
    public void broadcast(String message) {
        no();
    }

    @Override
    public void broadcast(BaseComponent... message) {
        no();
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String name) {
        return no();
    }

    @Override
    public Title createTitle() {
        return no();
    }

    @Override
    public Unsafe unsafe() {
        return no();
    }
}
