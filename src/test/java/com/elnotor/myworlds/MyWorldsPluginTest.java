package com.elnotor.myworlds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import multiverse.MultiverseCore;
import org.bukkit.GameMode;
import org.bukkit.GameRule;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Plays what players do, as the example does: the stand-in server loads MyWorlds from plugin.yml
 * beside the Multiverse-Core stand-in, players type commands and click menus, and the clock runs
 * on after each.
 */
class MyWorldsPluginTest {

    /**
     * Expected reply to any refused permission check, compared after colour codes are stripped.
     */
    private static final String NO_PERMISSION = "You do not have permission.";

    /**
     * JUnit gives each test a fresh folder; the server puts plug-in folders under root/plugins,
     * where config.yml and data.yml are edited and read back.
     */
    @TempDir
    File root;
    private Server server;
    private Player alice;
    private Player bob;

    @BeforeEach
    void start() throws ReflectiveOperationException {
        // Output is discarded; assertions read each sender's own message list instead.
        server = new Server(root, line -> { });
        server.enablePlugin("Multiverse-Core", new MultiverseCore(), Map.of("mv", ""));
        // Reads plugin.yml from the class path, builds the main class by reflection and enables
        // it, which is when config.yml and data.yml appear, as the first test checks.
        server.loadPlugin();
        // "op" stands for every permission, so Alice passes admin checks and gets the largest
        // world limit, 3 in the limit test.
        alice = server.join("Alice", "op");
        // Bob lacks the pvp and reload grants and has only the default limit of 1; several tests
        // rely on exactly these grants.
        bob = server.join("Bob", "myworlds.use", "myworlds.invite", "myworlds.limit.default");
    }

    @Test
    void enableWritesConfigAndDataAndDisableSavesData() {
        File folder = new File(root, "plugins/MyWorlds");
        assertTrue(new File(folder, "config.yml").isFile());
        assertTrue(new File(folder, "data.yml").isFile());
        run(alice, "myworlds generate normal");
        // Deleting data.yml after the world exists means its reappearance can only come from the
        // save on disable during stop.
        assertTrue(new File(folder, "data.yml").delete());
        server.stop();
        assertEquals("normal", data().getString(worldPath(alice, "mw_alice_1") + ".type", null));
    }

    @Test
    void mainMenuOpensWithoutSubCommandForUnknownOnesAndForGenerateWithoutType() {
        // The bare command, an unknown subcommand and generate without a type all open the same
        // main menu; closing first makes each run start with no menu open.
        for (String line : List.of("myworlds", "myworlds nonsense", "myworlds generate")) {
            bob.closeInventory();
            run(bob, line);
            assertEquals("My Worlds", title(bob));
        }
        Inventory menu = bob.getOpenInventory().getTopInventory();
        // Slots 10 to 12 offer the three world types, 14 the list and 16 the info item; the 0/1
        // counts come from Bob's default limit.
        assertEquals("Normal world | Worlds: 0/1", text(menu.getItem(10)));
        assertEquals("Flat world | Worlds: 0/1", text(menu.getItem(11)));
        assertEquals("Amplified world | Worlds: 0/1", text(menu.getItem(12)));
        assertEquals("Your worlds", text(menu.getItem(14)));
        assertEquals("Info | Owned: 0 | Limit: 1", text(menu.getItem(16)));
    }

    @Test
    void helpShowsReloadOnlyToAdmins() {
        run(alice, "myworlds help");
        assertEquals("/myworlds reload - Reload config", last(alice));
        // Bob lacks reload, so the reload line is left off his help and the pvp line ends it
        // instead.
        run(bob, "myworlds help");
        assertEquals("/myworlds pvp <world> <on|off> - Toggle world PvP", last(bob));
    }

    @Test
    void listNamesOwnedWorldsWithTypeThenInvitedOnes() {
        run(bob, "myworlds list");
        assertEquals("You do not own any worlds yet.", last(bob));
        run(alice, "myworlds generate flat");
        run(alice, "myworlds invite Bob mw_alice_1");
        run(bob, "myworlds generate normal");
        run(bob, "myworlds list");
        // Owned worlds come first with their type in brackets, then invited worlds by name only.
        assertEquals(List.of("Your Owned Worlds:", "- mw_bob_1 (normal)", "Worlds You Are Invited To:", "- mw_alice_1"),
                lastMessages(bob, 4));
    }

    @Test
    void generateMakesStoresSetsUpAndTeleports() throws IOException {
        run(bob, "myworlds generate normal");
        World world = server.getWorld("mw_bob_1");
        // The teleport message comes before the final "World created" line.
        assertEquals(List.of("Creating your world: mw_bob_1...", "Teleported to mw_bob_1.", "World created: mw_bob_1."),
                lastMessages(bob, 3));
        assertTrue(world.getPVP());
        assertEquals(10000, world.getWorldBorder().getSize());
        assertEquals(true, world.getGameRuleValue(GameRule.DO_DAYLIGHT_CYCLE));
        assertEquals(true, world.getGameRuleValue(GameRule.DO_MOB_SPAWNING));
        assertEquals(false, world.getGameRuleValue(GameRule.KEEP_INVENTORY));
        assertEquals(world.getSpawnLocation(), bob.getLocation());
        // The player lands one block above the highest block at 0,0, on the world's spawn.
        assertEquals(world.getHighestBlockYAt(0, 0) + 1, bob.getLocation().y());
        assertTrue(data().getBoolean(worldPath(bob, "mw_bob_1") + ".pvp", false));

        // A config change on disk only takes effect after the reload that follows.
        setConfig("settings.default-gamemode", "creative");
        run(alice, "myworlds reload");
        run(alice, "myworlds");
        // Each type slot creates one world, numbered 1 to 3 in click order; Alice's limit of 3
        // allows all three.
        for (int slot : new int[] {10, 11, 12}) {
            click(alice, slot);
        }
        assertEquals(GameMode.CREATIVE, alice.getGameMode());
        assertEquals(List.of("normal", "flat", "amplified"), List.of(type(alice, "mw_alice_1"),
                type(alice, "mw_alice_2"), type(alice, "mw_alice_3")));
        assertTrue(server.getWorld("mw_alice_2").getHighestBlockYAt(0, 0) < world.getHighestBlockYAt(0, 0));
    }

    @Test
    void inviteStoresTheInviteAndTellsBothForOwnersAndOnlineTargetsOnly() {
        run(alice, "myworlds generate normal");
        // Bob is refused as a non-owner, and Carol never joined.
        run(bob, "myworlds invite Alice mw_alice_1");
        assertEquals("You can only manage your own worlds.", last(bob));
        run(alice, "myworlds invite Carol mw_alice_1");
        assertEquals("That player is not online.", last(alice));
        // Lowercase "bob" still finds Bob because the server looks players up ignoring case; the
        // invite is stored under his UUID with his proper name.
        run(alice, "myworlds invite bob mw_alice_1");
        assertEquals("Invited Bob to world mw_alice_1.", last(alice));
        assertEquals("You were invited to world mw_alice_1 by Alice.", last(bob));
        assertEquals("Bob", data().getString(worldPath(alice, "mw_alice_1") + ".invites." + bob.getUniqueId(), null));
    }

    @Test
    void uninviteRemovesAnOfflinePlayerByStoredName() {
        run(alice, "myworlds generate normal");
        run(alice, "myworlds invite Bob mw_alice_1");
        // Once Bob is offline no player lookup can find him, so removal must match the name stored
        // with the invite; the reply echoes the name as typed.
        server.quit("Bob");
        run(alice, "myworlds uninvite bob mw_alice_1");
        assertEquals("bob has been removed from world mw_alice_1.", last(alice));
        assertFalse(data().contains(worldPath(alice, "mw_alice_1") + ".invites." + bob.getUniqueId()));
    }

    @Test
    void pvpIsStoredAndAppliedToTheLoadedWorld() {
        run(alice, "myworlds generate normal");
        run(alice, "myworlds pvp mw_alice_1 off");
        assertEquals("PvP disabled for mw_alice_1.", last(alice));
        assertFalse(server.getWorld("mw_alice_1").getPVP());
        assertFalse(data().getBoolean(worldPath(alice, "mw_alice_1") + ".pvp", true));
        // "ON" in capitals is accepted, so on and off are matched ignoring case.
        run(alice, "myworlds pvp mw_alice_1 ON");
        assertTrue(server.getWorld("mw_alice_1").getPVP());
    }

    @Test
    void reloadByAdminOrConsoleRereadsConfigAndConsoleMayOnlyReload() throws IOException {
        setConfig("messages.no-worlds", "&cNothing here.");
        run(alice, "myworlds reload");
        assertEquals("MyWorlds config reloaded.", last(alice));
        run(bob, "myworlds list");
        assertEquals("Nothing here.", last(bob));

        setConfig("messages.no-worlds", "&cStill nothing.");
        // The console may reload even though it is not a player, but it is refused the player-only
        // list command below.
        run(server.getConsoleSender(), "myworlds reload");
        assertEquals("MyWorlds config reloaded.", strip(lastOf(server.getConsoleSender().getMessages())));
        run(bob, "myworlds list");
        assertEquals("Still nothing.", last(bob));

        run(server.getConsoleSender(), "myworlds list");
        assertEquals("Only players can use this command.", strip(lastOf(server.getConsoleSender().getMessages())));
    }

    @Test
    void listMenuManagesOwnedWorldsTeleportsToInvitedOnesAndGoesBack() {
        run(alice, "myworlds generate normal");
        run(alice, "myworlds invite Bob mw_alice_1");
        run(bob, "myworlds generate normal");
        run(bob, "myworlds");
        click(bob, 14);
        assertEquals("Your Worlds", title(bob));
        // The list menu has 54 slots, with its back button in the last one, 53.
        assertEquals("Back", text(bob.getOpenInventory().getTopInventory().getItem(53)));
        click(bob, 53);
        assertEquals("My Worlds", title(bob));
        click(bob, 14);
        // In the list, slot 0 is Bob's own world and opens its manage menu, while slot 1 is the
        // invited world and teleports.
        click(bob, 0);
        assertEquals("Manage World - mw_bob_1", title(bob));

        run(bob, "myworlds");
        click(bob, 14);
        click(bob, 1);
        assertEquals("mw_alice_1", bob.getLocation().world().getName());
        // "Crafting" is the title with no menu open, so the teleport also closed the menu.
        assertEquals("Crafting", title(bob));
    }

    @Test
    void manageMenuShowsInvitesTogglesPvpTeleportsGoesBackAndDeletesOnSecondClick() {
        run(alice, "myworlds generate normal");
        run(alice, "myworlds invite Bob mw_alice_1");
        // Alice goes back to the main world so the later teleport from the manage menu can be
        // seen.
        alice.teleport(server.getWorld("world").getSpawnLocation());
        openManage(alice, 0);
        assertEquals("Invited players | Bob", text(alice.getOpenInventory().getTopInventory().getItem(14)));

        Inventory beforeToggle = alice.getOpenInventory().getTopInventory();
        click(alice, 12);
        assertEquals("PvP disabled for mw_alice_1.", last(alice));
        assertFalse(server.getWorld("mw_alice_1").getPVP());
        // The toggle opens a new inventory with the same title rather than editing the shown one.
        assertNotSame(beforeToggle, alice.getOpenInventory().getTopInventory());
        assertEquals("Manage World - mw_alice_1", title(alice));

        // Slot 22 leads back to the list, slot 10 teleports and slot 16 deletes, but only on a
        // second click in a row.
        click(alice, 22);
        assertEquals("Your Worlds", title(alice));
        click(alice, 0);
        click(alice, 10);
        assertEquals("mw_alice_1", alice.getLocation().world().getName());

        openManage(alice, 0);
        click(alice, 16);
        assertEquals("Click again to confirm deletion of mw_alice_1.", last(alice));
        assertNotNull(server.getWorld("mw_alice_1"));
        click(alice, 16);
        assertEquals("World deleted: mw_alice_1.", last(alice));
        assertNull(server.getWorld("mw_alice_1"));
        // Deletion unloads the world and removes its whole entry from data.yml.
        assertFalse(data().contains(worldPath(alice, "mw_alice_1")));
        assertEquals("Your Worlds", title(alice));
    }

    @Test
    void menuClicksAreCancelledAndClosingDropsTheMenuRecord() {
        run(bob, "myworlds");
        // Clicks in the plug-in's menus report cancelled, even on an empty slot, and the item
        // stays where it was.
        assertTrue(click(bob, 16));
        assertTrue(click(bob, 0));
        assertNotNull(bob.getOpenInventory().getTopInventory().getItem(16));

        bob.closeInventory();
        // Draining the scheduler lets any work from the close finish before a look-alike menu is
        // opened.
        server.getScheduler().runPending();
        Inventory lookalike = new Inventory(9, "\u00a78My Worlds");
        lookalike.setItem(0, new ItemStack(Material.STONE));
        bob.openInventory(lookalike);
        // An inventory with the same title is not treated as a menu, so the click goes through and
        // the item leaves the slot.
        assertFalse(click(bob, 0));
        assertNull(lookalike.getItem(0));
    }

    @Test
    void onlyOwnerAndInvitedPlayersMayTeleport() {
        run(alice, "myworlds generate normal");
        run(bob, "myworlds list");
        assertEquals("You do not own any worlds yet.", last(bob));

        run(alice, "myworlds invite Bob mw_alice_1");
        run(bob, "myworlds");
        click(bob, 14);
        click(bob, 0);
        assertEquals("Teleported to mw_alice_1.", last(bob));

        bob.teleport(server.getWorld("world").getSpawnLocation());
        run(bob, "myworlds");
        click(bob, 14);
        // The uninvite lands after the list was drawn, so access is checked at click time and Bob
        // stays in the main world.
        run(alice, "myworlds uninvite Bob mw_alice_1");
        click(bob, 0);
        assertEquals("You do not have access to that world.", last(bob));
        assertEquals("world", bob.getLocation().world().getName());
    }

    @Test
    void eachPermissionGuardsItsCommands() {
        // With no permission at all, Carol gets no menu.
        Player carol = server.join("Carol");
        run(carol, "myworlds");
        assertEquals(NO_PERMISSION, last(carol));
        assertEquals("Crafting", title(carol));

        // myworlds.use alone does not allow invite or uninvite.
        Player dave = server.join("Dave", "myworlds.use");
        run(dave, "myworlds invite Bob mw_dave_1");
        assertEquals(NO_PERMISSION, last(dave));
        run(dave, "myworlds uninvite Bob mw_dave_1");
        assertEquals(NO_PERMISSION, last(dave));

        run(bob, "myworlds pvp mw_bob_1 off");
        assertEquals(NO_PERMISSION, last(bob));
        run(bob, "myworlds reload");
        assertEquals(NO_PERMISSION, last(bob));
        run(bob, "myworlds generate normal");
        openManage(bob, 0);
        // The pvp toggle in the manage menu checks the same permission as the command and leaves
        // PvP unchanged.
        click(bob, 12);
        assertEquals(NO_PERMISSION, last(bob));
        assertTrue(server.getWorld("mw_bob_1").getPVP());
    }

    @Test
    void worldLimitIsTheLargestGrantNeverBelowTheDefault() throws IOException {
        // With use but no limit permission, Carol may create no world at all.
        Player carol = server.join("Carol", "myworlds.use");
        run(carol, "myworlds generate normal");
        assertEquals("You are not allowed to create any worlds.", last(carol));
        run(bob, "myworlds generate normal");
        run(bob, "myworlds generate normal");
        assertEquals("You have reached your world limit of 1.", last(bob));
        run(alice, "myworlds");
        assertEquals("Info | Owned: 0 | Limit: 3", text(alice.getOpenInventory().getTopInventory().getItem(16)));

        // Raising no-limit-permission-default to 2 and reloading lets Bob, still holding only the
        // default grant, make a second world.
        setConfig("settings.no-limit-permission-default", 2);
        run(alice, "myworlds reload");
        run(bob, "myworlds generate normal");
        assertEquals("World created: mw_bob_2.", last(bob));
    }

    @Test
    void nextWorldNameSkipsOwnedNumbersAndCleansThePlayerName() {
        // The name is lowercased and loses the dot and "!", keeping digits and the hyphen, which
        // gives "alex-9".
        Player odd = server.join("Al.ex-9!", "op");
        run(odd, "myworlds generate normal");
        run(odd, "myworlds generate normal");
        openManage(odd, 0);
        click(odd, 16);
        click(odd, 16);
        // After one of the two worlds is deleted only one is owned, yet the new world is numbered
        // 3, so the number is not simply the count owned plus one.
        run(odd, "myworlds generate normal");
        assertEquals("World created: mw_alex-9_3.", last(odd));
    }

    @Test
    void generateIsRefusedWithoutMultiverseForDisabledTypesAndWhenTheCommandFails()
            throws IOException, ReflectiveOperationException {
        // Turning a type off in config makes it an invalid type after reload.
        setConfig("world-types.flat", false);
        run(alice, "myworlds reload");
        run(alice, "myworlds generate flat");
        assertEquals("Invalid world type.", last(alice));

        server.createWorld("mw_alice_1", 64);
        run(alice, "myworlds generate normal");
        assertEquals("Failed to create world.", last(alice));
        assertFalse(data().contains("players." + alice.getUniqueId()));

        // A second server in a subfolder, without Multiverse-Core; replacing the fields makes the
        // helpers and Bukkit's static server point to it.
        root = new File(root, "without-multiverse");
        server = new Server(root, line -> { });
        server.loadPlugin();
        alice = server.join("Alice", "op");
        run(alice, "myworlds generate normal");
        assertEquals("Multiverse-Core was not found or is not enabled.", last(alice));
    }

    @Test
    void deleteConfirmationIsRearmedByAClickOnAnotherWorld() {
        run(alice, "myworlds generate normal");
        run(alice, "myworlds generate normal");
        openManage(alice, 0);
        // A delete click on another world in between rearms the confirmation, so no world is
        // deleted.
        click(alice, 16);
        openManage(alice, 1);
        click(alice, 16);
        openManage(alice, 0);
        click(alice, 16);
        assertEquals("Click again to confirm deletion of mw_alice_1.", last(alice));
        assertNotNull(server.getWorld("mw_alice_1"));
        assertNotNull(server.getWorld("mw_alice_2"));
    }

    @Test
    void listMenuSkipsTheBackButtonSlot() throws IOException {
        // With the back button in slot 0, the first world moves to slot 1 instead of sharing it.
        setConfig("gui.list.back-button.slot", 0);
        run(alice, "myworlds reload");
        run(alice, "myworlds generate normal");
        run(alice, "myworlds");
        click(alice, 14);
        Inventory list = alice.getOpenInventory().getTopInventory();
        assertEquals("Back", text(list.getItem(0)));
        assertEquals("mw_alice_1", text(list.getItem(1)).split(" ")[0]);
    }

    @Test
    void alreadyInvitedNotInvitedAndUnknownPvpStateAreRefused() {
        run(alice, "myworlds generate normal");
        run(alice, "myworlds invite Bob mw_alice_1");
        // A repeated invite, an uninvite of a player never invited and an unknown pvp word are
        // each refused; PvP stays on.
        run(alice, "myworlds invite Bob mw_alice_1");
        assertEquals("Bob is already invited to mw_alice_1.", last(alice));
        run(alice, "myworlds uninvite Carol mw_alice_1");
        assertEquals("Carol is not invited to mw_alice_1.", last(alice));
        run(alice, "myworlds pvp mw_alice_1 maybe");
        assertEquals("Use on/off.", last(alice));
        assertTrue(data().getBoolean(worldPath(alice, "mw_alice_1") + ".pvp", false));
    }

    /** Runs a command line, then the clock until no task is left, as the example does. */
    private void run(CommandSender sender, String line) {
        // The line has no slash; the server splits it on spaces and matches the first word to a
        // command ignoring case.
        server.dispatchCommand(sender, line);
        server.getScheduler().runPending();
    }

    private boolean click(Player player, int slot) {
        // True when the click was cancelled; the pending run then lets anything the click
        // scheduled happen before the caller asserts.
        boolean cancelled = player.click(slot);
        server.getScheduler().runPending();
        return cancelled;
    }

    /** Opens the manage menu of the world in the given slot of the list menu. */
    private void openManage(Player player, int listSlot) {
        run(player, "myworlds");
        // Main menu slot 14 opens the list, and the given list slot opens a world from it.
        click(player, 14);
        click(player, listSlot);
    }

    private void setConfig(String path, Object value) throws IOException {
        File file = new File(root, "plugins/MyWorlds/config.yml");
        // Load, set and save keep every other key; the plug-in only sees the change after
        // "myworlds reload".
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set(path, value);
        config.save(file);
    }

    private YamlConfiguration data() {
        // Rereads data.yml on each call, so checks see only what the plug-in has saved to disk.
        return YamlConfiguration.loadConfiguration(new File(root, "plugins/MyWorlds/data.yml"));
    }

    private String type(Player owner, String world) {
        return data().getString(worldPath(owner, world) + ".type", null);
    }

    private static String worldPath(Player owner, String world) {
        // Layout of an owned world in data.yml; the tests read type, pvp and invites.<UUID>
        // beneath it.
        return "players." + owner.getUniqueId() + ".worlds." + world;
    }

    private static String title(Player player) {
        // Title of the top open inventory; "Crafting" when no menu is open.
        return strip(player.getOpenInventory().getTitle());
    }

    private static String text(ItemStack item) {
        // The item's string form, which the assertions read as its name and further lines joined
        // by " | ".
        return strip(String.valueOf(item));
    }

    private static String last(Player player) {
        return strip(lastOf(player.getMessages()));
    }

    private static List<String> lastMessages(Player player, int count) {
        List<String> messages = player.getMessages();
        // The last count messages in the order they were sent; throws if fewer were sent.
        return messages.subList(messages.size() - count, messages.size()).stream().map(MyWorldsPluginTest::strip).toList();
    }

    private static String lastOf(List<String> messages) {
        // Throws when the list is empty.
        return messages.get(messages.size() - 1);
    }

    private static String strip(String text) {
        // Removes each section sign with the character after it, the colour form ChatColor
        // produces.
        return text.replaceAll("\u00a7.", "");
    }
}
