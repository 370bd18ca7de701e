package org.bukkit.entity;

import org.bukkit.command.CommandSender;

/** Stand-in for the server API's HumanEntity: whoever clicks or closes an inventory. */
public interface HumanEntity extends CommandSender {
}
