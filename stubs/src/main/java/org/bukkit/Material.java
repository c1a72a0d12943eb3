// Stand-in for the Paper API: a few materials, enough to try every fill mode.
package org.bukkit;

public enum Material {
    AIR, STONE, DIRT, GLASS, OAK_PLANKS, TNT, DIAMOND, LEGACY_STONE;

    /** DIAMOND is the one item here that is not a block. */
    public boolean isBlock() { return this != DIAMOND; }

    public boolean isLegacy() { return name().startsWith("LEGACY_"); }

    public NamespacedKey getKey() { return new NamespacedKey("minecraft", name().toLowerCase()); }
}
