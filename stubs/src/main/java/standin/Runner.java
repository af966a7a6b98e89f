// Stand-in host (not a real Paper server): starts a server in the current folder, loads each jar
// named, then reads one action per line on standard input until its end or "stop".
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class Runner {

    private Runner() {}

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("").getAbsoluteFile());
        for (String jar : args) server.load(new File(jar));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            if (line.isBlank()) continue;
            server.print("> " + line);
            try {
                run(server, line);
            } catch (ArrayIndexOutOfBoundsException e) {
                server.print("error: missing argument in '" + line + "'");
            } catch (RuntimeException e) {
                server.print("error: " + e.getMessage());
            }
        }
        server.stop();
    }

    private static void run(StandInServer s, String line) {
        String[] w = line.trim().split("\\s+");
        switch (w[0]) {
            case "join" -> s.join(w[1], w.length > 2 && w[2].equals("op"));
            case "quit" -> s.quit(w[1]);
            case "perm" -> s.perm(w[1], w[2]);
            case "as" -> s.as(w[1], rest(line, 2));
            case "tab" -> s.tab(w[1], rest(line, 2));
            case "tp" -> s.tp(w[1], Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
            case "hold" -> s.hold(w[1], Integer.parseInt(w[2]));
            case "sneak" -> s.sneak(w[1], onOff(w[2]));
            case "interact" -> s.interact(w[1], w[2]);
            case "click" -> s.click(w[1], Integer.parseInt(w[2]), w.length > 3 && w[3].equals("shift"));
            case "drag" -> s.drag(w[1], Integer.parseInt(w[2]));
            case "close" -> s.close(w[1]);
            case "chat" -> s.chat(w[1], rest(line, 2));
            case "die" -> s.die(w[1]);
            case "respawn" -> s.respawn(w[1]);
            case "break" -> s.breakBlock(w[1], i(w[2]), i(w[3]), i(w[4]));
            case "place" -> s.place(w[1], i(w[2]), i(w[3]), i(w[4]), w[5]);
            case "setblock" -> s.setblock(i(w[1]), i(w[2]), i(w[3]), w[4]);
            case "chestput" -> s.chestput(i(w[1]), i(w[2]), i(w[3]), i(w[4]), w[5]);
            case "block" -> s.block(i(w[1]), i(w[2]), i(w[3]));
            case "scan" -> s.scan(i(w[1]), i(w[2]), i(w[3]), i(w[4]), i(w[5]), i(w[6]));
            case "inv" -> s.inv(w[1]);
            case "view" -> s.view(w[1]);
            case "where" -> s.where(w[1]);
            default -> throw new IllegalArgumentException("unknown verb " + w[0]);
        }
    }

    /** The line after its first n words, trailing spaces kept. */
    private static String rest(String line, int n) {
        String[] parts = line.stripLeading().split(" +", n + 1);
        if (parts.length <= n) throw new IllegalArgumentException("missing text");
        return parts[n];
    }

    private static int i(String s) { return Integer.parseInt(s); }

    private static boolean onOff(String s) {
        if (!s.equals("on") && !s.equals("off")) throw new IllegalArgumentException("on or off");
        return s.equals("on");
    }
}
