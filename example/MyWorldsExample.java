import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import multiverse.MultiverseCore;
import org.bukkit.Server;
import org.bukkit.entity.Player;

/**
 * The start here: plays the server's part for MyWorlds on the stand-in server, with the
 * Multiverse-Core stand-in, in the working directory. Each line of standard input is one action:
 * "join NAME PERMISSION..." ("op" for all), "quit NAME", "NAME /myworlds ARGS",
 * "console myworlds ARGS", "NAME click SLOT", "NAME close" or "worlds". After each line the clock
 * runs on until no scheduled task is left.
 */
public final class MyWorldsExample {

    private MyWorldsExample() {
    }

    public static void main(String[] args) throws IOException, ReflectiveOperationException {
        // The empty path made absolute is the working directory; output drops each section sign
        // and its code character.
        Server server = new Server(new File("").getAbsoluteFile(),
                line -> System.out.println(line.replaceAll("\u00a7.", "")));
        // Enabled before MyWorlds loads, so it is already there when MyWorlds starts.
        server.enablePlugin("Multiverse-Core", new MultiverseCore(), Map.of("mv", ""));
        server.loadPlugin();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            // A missing word or a slot that is not a number throws; the line is reported and
            // reading goes on.
            try {
                run(server, line.trim().split(" +"));
            } catch (RuntimeException e) {
                System.out.println("Cannot run \"" + line + "\": " + e);
            }
            // Runs even after a failed line.
            server.getScheduler().runPending();
        }
        // Disabling the plug-ins is when MyWorlds saves its data.
        server.stop();
    }

    private static void run(Server server, String[] words) {
        // For "Alice /myworlds list" this is "/myworlds list".
        String rest = String.join(" ", Arrays.copyOfRange(words, 1, words.length));
        switch (words[0]) {
            // A blank line splits into one empty word.
            case "" -> { }
            case "join" -> server.join(words[1], Arrays.copyOfRange(words, 2, words.length));
            case "quit" -> server.quit(words[1]);
            case "worlds" -> server.getWorlds().forEach(System.out::println);
            case "console" -> server.dispatchCommand(server.getConsoleSender(), rest);
            default -> {
                Player player = server.getPlayerExact(words[0]);
                if (player == null) {
                    System.out.println(words[0] + " is not online.");
                } else if (words[1].startsWith("/")) {
                    server.dispatchCommand(player, rest.substring(1));
                } else if (words[1].equals("click")) {
                    boolean cancelled = player.click(Integer.parseInt(words[2]));
                    System.out.println(player.getName() + "'s click was " + (cancelled ? "cancelled" : "not cancelled"));
                } else if (words[1].equals("close")) {
                    player.closeInventory();
                } else {
                    System.out.println("Unknown action: " + words[1]);
                }
            }
        }
    }
}
