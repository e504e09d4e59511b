/*
 * Tests the /setu chat command end to end against the local ImageApi HTTP server. start() runs
 * once per class: it points setu.api at that server, boots the console in target/console, then
 * loads and enables the plugin. Each test sends chat text through say(), which runs it as member
 * 2's command in group 1 and returns the single reply. All tests share QQ.received and
 * /root/setu_cache, so files one test writes or deletes there can change what another sees.
 */
import static org.junit.Assert.*;

import io.lanvavio.Setu;
import java.io.File;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.List;
import net.mamoe.mirai.console.MiraiConsoleImplementation;
import net.mamoe.mirai.console.command.*;
import net.mamoe.mirai.console.plugin.jvm.JvmPluginLoader;
import net.mamoe.mirai.console.terminal.MiraiConsoleImplementationTerminal;
import net.mamoe.mirai.message.data.*;
import org.junit.*;

public class SetuTest {
    /**
     * Base URL of ImageApi, kept so expected image URLs can be built and setu.api restored after a
     * test points it elsewhere.
     */
    static String api;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("mirai.console.skip-end-user-readme", "true");
        System.setProperty("setu.api", api = ImageApi.start());
        MiraiConsoleImplementation.start(new MiraiConsoleImplementationTerminal(Paths.get("target/console")));
        JvmPluginLoader.BuiltIn.load(Setu.INSTANCE);
        JvmPluginLoader.BuiltIn.enable(Setu.INSTANCE);
        // Grants m1.2 every permission under io.lanvavio.setu so the member's /setu passes the
        // permission check.
        CommandManager.INSTANCE.executeCommand(ConsoleCommandSender.INSTANCE, new PlainText("/permission permit m1.2 io.lanvavio.setu:*"), true);
    }

    /** The one message that the group receives when the member says message. */
    static Object say(String message) {
        // Clearing first leaves only this command's replies, of which exactly one is expected.
        QQ.received.clear();
        QQ.say(new PlainText(message));
        assertEquals(1, QQ.received.size());
        return QQ.received.get(0);
    }

    @Test
    public void pluginRegistersSetu() {
        assertTrue(CommandManager.INSTANCE.getAllRegisteredCommands().contains(io.lanvavio.command.Setu.INSTANCE));
    }

    @Test
    public void setuAnswersWithForwardMessage() throws Exception {
        // With the cache folder gone (when nothing else is in it), /setu makes it and downloads.
        for (String name : new String[]{"1001.jpg", "1002.jpg", ""}) new File("/root/setu_cache/" + name).delete();
        // Only artworks 1001 and 1002 carry the tag girl, so two artworks come back as a text node
        // then an image node each: four nodes.
        List<ForwardMessage.Node> nodes = ((ForwardMessage) say("/setu girl 2")).getNodeList();
        assertEquals(4, nodes.size());
        for (int i = 0; i < 4; i++) {
            // i / 2 maps nodes 0 and 1 to artwork 0, and nodes 2 and 3 to artwork 1.
            String[] a = ImageApi.ARTWORKS[i / 2];
            assertEquals(2854196310L, nodes.get(i).getSenderId());
            assertEquals("Q群管家", nodes.get(i).getSenderName());
            MessageChain chain = nodes.get(i).getMessageChain();
            if (i % 2 == 1) assertTrue(chain.get(0) instanceof Image);
            else assertEquals("Title:" + a[1] + "\r\nAuthor:" + a[2] + "\r\nPID:" + a[0] + "\r\nURL:" + api + "/img/" + a[0] + ".jpg", chain.contentToString());
        }
        // No cached file stays open.
        for (File fd : new File("/proc/self/fd").listFiles()) assertFalse(fd.getCanonicalPath().startsWith("/root/setu_cache"));
    }

    @Test
    public void setuAnswersMistakesAndReusesCache() throws Exception {
        assertEquals("ERROR:tag nope not found.", say("/setu nope 2").toString());
        assertEquals("ERROR:num最大为5", say("/setu girl 6").toString());
        // Nothing should answer on loopback port 1, so the request fails; finally restores api for
        // later tests.
        System.setProperty("setu.api", "http://127.0.0.1:1");
        try {
            assertTrue(say("/setu girl 1").toString().startsWith("ERROR:"));
        } finally {
            System.setProperty("setu.api", api);
        }
        Path cached = Paths.get("/root/setu_cache/1003.jpg");
        Files.createDirectories(cached.getParent());
        // Only 1003 has the tag cat, so an image MD5 equal to that of "cached" shows the file was
        // reused rather than downloaded.
        Files.write(cached, "cached".getBytes());
        try {
            Image image = (Image) ((ForwardMessage) say("/setu cat 1")).getNodeList().get(1).getMessageChain().get(0);
            assertArrayEquals(MessageDigest.getInstance("MD5").digest("cached".getBytes()), image.getMd5());
        } finally {
            Files.delete(cached);
        }
    }
}
