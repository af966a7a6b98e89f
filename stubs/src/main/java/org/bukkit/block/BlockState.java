// Stand-in for the Paper server API (not the real one): the state of a block without contents.
package org.bukkit.block;

public class BlockState {
}
