package net.lorletix.blocker.core.text;

/**
 * Clickable buttons, written as text for {@link MessageService#parse}.
 */
public final class Buttons {

    private Buttons() {
    }

    /**
     * A label that runs {@code command} when clicked; {@code tip} (may be null) shows on hover.
     * The command gets its leading slash if it lacks one.
     */
    public static String run(String label, String command, String tip) {
        String line = command.startsWith("/") ? command : "/" + command;
        StringBuilder out = new StringBuilder("<click:run_command:'").append(quoted(line)).append("'>");
        boolean hover = tip != null && !tip.isBlank();
        if (hover) {
            out.append("<hover:show_text:'").append(quoted(tip)).append("'>");
        }
        out.append(label);
        if (hover) {
            out.append("</hover>");
        }
        return out.append("</click>").toString();
    }

    /** Inside a quoted tag argument only the quote needs escaping. */
    private static String quoted(String text) {
        return text.replace("'", "\\'");
    }
}
