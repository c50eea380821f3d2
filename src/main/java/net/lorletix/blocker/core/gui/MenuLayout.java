package net.lorletix.blocker.core.gui;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.blocker.core.config.ConfigFile;
import net.lorletix.blocker.core.text.MessageService;
import net.lorletix.blocker.core.text.Text;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * One screen's section of a menus/*.yml file. Every getter takes the code's default, and a key
 * present in the file wins over it. With no file, every default stands.
 */
public final class MenuLayout {

    private final ConfigFile file;
    private final MessageService messages;
    private final String section;

    public MenuLayout(ConfigFile file, MessageService messages, String section) {
        this.file = file;
        this.messages = messages;
        this.section = section;
    }

    /** A text with {@code <name>} placeholders from the key/value pairs, then rendered. */
    public Component component(String key, String def, String... pairs) {
        String text = string(key, def);
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            text = text.replace("<" + pairs[i] + ">", Text.escape(pairs[i + 1]));
        }
        return messages.parse(text);
    }

    /** Rows of the screen, kept between 1 and 6. */
    public int rows(String key, int def) {
        int rows = file == null ? def : file.getInt(path(key), def);
        return Math.max(1, Math.min(6, rows));
    }

    /** A material by name; an unknown name keeps the default. */
    public Material material(String key, Material def) {
        String name = file == null ? null : file.getString(path(key), null);
        if (name == null || name.isBlank()) {
            return def;
        }
        Material material = Material.matchMaterial(name.trim());
        return material == null ? def : material;
    }

    public String string(String key, String def) {
        return file == null ? def : file.getString(path(key), def);
    }

    public int slot(String key, int def) {
        return file == null ? def : file.getInt(path(key), def);
    }

    public ItemStack icon(String key, Material material, String name) {
        return icon(key, material, name, List.of());
    }

    /**
     * An icon read from {@code key.material}, {@code key.name} and {@code key.lore}, each falling
     * back to the given one. Name and lore use the {@code &} codes of the messages.
     */
    public ItemStack icon(String key, Material material, String name, List<String> lore) {
        List<String> lines = file == null ? List.of() : file.getStringList(path(key + ".lore"));
        if (lines == null || lines.isEmpty()) {
            lines = lore;
        }
        List<Component> rendered = new ArrayList<>(lines.size());
        for (String line : lines) {
            rendered.add(messages.parse(line));
        }
        return ItemBuilder.of(material(key + ".material", material))
                .name(messages.parse(string(key + ".name", name)))
                .lore(rendered)
                .hideAll()
                .build();
    }

    private String path(String key) {
        return section + "." + key;
    }
}
