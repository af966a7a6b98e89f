// Stand-in host (not a real Paper server): the server console, which holds every permission.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public class Console implements CommandSender {

    private final Server server;
    private final List<String> messages = new ArrayList<>();

    public Console(Server server) { this.server = server; }

    @Override public boolean hasPermission(String permission) { return true; }

    @Override
    public void sendMessage(String message) {
        String plain = Server.plain(message);
        messages.add(plain);
        server.print("[console] " + plain);
    }

    public List<String> getMessages() { return messages; }
}
