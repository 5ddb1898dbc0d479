/*
 * Holds one navigation item contributed by a plugin, built once and read through getters.
 * ConsolePlugins.view() routes it by its section. The full constructor normalises the active-state
 * list and the permission, so readers never see null for the list or a blank permission.
 */
package org.lanvaren.console.plugin;

import java.util.List;

/**
 * One item a console plugin adds to the console navigation.
 *
 * <p>Entries live in the console's own sections: {@link #TOP}, {@link #CACHE} or {@link #GUARD};
 * an entry naming any other section is logged and not shown.
 *
 * <p>{@link #getActiveWhen()} holds the entry's active-state fragments; it is never null.
 *
 * <p>{@link #getPermission()} names the feature the entry is gated behind. Null or blank - the
 * default - is never gated.
 */
public final class NavEntry {

    /** Sections an entry can land in. Anything else is logged and dropped. */
    public static final String TOP = "top";
    public static final String CACHE = "cache";
    public static final String GUARD = "guard";

    private final String section;
    private final String id;
    private final String label;
    private final String href;
    private final List<String> activeWhen;
    private final String permission;

    /**
     * Delegates with a null permission, so entries built this way are never gated.
     */
    public NavEntry(String section, String id, String label, String href, List<String> activeWhen) {
        this(section, id, label, href, activeWhen, null);
    }

    public NavEntry(String section, String id, String label, String href, List<String> activeWhen,
                    String permission) {
        this.section = section;
        this.id = id;
        this.label = label;
        this.href = href;
        // List.copyOf gives an unmodifiable copy, so later changes to the caller's list do not
        // show up here. It throws NullPointerException if the list holds a null element.
        this.activeWhen = null == activeWhen ? List.of() : List.copyOf(activeWhen);
        // Blank text collapses to null, for example "  " becomes null. Callers then need only a
        // null check to tell whether an entry is gated.
        this.permission = null == permission || permission.isBlank() ? null : permission;
    }

    public String getSection() {
        return section;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getHref() {
        return href;
    }

    public List<String> getActiveWhen() {
        return activeWhen;
    }

    /** The gating feature name, or null. */
    public String getPermission() {
        return permission;
    }
}
