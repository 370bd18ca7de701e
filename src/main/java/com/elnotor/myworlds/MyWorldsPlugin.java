/*
 * Lets players create personal Minecraft worlds by sending Multiverse-Core commands from the
 * console, and records each world in data.yml under players.<owner uuid>.worlds.<world name> with
 * its type, creation time, PvP flag and invites. Players act through /myworlds subcommands or
 * through chest menus. Each menu item carries an action string in its persistent data, and the
 * click handler reads that string to dispatch the work. Commands and menus share the same
 * ownership, invite and PvP helpers, which read and write the in-memory dataConfig and save it
 * after each change. openMenus marks which players have one of these menus open. loadSettings must
 * run before any message or menu is used, because every text and size comes from fields it fills.
 */
package com.elnotor.myworlds;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.GameRule;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The same instance is both the plugin and the event listener; onEnable registers it for inventory
 * events.
 */
public final class MyWorldsPlugin extends JavaPlugin implements Listener {

    /**
     * Points to data.yml in the plugin folder; dataConfig holds its in-memory contents, which
     * saveDataConfig writes back after each change and on disable.
     */
    private File dataFile;
    private FileConfiguration dataConfig;

    /**
     * The message fields below hold text from the messages section with & colour codes already
     * translated; placeholders such as %world%, %player%, %owner% and %limit% are filled with
     * String.replace when a message is sent.
     */
    private String msgNoPermission;
    private String msgPlayerOnly;
    private String msgReloaded;
    private String msgNoWorlds;
    private String msgWorldLimitReached;
    private String msgNoWorldLimit;
    private String msgInvalidWorldType;
    private String msgWorldCreating;
    private String msgWorldCreated;
    private String msgWorldFailed;
    private String msgWorldNotFound;
    private String msgTeleported;
    private String msgOnlyOwnWorlds;
    private String msgNoAccessWorld;
    private String msgMultiverseMissing;
    private String msgPlayerNotFound;
    private String msgInvitedPlayer;
    private String msgUninvitedPlayer;
    private String msgYouWereInvited;
    private String msgAlreadyInvited;
    private String msgNotInvited;
    private String msgPvpEnabled;
    private String msgPvpDisabled;
    private String msgInvalidPvpState;
    private String msgWorldDeleted;
    private String msgDeleteFailed;
    private String msgConfirmDelete;

    /**
     * When true, a new world is still created normally; all the values below come from the
     * settings section on each load.
     */
    private boolean quickTeleportSingleWorld;
    private String worldNameFormat;
    private int worldBorderSize;
    private String defaultGamemode;
    private int noLimitPermissionDefault;

    /**
     * Multiverse command templates run as the console; %world% is replaced by the generated world
     * name before dispatch.
     */
    private String normalCommand;
    private String flatCommand;
    private String amplifiedCommand;
    private String deleteCommand;

    /**
     * Per-type switches that isTypeAllowed checks before any world is generated.
     */
    private boolean allowNormal;
    private boolean allowFlat;
    private boolean allowAmplified;

    /**
     * Titles are coloured at load time and also identify the plugin's menus, because the click and
     * close handlers match open views by title prefix.
     */
    private String mainGuiTitle;
    /**
     * Raw configured size; normalizeSize turns it into a valid chest size when the menu opens.
     */
    private int mainGuiSize;

    private String listGuiTitle;
    private int listGuiSize;

    private String manageGuiTitle;
    private int manageGuiSize;

    /**
     * One entry per valid element of the limits list; getWorldLimit takes the highest amount among
     * the permissions a player holds.
     */
    private final List<LimitEntry> permissionLimits = new ArrayList<>();
    /**
     * Present while a player has one of the plugin's menus open; clicks from players without an
     * entry are ignored.
     */
    private final Map<UUID, GuiContext> openMenus = new HashMap<>();
    /**
     * Maps a player to the hash of the owner and world waiting for a second delete click; the
     * entry is removed once the delete command is dispatched.
     */
    private final Map<UUID, Long> deleteConfirmations = new HashMap<>();

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only if none exists yet. NamespacedKeys is set up before
        // any menu item is tagged with an action key.
        saveDefaultConfig();
        NamespacedKeys.init(this);
        createDataFile();
        loadSettings();

        // Without this registration the click and close handlers below would never run.
        getServer().getPluginManager().registerEvents(this, this);
        getLogger().info("MyWorlds enabled.");
    }

    @Override
    public void onDisable() {
        // Drops menu and confirmation state, then flushes data.yml one last time.
        openMenus.clear();
        deleteConfirmations.clear();
        saveDataConfig();
    }

    /**
     * Makes sure the plugin folder and data.yml exist, then loads the file; a new empty file loads
     * as an empty configuration.
     */
    private void createDataFile() {
        dataFile = new File(getDataFolder(), "data.yml");

        if (!getDataFolder().exists()) {
            getDataFolder().mkdirs();
        }

        // A failed create is only logged, and the load below still runs against the missing file.
        if (!dataFile.exists()) {
            try {
                dataFile.createNewFile();
            } catch (IOException e) {
                getLogger().severe("Could not create data.yml");
                e.printStackTrace();
            }
        }

        dataConfig = YamlConfiguration.loadConfiguration(dataFile);
    }

    private void saveDataConfig() {
        // Returns early if createDataFile has not run yet.
        if (dataConfig == null || dataFile == null) {
            return;
        }

        try {
            dataConfig.save(dataFile);
        } catch (IOException e) {
            getLogger().severe("Could not save data.yml");
            e.printStackTrace();
        }
    }

    /**
     * Rereads config.yml from disk and copies every value into fields, so a reload takes effect
     * without a restart; any missing key falls back to the default given here.
     */
    private void loadSettings() {
        reloadConfig();
        FileConfiguration config = getConfig();

        quickTeleportSingleWorld = config.getBoolean("settings.quick-teleport-single-world", false);
        worldNameFormat = config.getString("settings.world-name-format", "mw_%player%_%number%");
        worldBorderSize = config.getInt("settings.world-border-size", 10000);
        defaultGamemode = config.getString("settings.default-gamemode", "SURVIVAL");
        noLimitPermissionDefault = config.getInt("settings.no-limit-permission-default", 0);

        normalCommand = config.getString("multiverse.normal-command", "mv create %world% normal");
        flatCommand = config.getString("multiverse.flat-command", "mv create %world% normal -t flat");
        amplifiedCommand = config.getString("multiverse.amplified-command", "mv create %world% normal -a true");
        deleteCommand = config.getString("multiverse.delete-command", "mv delete %world%");

        allowNormal = config.getBoolean("world-types.normal", true);
        allowFlat = config.getBoolean("world-types.flat", true);
        allowAmplified = config.getBoolean("world-types.amplified", true);

        msgNoPermission = color(config.getString("messages.no-permission", "&cYou do not have permission."));
        msgPlayerOnly = color(config.getString("messages.player-only", "&cOnly players can use this command."));
        msgReloaded = color(config.getString("messages.reloaded", "&aMyWorlds config reloaded."));
        msgNoWorlds = color(config.getString("messages.no-worlds", "&cYou do not own any worlds yet."));
        msgWorldLimitReached = color(config.getString("messages.world-limit-reached", "&cYou have reached your world limit of &e%limit%&c."));
        msgNoWorldLimit = color(config.getString("messages.no-world-limit", "&cYou are not allowed to create any worlds."));
        msgInvalidWorldType = color(config.getString("messages.invalid-world-type", "&cInvalid world type."));
        msgWorldCreating = color(config.getString("messages.world-creating", "&eCreating your world: &f%world%&e..."));
        msgWorldCreated = color(config.getString("messages.world-created", "&aWorld created: &e%world%&a."));
        msgWorldFailed = color(config.getString("messages.world-failed", "&cFailed to create world."));
        msgWorldNotFound = color(config.getString("messages.world-not-found", "&cThat world could not be found."));
        msgTeleported = color(config.getString("messages.teleported", "&aTeleported to &e%world%&a."));
        msgOnlyOwnWorlds = color(config.getString("messages.only-own-worlds", "&cYou can only manage your own worlds."));
        msgNoAccessWorld = color(config.getString("messages.no-access-world", "&cYou do not have access to that world."));
        msgMultiverseMissing = color(config.getString("messages.multiverse-missing", "&cMultiverse-Core was not found or is not enabled."));
        msgPlayerNotFound = color(config.getString("messages.player-not-found", "&cThat player is not online."));
        msgInvitedPlayer = color(config.getString("messages.invited-player", "&aInvited &e%player% &ato world &e%world%&a."));
        msgUninvitedPlayer = color(config.getString("messages.uninvited-player", "&e%player% &chas been removed from world &e%world%&c."));
        msgYouWereInvited = color(config.getString("messages.you-were-invited", "&aYou were invited to world &e%world% &aby &e%owner%&a."));
        msgAlreadyInvited = color(config.getString("messages.already-invited", "&e%player% &cis already invited to &e%world%&c."));
        msgNotInvited = color(config.getString("messages.not-invited", "&e%player% &cis not invited to &e%world%&c."));
        msgPvpEnabled = color(config.getString("messages.pvp-enabled", "&aPvP enabled for &e%world%&a."));
        msgPvpDisabled = color(config.getString("messages.pvp-disabled", "&cPvP disabled for &e%world%&c."));
        msgInvalidPvpState = color(config.getString("messages.invalid-pvp-state", "&cUse on/off."));
        msgWorldDeleted = color(config.getString("messages.world-deleted", "&cWorld deleted: &e%world%&c."));
        msgDeleteFailed = color(config.getString("messages.delete-failed", "&cFailed to delete world &e%world%&c."));
        msgConfirmDelete = color(config.getString("messages.confirm-delete", "&cClick again to confirm deletion of &e%world%&c."));

        mainGuiTitle = color(config.getString("gui.main.title", "&8My Worlds"));
        mainGuiSize = config.getInt("gui.main.size", 27);

        listGuiTitle = color(config.getString("gui.list.title", "&8Your Worlds"));
        listGuiSize = config.getInt("gui.list.size", 54);

        manageGuiTitle = color(config.getString("gui.manage.title", "&8Manage World"));
        manageGuiSize = config.getInt("gui.manage.size", 27);

        // Cleared first so that a reload replaces the limit entries instead of adding to them.
        permissionLimits.clear();
        // Each list element is a map; for example permission myworlds.limit.vip with amount 3
        // becomes one LimitEntry.
        List<Map<?, ?>> rawLimits = config.getMapList("limits");
        for (Map<?, ?> raw : rawLimits) {
            Object permissionObj = raw.get("permission");
            Object amountObj = raw.get("amount");

            // Elements missing either key are skipped silently.
            if (permissionObj == null || amountObj == null) {
                continue;
            }

            String permission = String.valueOf(permissionObj).trim();
            int amount;

            try {
                // String.valueOf lets both a YAML number 3 and a quoted "3" parse; a value such as
                // 2.5 or abc throws and the element is skipped.
                amount = Integer.parseInt(String.valueOf(amountObj));
            } catch (NumberFormatException e) {
                continue;
            }

            // Blank permissions and negative amounts are dropped; an amount of 0 is kept but
            // cannot raise a limit above the default.
            if (!permission.isBlank() && amount >= 0) {
                permissionLimits.add(new LimitEntry(permission, amount));
            }
        }
    }

    /**
     * World creation depends on this check, since all generation and deletion goes through
     * Multiverse commands.
     */
    private boolean hasMultiverse() {
        Plugin mv = Bukkit.getPluginManager().getPlugin("Multiverse-Core");
        return mv != null && mv.isEnabled();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-player senders may only use exactly "reload"; any other console input gets the
        // player-only message.
        if (!(sender instanceof Player player)) {
            if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
                if (!sender.hasPermission("myworlds.admin")) {
                    sender.sendMessage(msgNoPermission);
                    return true;
                }

                loadSettings();
                // Replaces the in-memory data with what is on disk; this is safe because every
                // change is saved right after it is made.
                dataConfig = YamlConfiguration.loadConfiguration(dataFile);
                sender.sendMessage(msgReloaded);
                return true;
            }

            sender.sendMessage(msgPlayerOnly);
            return true;
        }

        // myworlds.use gates every player subcommand; invite, uninvite, pvp and reload also need
        // their own permission.
        if (!player.hasPermission("myworlds.use")) {
            player.sendMessage(msgNoPermission);
            return true;
        }

        if (args.length == 0) {
            openMainGui(player);
            return true;
        }

        // Subcommands match case-insensitively; generate needs no permission beyond myworlds.use.
        switch (args[0].toLowerCase()) {
            case "help" -> sendHelp(player);
            case "list" -> sendWorldList(player);
            case "generate" -> {
                // With no type given, the menu opens instead, and the player can pick a type
                // there.
                if (args.length < 2) {
                    openMainGui(player);
                    return true;
                }
                // The type is lowercased here because generateWorld's command switch matches
                // lowercase names.
                generateWorld(player, args[1].toLowerCase());
            }
            case "invite" -> {
                if (!player.hasPermission("myworlds.invite")) {
                    player.sendMessage(msgNoPermission);
                    return true;
                }
                if (args.length < 3) {
                    player.sendMessage(color("&eUsage: /myworlds invite <player> <world>"));
                    return true;
                }
                handleInvite(player, args[1], args[2]);
            }
            case "uninvite" -> {
                if (!player.hasPermission("myworlds.invite")) {
                    player.sendMessage(msgNoPermission);
                    return true;
                }
                if (args.length < 3) {
                    player.sendMessage(color("&eUsage: /myworlds uninvite <player> <world>"));
                    return true;
                }
                handleUninvite(player, args[1], args[2]);
            }
            case "pvp" -> {
                if (!player.hasPermission("myworlds.pvp")) {
                    player.sendMessage(msgNoPermission);
                    return true;
                }
                if (args.length < 3) {
                    player.sendMessage(color("&eUsage: /myworlds pvp <world> <on|off>"));
                    return true;
                }
                handlePvpToggle(player, args[1], args[2]);
            }
            case "reload" -> {
                if (!player.hasPermission("myworlds.admin")) {
                    player.sendMessage(msgNoPermission);
                    return true;
                }

                loadSettings();
                dataConfig = YamlConfiguration.loadConfiguration(dataFile);
                player.sendMessage(msgReloaded);
            }
            // Unknown subcommands open the main menu instead of showing an error.
            default -> openMainGui(player);
        }

        // Always returns true, so Bukkit never prints the usage text from plugin.yml.
        return true;
    }

    private void sendHelp(Player player) {
        player.sendMessage(color("&6MyWorlds Help"));
        player.sendMessage(color("&e/myworlds &7- Open menu"));
        player.sendMessage(color("&e/myworlds help &7- Show help"));
        player.sendMessage(color("&e/myworlds list &7- List your worlds"));
        player.sendMessage(color("&e/myworlds generate <normal|flat|amplified> &7- Generate a world"));
        player.sendMessage(color("&e/myworlds invite <player> <world> &7- Invite a player"));
        player.sendMessage(color("&e/myworlds uninvite <player> <world> &7- Remove invite"));
        player.sendMessage(color("&e/myworlds pvp <world> <on|off> &7- Toggle world PvP"));
        // The reload line appears only to players who are able to use it.
        if (player.hasPermission("myworlds.admin")) {
            player.sendMessage(color("&e/myworlds reload &7- Reload config"));
        }
    }

    /**
     * Lists owned worlds with their stored type, then worlds the player is invited to; the
     * no-worlds message is shown only when both lists are empty.
     */
    private void sendWorldList(Player player) {
        List<String> owned = getOwnedWorlds(player.getUniqueId());
        List<String> invited = getAccessibleInvitedWorlds(player.getUniqueId());

        if (owned.isEmpty() && invited.isEmpty()) {
            player.sendMessage(msgNoWorlds);
            return;
        }

        if (!owned.isEmpty()) {
            player.sendMessage(color("&6Your Owned Worlds:"));
            for (String world : owned) {
                UUID owner = getOwnerOfWorld(world);
                // The type is looked up through whichever owner getOwnerOfWorld finds first for
                // that name, and is shown as "unknown" if none is found.
                String type = owner != null ? getWorldType(owner, world) : "unknown";
                player.sendMessage(color("&e- &f" + world + " &7(" + type + ")"));
            }
        }

        if (!invited.isEmpty()) {
            player.sendMessage(color("&6Worlds You Are Invited To:"));
            for (String world : invited) {
                player.sendMessage(color("&e- &f" + world));
            }
        }
    }

    /**
     * Builds the main menu from up to five configured items; items with no config section are left
     * out.
     */
    private void openMainGui(Player player) {
        Inventory inv = Bukkit.createInventory(null, normalizeSize(mainGuiSize), mainGuiTitle);

        setConfiguredItem(inv, "generate-normal", player, "GENERATE_NORMAL");
        setConfiguredItem(inv, "generate-flat", player, "GENERATE_FLAT");
        setConfiguredItem(inv, "generate-amplified", player, "GENERATE_AMPLIFIED");
        setConfiguredItem(inv, "list-worlds", player, "LIST_WORLDS");
        setConfiguredItem(inv, "info", player, "INFO");

        // Recorded before opening, so the close event fired for any previous menu does not clear
        // this entry.
        openMenus.put(player.getUniqueId(), new GuiContext("MAIN", new HashMap<>()));
        player.openInventory(inv);
    }

    /**
     * Fills slots from 0 upward, owned worlds first and invited worlds after, skipping the
     * back-button slot; worlds that do not fit are not shown.
     */
    private void openListGui(Player player) {
        Inventory inv = Bukkit.createInventory(null, normalizeSize(listGuiSize), listGuiTitle);
        Map<Integer, String> slotWorldMap = new HashMap<>();

        int slot = 0;
        for (String world : getOwnedWorlds(player.getUniqueId())) {
            if (slot >= inv.getSize()) {
                break;
            }
            // Skips one slot only. For example, with 54 slots and the back button at 53, worlds
            // fill slots 0 to 52 and the loop stops at 54.
            if (isReservedListSlot(slot, inv.getSize())) {
                slot++;
            }
            if (slot >= inv.getSize()) {
                break;
            }

            inv.setItem(slot, buildWorldItem(world, true));
            slotWorldMap.put(slot, world);
            slot++;
        }

        for (String world : getAccessibleInvitedWorlds(player.getUniqueId())) {
            if (slot >= inv.getSize()) {
                break;
            }
            if (isReservedListSlot(slot, inv.getSize())) {
                slot++;
            }
            if (slot >= inv.getSize()) {
                break;
            }

            inv.setItem(slot, buildWorldItem(world, false));
            slotWorldMap.put(slot, world);
            slot++;
        }

        // Placed after the world items, so it overwrites its slot even if the configured slot was
        // not reserved by the loop.
        setListBackButton(inv);
        openMenus.put(player.getUniqueId(), new GuiContext("LIST", slotWorldMap));
        player.openInventory(inv);
    }

    /**
     * Only the owner of a world can open its manage menu; invited players reach a world through
     * TELEPORT items instead.
     */
    private void openManageGui(Player player, String worldName) {
        if (!ownsWorld(player.getUniqueId(), worldName)) {
            player.sendMessage(msgOnlyOwnWorlds);
            return;
        }

        // The world name is appended after the title, so the handlers must match the manage menu
        // by prefix, not by exact title.
        Inventory inv = Bukkit.createInventory(null, normalizeSize(manageGuiSize), manageGuiTitle + " - " + worldName);

        // Each action embeds the world name after a colon, and the click handler splits it back
        // off.
        setManageItem(inv, "teleport", "TELEPORT:" + worldName, worldName);
        setManageItem(inv, "toggle-pvp", "TOGGLE_PVP:" + worldName, worldName);
        setManageItem(inv, "invited-info", "INFO:" + worldName, worldName);
        setManageItem(inv, "delete-world", "DELETE_WORLD:" + worldName, worldName);
        setManageItem(inv, "back", "BACK_TO_LIST", worldName);

        openMenus.put(player.getUniqueId(), new GuiContext("MANAGE", new HashMap<>()));
        player.openInventory(inv);
    }

    /**
     * Reserves a slot only when a back-button section exists; its slot defaults to the last slot,
     * for example 53 in a 54-slot menu.
     */
    private boolean isReservedListSlot(int slot, int inventorySize) {
        ConfigurationSection section = getConfig().getConfigurationSection("gui.list.back-button");
        if (section == null) {
            return false;
        }

        int backSlot = section.getInt("slot", inventorySize - 1);
        return slot == backSlot;
    }

    /**
     * Does nothing when the section is missing or the configured slot falls outside the inventory.
     */
    private void setListBackButton(Inventory inv) {
        ConfigurationSection section = getConfig().getConfigurationSection("gui.list.back-button");
        if (section == null) {
            return;
        }

        // An unknown material name falls back to ARROW instead of failing.
        Material material = Material.matchMaterial(section.getString("material", "ARROW"));
        if (material == null) {
            material = Material.ARROW;
        }

        int slot = section.getInt("slot", inv.getSize() - 1);
        if (slot < 0 || slot >= inv.getSize()) {
            return;
        }

        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(color(section.getString("name", "&cBack")));

            List<String> lore = new ArrayList<>();
            for (String line : section.getStringList("lore")) {
                lore.add(color(line));
            }
            meta.setLore(lore);

            // The click handler reads this action to return to the main menu.
            meta.getPersistentDataContainer().set(NamespacedKeys.ACTION_KEY, PersistentDataType.STRING, "BACK_TO_MAIN");
            item.setItemMeta(meta);
        }

        inv.setItem(slot, item);
    }

    /**
     * Owned worlds are shown as grass blocks whose click opens the manage menu; invited worlds are
     * shown as chests whose click teleports.
     */
    private ItemStack buildWorldItem(String worldName, boolean owned) {
        Material material = owned ? Material.GRASS_BLOCK : Material.CHEST;
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            UUID owner = getOwnerOfWorld(worldName);
            String type = owner != null ? getWorldType(owner, worldName) : "unknown";
            // PvP shows OFF when no owner is found; for a known owner with no stored flag,
            // isWorldPvpEnabled gives true.
            boolean pvp = owner != null && isWorldPvpEnabled(owner, worldName);

            List<String> lore = new ArrayList<>();
            lore.add(color("&7Type: &e" + type));
            lore.add(color("&7PvP: &e" + (pvp ? "ON" : "OFF")));
            lore.add(color(owned ? "&7Click to manage this world." : "&7Click to teleport to this world."));

            meta.setDisplayName(color((owned ? "&a" : "&b") + worldName));
            meta.setLore(lore);
            meta.getPersistentDataContainer().set(
                    NamespacedKeys.ACTION_KEY,
                    PersistentDataType.STRING,
                    owned ? "OPEN_MANAGE:" + worldName : "TELEPORT:" + worldName
            );
            item.setItemMeta(meta);
        }

        return item;
    }

    /**
     * Reads one item from gui.main.items.<key>, fills the %owned% and %limit% placeholders for
     * this player, and tags the item with the action.
     */
    private void setConfiguredItem(Inventory inv, String key, Player player, String action) {
        ConfigurationSection section = getConfig().getConfigurationSection("gui.main.items." + key);
        if (section == null) {
            return;
        }

        String materialName = section.getString("material", "STONE");
        // The slot defaults to 0, so two items that both omit their slot end up in slot 0, and the
        // later one wins.
        int slot = section.getInt("slot", 0);
        String name = section.getString("name", "&fItem");
        List<String> lore = section.getStringList("lore");

        Material material = Material.matchMaterial(materialName);
        if (material == null) {
            material = Material.STONE;
        }

        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            meta.setDisplayName(color(name));

            List<String> processedLore = new ArrayList<>();
            // Worked out per item, so a menu with five items reads the player's world list and
            // limits five times.
            int owned = getOwnedWorlds(player.getUniqueId()).size();
            int limit = getWorldLimit(player);

            for (String line : lore) {
                processedLore.add(color(
                        line.replace("%owned%", String.valueOf(owned))
                                .replace("%limit%", String.valueOf(limit))
                ));
            }

            meta.setLore(processedLore);
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            meta.getPersistentDataContainer().set(NamespacedKeys.ACTION_KEY, PersistentDataType.STRING, action);
            item.setItemMeta(meta);
        }

        // An item whose configured slot is outside the inventory is built but never placed.
        if (slot >= 0 && slot < inv.getSize()) {
            inv.setItem(slot, item);
        }
    }

    /**
     * Same shape as setConfiguredItem, but fills %invites% with the invite names stored for this
     * world.
     */
    private void setManageItem(Inventory inv, String key, String action, String worldName) {
        ConfigurationSection section = getConfig().getConfigurationSection("gui.manage.items." + key);
        if (section == null) {
            return;
        }

        String materialName = section.getString("material", "STONE");
        int slot = section.getInt("slot", 0);
        String name = section.getString("name", "&fItem");
        List<String> lore = section.getStringList("lore");

        Material material = Material.matchMaterial(materialName);
        if (material == null) {
            material = Material.STONE;
        }

        UUID owner = getOwnerOfWorld(worldName);
        List<String> invites = owner != null ? getInvitedPlayers(owner, worldName) : new ArrayList<>();
        // Names are joined with ", "; a world with no invites shows None.
        String invitesText = invites.isEmpty() ? "None" : String.join(", ", invites);

        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            meta.setDisplayName(color(name));

            List<String> processedLore = new ArrayList<>();
            for (String line : lore) {
                processedLore.add(color(line.replace("%invites%", invitesText)));
            }

            meta.setLore(processedLore);
            meta.getPersistentDataContainer().set(NamespacedKeys.ACTION_KEY, PersistentDataType.STRING, action);
            item.setItemMeta(meta);
        }

        if (slot >= 0 && slot < inv.getSize()) {
            inv.setItem(slot, item);
        }
    }

    /**
     * Checks run in order: Multiverse present, type enabled, limit above zero, owned count below
     * the limit. Only then are a name picked and a creation command dispatched.
     */
    private void generateWorld(Player player, String type) {
        if (!hasMultiverse()) {
            player.sendMessage(msgMultiverseMissing);
            return;
        }

        if (!isTypeAllowed(type)) {
            player.sendMessage(msgInvalidWorldType);
            return;
        }

        List<String> ownedWorlds = getOwnedWorlds(player.getUniqueId());
        int limit = getWorldLimit(player);

        // A limit of 0 comes from the default when no configured permission grants more, and
        // blocks creation outright.
        if (limit <= 0) {
            player.sendMessage(msgNoWorldLimit);
            return;
        }

        // For example, with a limit of 3, a player who owns 3 worlds is refused and the message
        // shows the number 3.
        if (ownedWorlds.size() >= limit) {
            player.sendMessage(msgWorldLimitReached.replace("%limit%", String.valueOf(limit)));
            return;
        }

        // For example, a player who owns mw_steve_1 and mw_steve_3 starts at 3, finds it taken and
        // uses mw_steve_4. Only this player's own world list is checked.
        int number = ownedWorlds.size() + 1;
        String worldName = getNextWorldName(player, number);
        // Skip numbers still taken by an owned world (e.g. after deleting an earlier one)
        while (ownedWorlds.contains(worldName)) {
            number++;
            worldName = getNextWorldName(player, number);
        }
        // A final copy is needed because the name is captured by the delayed lambda below.
        final String newWorldName = worldName;
        player.sendMessage(msgWorldCreating.replace("%world%", newWorldName));

        // Callers pass lowercase names; anything else reaches the default branch and is reported
        // as an invalid type.
        final String commandToRun = switch (type) {
            case "normal" -> normalCommand;
            case "flat" -> flatCommand;
            case "amplified" -> amplifiedCommand;
            default -> null;
        };

        if (commandToRun == null) {
            player.sendMessage(msgInvalidWorldType);
            return;
        }

        // The return value only says whether a command handled the input; the delayed check below
        // also needs the world to be loaded.
        boolean success = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), commandToRun.replace("%world%", newWorldName));

        // Waits 40 ticks, about two seconds at the normal 20 ticks per second, before looking the
        // world up.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            World world = Bukkit.getWorld(newWorldName);

            if (!success || world == null) {
                player.sendMessage(msgWorldFailed);
                return;
            }

            // The world is recorded only after it exists, so a failed creation leaves no entry in
            // data.yml.
            registerOwnedWorld(player.getUniqueId(), newWorldName, type);
            // Every new world starts with PvP on; applyWorldSettings then reads this flag back.
            setWorldPvp(player.getUniqueId(), newWorldName, true);
            applyWorldSettings(world, player.getUniqueId(), newWorldName);
            // The owner passes the access check because the world was just registered under their
            // UUID.
            teleportToWorld(player, newWorldName);

            player.sendMessage(msgWorldCreated.replace("%world%", newWorldName));
            saveDataConfig();
        }, 40L);
    }

    /**
     * Both players must be online: the owner runs the command and the target is resolved by exact
     * name.
     */
    private void handleInvite(Player owner, String targetName, String worldName) {
        if (!ownsWorld(owner.getUniqueId(), worldName)) {
            owner.sendMessage(msgOnlyOwnWorlds);
            return;
        }

        Player target = Bukkit.getPlayerExact(targetName);
        if (target == null) {
            owner.sendMessage(msgPlayerNotFound);
            return;
        }

        if (isInvited(owner.getUniqueId(), worldName, target.getUniqueId())) {
            owner.sendMessage(msgAlreadyInvited.replace("%player%", target.getName()).replace("%world%", worldName));
            return;
        }

        // The invite is keyed by UUID, and the name at the time of the invite is stored as the
        // value for display and uninvite lookups.
        dataConfig.set("players." + owner.getUniqueId() + ".worlds." + worldName + ".invites." + target.getUniqueId(), target.getName());
        saveDataConfig();

        owner.sendMessage(msgInvitedPlayer.replace("%player%", target.getName()).replace("%world%", worldName));
        target.sendMessage(msgYouWereInvited.replace("%world%", worldName).replace("%owner%", owner.getName()));
    }

    /**
     * The target does not need to be online, because the invite is found by its stored name.
     */
    private void handleUninvite(Player owner, String targetName, String worldName) {
        if (!ownsWorld(owner.getUniqueId(), worldName)) {
            owner.sendMessage(msgOnlyOwnWorlds);
            return;
        }

        UUID targetUuid = getInvitedUuidByName(owner.getUniqueId(), worldName, targetName);
        if (targetUuid == null) {
            owner.sendMessage(msgNotInvited.replace("%player%", targetName).replace("%world%", worldName));
            return;
        }

        // Setting the path to null removes the invite key.
        dataConfig.set("players." + owner.getUniqueId() + ".worlds." + worldName + ".invites." + targetUuid, null);
        saveDataConfig();

        owner.sendMessage(msgUninvitedPlayer.replace("%player%", targetName).replace("%world%", worldName));
    }

    /**
     * Stores the new flag and, if the world is loaded, applies it to the live world straight away.
     */
    private void handlePvpToggle(Player owner, String worldName, String state) {
        if (!ownsWorld(owner.getUniqueId(), worldName)) {
            owner.sendMessage(msgOnlyOwnWorlds);
            return;
        }

        boolean pvp;
        if (state.equalsIgnoreCase("on")) {
            pvp = true;
        } else if (state.equalsIgnoreCase("off")) {
            pvp = false;
        } else {
            owner.sendMessage(msgInvalidPvpState);
            return;
        }

        setWorldPvp(owner.getUniqueId(), worldName, pvp);

        // An unloaded world gets the flag from data.yml the next time applyWorldSettings runs.
        World world = Bukkit.getWorld(worldName);
        if (world != null) {
            world.setPVP(pvp);
        }

        saveDataConfig();

        owner.sendMessage((pvp ? msgPvpEnabled : msgPvpDisabled).replace("%world%", worldName));
    }

    /**
     * Deletion needs two clicks on the same world's delete item. The first click stores a key and
     * asks for confirmation; a matching second click dispatches the delete command.
     */
    private void handleDeleteWorld(Player owner, String worldName) {
        if (!ownsWorld(owner.getUniqueId(), worldName)) {
            owner.sendMessage(msgOnlyOwnWorlds);
            return;
        }

        // The key is a hash of owner and world, so clicking delete on a different world re-arms
        // the prompt instead of deleting. A pending confirmation does not expire.
        long key = Objects.hash(owner.getUniqueId(), worldName);
        // Objects.hash gives an int, which is widened to long when compared with the stored value.
        Long lastConfirm = deleteConfirmations.get(owner.getUniqueId());

        // Unboxes the stored Long for a numeric comparison, so equal keys match even across
        // different boxed objects.
        if (lastConfirm == null || lastConfirm != key) {
            deleteConfirmations.put(owner.getUniqueId(), key);
            owner.sendMessage(msgConfirmDelete.replace("%world%", worldName));
            return;
        }

        deleteConfirmations.remove(owner.getUniqueId());

        // The delete command runs as the console using the template from config.
        boolean success = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), deleteCommand.replace("%world%", worldName));

        // After 20 ticks the data entry is removed whether or not the command succeeded, and the
        // result only changes the message sent.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            dataConfig.set("players." + owner.getUniqueId() + ".worlds." + worldName, null);
            saveDataConfig();

            World world = Bukkit.getWorld(worldName);
            if (world != null) {
                // If the world is still loaded, it is unloaded without saving.
                Bukkit.unloadWorld(world, false);
            }

            if (success) {
                owner.sendMessage(msgWorldDeleted.replace("%world%", worldName));
            } else {
                owner.sendMessage(msgDeleteFailed.replace("%world%", worldName));
            }

            // Reopens the list so the deleted world disappears from the player's view.
            openListGui(owner);
        }, 20L);
    }

    /**
     * Sets up a new world: a square border centred on 0,0 with the configured size, fixed game
     * rules, the stored PvP flag, and a spawn point on top of the column at 0,0.
     */
    private void applyWorldSettings(World world, UUID owner, String worldName) {
        WorldBorder border = world.getWorldBorder();
        border.setCenter(0, 0);
        border.setSize(worldBorderSize);

        try {
            GameMode.valueOf(defaultGamemode.toUpperCase());
        } catch (IllegalArgumentException ignored) {
        }

        world.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, true);
        world.setGameRule(GameRule.DO_MOB_SPAWNING, true);
        world.setGameRule(GameRule.KEEP_INVENTORY, false);

        world.setPVP(isWorldPvpEnabled(owner, worldName));

        // Spawn is one block above the highest block at x 0, z 0, so players land on the surface.
        int y = world.getHighestBlockYAt(0, 0) + 1;
        world.setSpawnLocation(0, y, 0);
    }

    /**
     * Access comes from data.yml, either as owner or as invitee; the world must also be loaded on
     * the server.
     */
    private void teleportToWorld(Player player, String worldName) {
        if (!hasAccessToWorld(player.getUniqueId(), worldName)) {
            player.sendMessage(msgNoAccessWorld);
            return;
        }

        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            player.sendMessage(msgWorldNotFound);
            return;
        }

        player.teleport(world.getSpawnLocation());
        // An unrecognised game mode name is ignored and the player keeps their current mode.
        try {
            player.setGameMode(GameMode.valueOf(defaultGamemode.toUpperCase()));
        } catch (IllegalArgumentException ignored) {
        }
        player.sendMessage(msgTeleported.replace("%world%", worldName));
    }

    /**
     * Worlds not recorded in data.yml deny everyone, even if they are loaded on the server.
     */
    private boolean hasAccessToWorld(UUID playerUuid, String worldName) {
        UUID owner = getOwnerOfWorld(worldName);
        if (owner == null) {
            return false;
        }

        if (owner.equals(playerUuid)) {
            return true;
        }

        return isInvited(owner, worldName, playerUuid);
    }

    /**
     * Lowercases first, so "Flat" and "flat" are treated the same.
     */
    private boolean isTypeAllowed(String type) {
        return switch (type.toLowerCase()) {
            case "normal" -> allowNormal;
            case "flat" -> allowFlat;
            case "amplified" -> allowAmplified;
            default -> false;
        };
    }

    /**
     * Starts from the configured default and takes the maximum of the amounts for each permission
     * held. For example, a default of 1 with entries vip=3 and mvp=5 gives 5 to a player holding
     * both, and 1 to a player holding neither.
     */
    private int getWorldLimit(Player player) {
        int highest = noLimitPermissionDefault;

        for (LimitEntry entry : permissionLimits) {
            if (player.hasPermission(entry.permission)) {
                highest = Math.max(highest, entry.amount);
            }
        }

        return highest;
    }

    /**
     * With the default format, player Steve and number 2 give mw_steve_2.
     */
    private String getNextWorldName(Player player, int number) {
        return worldNameFormat
                .replace("%player%", sanitizeName(player.getName().toLowerCase()))
                .replace("%number%", String.valueOf(number));
    }

    /**
     * Removes every character except letters, digits, underscore and hyphen, so a name like "A.b"
     * becomes "Ab".
     */
    private String sanitizeName(String input) {
        return input.replaceAll("[^a-zA-Z0-9_\\-]", "");
    }

    /**
     * World names are the direct child keys under the player's worlds section; a player with none
     * gets an empty list.
     */
    private List<String> getOwnedWorlds(UUID uuid) {
        ConfigurationSection section = dataConfig.getConfigurationSection("players." + uuid + ".worlds");
        if (section == null) {
            return new ArrayList<>();
        }

        return new ArrayList<>(section.getKeys(false));
    }

    /**
     * Scans every owner's worlds for an invite key holding this player's UUID, so the cost grows
     * with the total number of stored worlds.
     */
    private List<String> getAccessibleInvitedWorlds(UUID playerUuid) {
        List<String> worlds = new ArrayList<>();
        ConfigurationSection playersSection = dataConfig.getConfigurationSection("players");
        if (playersSection == null) {
            return worlds;
        }

        for (String ownerKey : playersSection.getKeys(false)) {
            ConfigurationSection worldsSection = playersSection.getConfigurationSection(ownerKey + ".worlds");
            if (worldsSection == null) {
                continue;
            }

            for (String worldName : worldsSection.getKeys(false)) {
                if (dataConfig.contains("players." + ownerKey + ".worlds." + worldName + ".invites." + playerUuid)) {
                    worlds.add(worldName);
                }
            }
        }

        return worlds;
    }

    /**
     * Returns "unknown" when no type was stored.
     */
    private String getWorldType(UUID uuid, String worldName) {
        return dataConfig.getString("players." + uuid + ".worlds." + worldName + ".type", "unknown");
    }

    /**
     * Ownership is decided by data.yml only, not by which worlds are loaded on the server.
     */
    private boolean ownsWorld(UUID uuid, String worldName) {
        return getOwnedWorlds(uuid).contains(worldName);
    }

    /**
     * created-at is stored as epoch milliseconds.
     */
    private void registerOwnedWorld(UUID uuid, String worldName, String type) {
        dataConfig.set("players." + uuid + ".worlds." + worldName + ".type", type);
        dataConfig.set("players." + uuid + ".worlds." + worldName + ".created-at", System.currentTimeMillis());
    }

    private void setWorldPvp(UUID uuid, String worldName, boolean enabled) {
        dataConfig.set("players." + uuid + ".worlds." + worldName + ".pvp", enabled);
    }

    /**
     * Defaults to true, which matches the PvP-on state every new world is given.
     */
    private boolean isWorldPvpEnabled(UUID uuid, String worldName) {
        return dataConfig.getBoolean("players." + uuid + ".worlds." + worldName + ".pvp", true);
    }

    private boolean isInvited(UUID ownerUuid, String worldName, UUID targetUuid) {
        return dataConfig.contains("players." + ownerUuid + ".worlds." + worldName + ".invites." + targetUuid);
    }

    /**
     * Finds the invite whose stored name matches case-insensitively; keys that are not valid UUIDs
     * are skipped.
     */
    private UUID getInvitedUuidByName(UUID ownerUuid, String worldName, String playerName) {
        ConfigurationSection section = dataConfig.getConfigurationSection("players." + ownerUuid + ".worlds." + worldName + ".invites");
        if (section == null) {
            return null;
        }

        for (String uuidString : section.getKeys(false)) {
            String storedName = section.getString(uuidString, "");
            if (storedName.equalsIgnoreCase(playerName)) {
                try {
                    return UUID.fromString(uuidString);
                } catch (IllegalArgumentException ignored) {
                }
            }
        }

        return null;
    }

    /**
     * Returns the stored names in key order; an entry with no name falls back to its UUID string.
     */
    private List<String> getInvitedPlayers(UUID ownerUuid, String worldName) {
        ConfigurationSection section = dataConfig.getConfigurationSection("players." + ownerUuid + ".worlds." + worldName + ".invites");
        if (section == null) {
            return new ArrayList<>();
        }

        List<String> names = new ArrayList<>();
        for (String uuid : section.getKeys(false)) {
            names.add(section.getString(uuid, uuid));
        }
        return names;
    }

    /**
     * Returns the first owner whose worlds section contains the name, and null if that owner's key
     * is not a valid UUID.
     */
    private UUID getOwnerOfWorld(String worldName) {
        ConfigurationSection playersSection = dataConfig.getConfigurationSection("players");
        if (playersSection == null) {
            return null;
        }

        for (String ownerKey : playersSection.getKeys(false)) {
            ConfigurationSection worldsSection = playersSection.getConfigurationSection(ownerKey + ".worlds");
            if (worldsSection != null && worldsSection.getKeys(false).contains(worldName)) {
                try {
                    return UUID.fromString(ownerKey);
                } catch (IllegalArgumentException ignored) {
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Clamps to 9–54 and rounds up to a multiple of 9. For example, 0 gives 9, 20 gives 27 since
     * (20+8)/9 is 3, and 60 gives 54.
     */
    private int normalizeSize(int size) {
        if (size < 9) {
            return 9;
        }
        if (size > 54) {
            return 54;
        }
        return ((size + 8) / 9) * 9;
    }

    /**
     * Null input gives an empty string, so a key set to null in config cannot break a message.
     */
    private String color(String input) {
        return input == null ? "" : ChatColor.translateAlternateColorCodes('&', input);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        GuiContext context = openMenus.get(player.getUniqueId());
        if (context == null) {
            return;
        }

        String title = event.getView().getTitle();
        if (!title.startsWith(mainGuiTitle) && !title.startsWith(listGuiTitle) && !title.startsWith(manageGuiTitle)) {
            return;
        }

        // Cancelled before the item checks, so clicks on empty slots or on the player's own
        // inventory inside the menu are blocked too.
        event.setCancelled(true);

        if (event.getCurrentItem() == null || !event.getCurrentItem().hasItemMeta()) {
            return;
        }

        ItemMeta meta = event.getCurrentItem().getItemMeta();
        if (meta == null) {
            return;
        }

        // Items without an action tag, such as plain items in the player's inventory, do nothing.
        String action = meta.getPersistentDataContainer().get(NamespacedKeys.ACTION_KEY, PersistentDataType.STRING);
        if (action == null) {
            return;
        }

        if (action.equals("GENERATE_NORMAL")) {
            generateWorld(player, "normal");
            return;
        }

        if (action.equals("GENERATE_FLAT")) {
            generateWorld(player, "flat");
            return;
        }

        if (action.equals("GENERATE_AMPLIFIED")) {
            generateWorld(player, "amplified");
            return;
        }

        if (action.equals("LIST_WORLDS")) {
            openListGui(player);
            return;
        }

        if (action.equals("BACK_TO_MAIN")) {
            openMainGui(player);
            return;
        }

        if (action.equals("BACK_TO_LIST")) {
            openListGui(player);
            return;
        }

        // The world name is everything after the prefix, exactly as it was embedded when the item
        // was built.
        if (action.startsWith("OPEN_MANAGE:")) {
            String worldName = action.substring("OPEN_MANAGE:".length());
            openManageGui(player, worldName);
            return;
        }

        if (action.startsWith("TELEPORT:")) {
            String worldName = action.substring("TELEPORT:".length());
            teleportToWorld(player, worldName);
            // Closed after the teleport attempt, even if the teleport was refused.
            player.closeInventory();
            return;
        }

        // Re-checks permission and ownership at click time, because the menu may have been opened
        // before either changed.
        if (action.startsWith("TOGGLE_PVP:")) {
            String worldName = action.substring("TOGGLE_PVP:".length());

            if (!player.hasPermission("myworlds.pvp")) {
                player.sendMessage(msgNoPermission);
                return;
            }

            if (!ownsWorld(player.getUniqueId(), worldName)) {
                player.sendMessage(msgOnlyOwnWorlds);
                return;
            }

            // Flips the stored flag, where a missing flag counts as on, so the first toggle turns
            // PvP off.
            boolean newState = !isWorldPvpEnabled(player.getUniqueId(), worldName);
            setWorldPvp(player.getUniqueId(), worldName, newState);

            World world = Bukkit.getWorld(worldName);
            if (world != null) {
                world.setPVP(newState);
            }

            saveDataConfig();
            player.sendMessage((newState ? msgPvpEnabled : msgPvpDisabled).replace("%world%", worldName));
            // Reopens the manage menu so the item lore shows the new state.
            openManageGui(player, worldName);
            return;
        }

        if (action.startsWith("DELETE_WORLD:")) {
            String worldName = action.substring("DELETE_WORLD:".length());
            handleDeleteWorld(player, worldName);
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (event.getPlayer() instanceof Player player) {
            Bukkit.getScheduler().runTaskLater(this, () -> {
                String currentTitle = player.getOpenInventory().getTitle();
                // The entry is kept when the player is now viewing another plugin menu, which is
                // matched by prefix because manage titles carry the world name.
                if (!currentTitle.startsWith(mainGuiTitle)
                        && !currentTitle.startsWith(listGuiTitle)
                        && !currentTitle.startsWith(manageGuiTitle)) {
                    openMenus.remove(player.getUniqueId());
                }
            }, 1L);
        }
    }

    /**
     * Pairs one permission node with the world count it grants; built only by loadSettings from
     * valid list elements.
     */
    private static final class LimitEntry {
        private final String permission;
        private final int amount;

        private LimitEntry(String permission, int amount) {
            this.permission = permission;
            this.amount = amount;
        }
    }

    /**
     * Records which menu a player has open ("MAIN", "LIST" or "MANAGE") and, for the list menu,
     * which world sits in each slot.
     */
    private static final class GuiContext {
        private final String menuType;
        private final Map<Integer, String> slotWorldMap;

        private GuiContext(String menuType, Map<Integer, String> slotWorldMap) {
            this.menuType = menuType;
            this.slotWorldMap = slotWorldMap;
        }
    }
}
