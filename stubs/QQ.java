// Stand-in for QQ, where no bot can sign in here: one group (1) with one member (2), proxies over
// mirai's Group and Member that answer only what the console and /setu call. The group prints
// what it receives. main starts ImageApi and the real console in the folder given, and adds
// /say <message>: the member says it in the group.
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Paths;
import java.util.*;
import kotlin.coroutines.EmptyCoroutineContext;
import net.mamoe.mirai.console.MiraiConsole;
import net.mamoe.mirai.console.command.*;
import net.mamoe.mirai.console.command.java.JRawCommand;
import net.mamoe.mirai.console.terminal.*;
import net.mamoe.mirai.contact.*;
import net.mamoe.mirai.message.data.*;
import net.mamoe.mirai.utils.ExternalResource;

public class QQ {
    public static final List<Object> received = new ArrayList<>();
    static final Group group = proxy(Group.class, 1);
    static final Member member = proxy(NormalMember.class, 2);

    static <T> T proxy(Class<T> type, long id) {
        return type.cast(Proxy.newProxyInstance(QQ.class.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> switch (m.getName()) {
            case "getId" -> id;
            case "getGroup" -> group;
            case "getNick", "getNameCard", "toString" -> type.getSimpleName() + "(" + id + ")";
            case "getCoroutineContext" -> EmptyCoroutineContext.INSTANCE;
            case "hashCode" -> (int) id;
            case "equals" -> p == a[0];
            case "uploadImage" -> {
                ByteBuffer md5 = ByteBuffer.wrap(((ExternalResource) a[0]).getMd5());
                yield Image.fromId("{" + new UUID(md5.getLong(), md5.getLong()).toString().toUpperCase() + "}.jpg");
            }
            case "sendMessage" -> {
                received.add(a[0]);
                System.out.println(a[0] instanceof ForwardMessage f ? f.getNodeList() : a[0]);
                yield null;
            }
            default -> throw new UnsupportedOperationException(m.getName());
        }));
    }

    /** Runs message as the member's chat message in the group, as the chat-command plugin does. */
    static void say(Message message) {
        CommandManager.INSTANCE.executeCommand(CommandSender.of(member), message, true);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("setu.api", ImageApi.start());
        MiraiConsoleTerminalLoader.INSTANCE.startAsDaemon(new MiraiConsoleImplementationTerminal(Paths.get(args[0])));
        CommandManager.INSTANCE.registerCommand(new JRawCommand(ConsoleCommandOwner.INSTANCE, "say") {
            @Override
            public void onCommand(CommandContext context, MessageChain message) {
                say(message);
            }
        }, false);
        while (MiraiConsole.INSTANCE.getJob().isActive()) Thread.sleep(1000);
    }
}
