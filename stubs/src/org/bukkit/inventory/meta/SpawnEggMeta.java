// Stand-in for the Bukkit API (not the real Bukkit): meta of a spawn egg (named by XSeries).
package org.bukkit.inventory.meta;

import org.bukkit.entity.EntityType;

public interface SpawnEggMeta extends ItemMeta {
    EntityType getSpawnedType();
}
