/*
 * Turns &-coded legacy strings, including &#RRGGBB hex codes, into Adventure components with
 * italics switched off, and sends them to players. Message and menu text come from whatever
 * DuskTradeSettings was last passed to configure. Until then, message returns the key in red
 * brackets, menu returns an empty string, and the built-in PREFIX is used. configuredTradeRequest
 * builds one chat line with clickable accept and deny buttons that run the trade subcommands.
 */
package dev.dramemex.dusktrade;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.entity.Player;

public final class ComponentText {
    /**
     * Volatile so that a settings object stored by configure on one thread is seen by chat and
     * scheduler threads that read it later.
     */
    private static volatile DuskTradeSettings settings;

    private static final String PREFIX = "&#9863E7⏵ DuskTrade &8| ";
    private static final Pattern HEX = Pattern.compile("&#([A-Fa-f0-9]{6})");
    /**
     * Reads '&' codes and the repeated &x&R&R&G&G&B&B hex form, which is the form expandHex turns
     * the shorter &# codes into before deserializing.
     */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.builder()
            .character('&').hexColors().useUnusualXRepeatedCharacterHexFormat().build();

    private ComponentText() {}

    public static void configure(DuskTradeSettings configured) {
        settings = configured;
    }

    public static String message(String key, String... replacements) {
        return settings == null ? "&c[" + key + "]" : settings.message(key, replacements);
    }

    public static String menu(String key, String... replacements) {
        return settings == null ? "" : settings.menu(key, replacements);
    }

    public static Component text(String legacy) {
        // Italic is set to false explicitly rather than left unset, so places that render unset
        // italic as italic, such as item names, show upright text.
        return LEGACY.deserialize(expandHex(legacy)).decoration(TextDecoration.ITALIC, false);
    }

    public static Component guiTitle(String legacy) {
        return text(legacy);
    }

    public static void tell(Player player, String message) {
        // The prefix is looked up on every call, so a settings reload changes it for the next
        // message.
        player.sendMessage(text((settings == null ? PREFIX : settings.message("prefix")) + message));
    }

    public static void tellKey(Player player, String key, String... replacements) {
        tell(player, message(key, replacements));
    }

    public static void configuredTradeRequest(Player player, String requester) {
        // Each button runs its command as if the player had typed it, and shows its hover text on
        // mouse-over; the prefix and request text come first, followed by a space.
        Component request = text((settings == null ? PREFIX : settings.message("prefix"))
                        + message("request.received", "player", requester) + " ")
                .append(text(message("request.accept-button"))
                        .clickEvent(ClickEvent.runCommand("/trade accept"))
                        .hoverEvent(HoverEvent.showText(text(message("request.accept-hover")))))
                .append(text(message("request.buttons-separator")))
                .append(text(message("request.deny-button"))
                        .clickEvent(ClickEvent.runCommand("/trade deny"))
                        .hoverEvent(HoverEvent.showText(text(message("request.deny-hover")))));
        player.sendMessage(request);
    }

    private static String expandHex(String input) {
        Matcher matcher = HEX.matcher(input);
        StringBuffer output = new StringBuffer();
        while (matcher.find()) {
            String hex = matcher.group(1);
            // Turns &#RRGGBB into the repeated form the serializer reads, e.g. "&#9863E7" becomes
            // "&x&9&8&6&3&E&7". The group holds only hex digits, so the replacement never contains
            // $ or a backslash.
            matcher.appendReplacement(output, "&x&" + hex.charAt(0) + "&" + hex.charAt(1)
                    + "&" + hex.charAt(2) + "&" + hex.charAt(3) + "&" + hex.charAt(4) + "&" + hex.charAt(5));
        }
        // Copies the text after the last match, so input without any hex code comes back
        // unchanged.
        matcher.appendTail(output);
        return output.toString();
    }
}
