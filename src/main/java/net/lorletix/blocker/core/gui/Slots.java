package net.lorletix.blocker.core.gui;

import java.util.ArrayList;
import java.util.List;

/** Slot numbers of a chest screen, nine to a row. */
public final class Slots {

    private Slots() {}

    /**
     * {@code count} slots centred in one row. Up to five are spaced one apart (1, 3, 5, 7 for
     * four); more sit side by side. More than nine are cut to the row.
     */
    public static int[] centered(int row, int count) {
        int n = Math.max(0, Math.min(9, count));
        int step = n <= 5 ? 2 : 1;
        int start = (9 - (step * (n - 1) + 1)) / 2;
        int[] slots = new int[n];
        for (int i = 0; i < n; i++) {
            slots[i] = row * 9 + start + i * step;
        }
        return slots;
    }

    /** The slots inside the border: every row but the first and last, columns 1 to 7. */
    public static int[] inner(int rows) {
        List<Integer> slots = new ArrayList<>();
        for (int row = 1; row < rows - 1; row++) {
            for (int column = 1; column < 8; column++) {
                slots.add(row * 9 + column);
            }
        }
        return toArray(slots);
    }

    /**
     * Reads a comma separated list such as "19,20,21". Numbers that are not numbers or fall
     * outside a screen of {@code rows} rows are left out.
     */
    public static int[] parse(String text, int rows) {
        List<Integer> slots = new ArrayList<>();
        if (text == null) {
            return new int[0];
        }
        for (String part : text.split(",")) {
            try {
                int slot = Integer.parseInt(part.trim());
                if (slot >= 0 && slot < rows * 9) {
                    slots.add(slot);
                }
            } catch (NumberFormatException ignored) {
                // skipped
            }
        }
        return toArray(slots);
    }

    private static int[] toArray(List<Integer> list) {
        int[] out = new int[list.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = list.get(i);
        }
        return out;
    }
}
