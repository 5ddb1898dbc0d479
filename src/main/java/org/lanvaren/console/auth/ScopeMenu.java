/*
 * A read-only value that an edge scope SPI returns to describe the scope-switcher menu. It holds
 * the menu's group label and a fixed list of Entry values. Each entry is either a link to switch
 * to, flagged current and/or nested, or a heading, which is any entry without an href. Entries are
 * read through getter names so templates can use them as bean properties.
 */
package org.lanvaren.console.auth;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A scope-switcher menu for the console UI, as {@code ConsoleEdgeScope#menu} gives it back.
 * <p>
 * Entries navigate by <em>link</em> (href). An entry with a null href is a heading/group label.
 */
public final class ScopeMenu {

  /**
   * One menu entry.
   *
   * @see #getLabel()
   * @see #getHref()
   * @see #isCurrent()
   * @see #isNested()
   */
  public static final class Entry {

    /** The entry's display label - the group name for a heading. */
    private final String label;

    /** The navigation target, or null for a group heading. */
    private final String href;

    /** True for the current selection. */
    private final boolean current;

    /** True for a one-level-deeper entry. */
    private final boolean nested;

    /**
     * Creates a navigation entry.
     *
     * @param label   the display label - must be non-null
     * @param href    the navigation target - may be null
     * @param current true for the current selection
     * @param nested  true for a one-level-deeper entry
     */
    public Entry(String label, String href, boolean current, boolean nested) {
      // The label must be present but the href may be null. Passing a null href from this
      // constructor also makes a heading, whatever the flags say.
      this.label = Objects.requireNonNull(label, "label");
      this.href = href;
      this.current = current;
      this.nested = nested;
    }

    /**
     * Creates a group heading (not navigation).
     *
     * @param label the group name - must be non-null
     * @return the heading
     */
    public static Entry heading(String label) {
      // A heading is never current and never nested.
      return new Entry(label, null, false, false);
    }

    /**
     * The display label - the group name for a heading.
     *
     * @return the label
     */
    public String getLabel() {
      return label;
    }

    /**
     * The navigation target - null for a group heading.
     *
     * @return the href, or null
     */
    public String getHref() {
      return href;
    }

    /**
     * Marks the current selection.
     *
     * @return true for the current selection
     */
    public boolean isCurrent() {
      return current;
    }

    /**
     * Marks a one-level-deeper entry.
     *
     * @return true for a nested entry
     */
    public boolean isNested() {
      return nested;
    }

    /**
     * Tells a group heading from navigation.
     *
     * @return true when there is no href
     */
    public boolean isHeading() {
      // Derived only from href, so an entry built with a null href counts as a heading even when
      // marked current.
      return null == href;
    }
  }

  /** The group name the entries hang under. */
  private final String label;

  /** The switcher entries, immutable. */
  private final List<Entry> entries;

  /**
   * Creates the menu.
   *
   * @param label   the group name for the current state - must be non-null
   * @param entries the switcher entries - may be null for an empty menu
   */
  public ScopeMenu(String label, List<Entry> entries) {
    this.label = Objects.requireNonNull(label, "label");
    // The caller's list is copied, so later changes to it do not reach the menu. A null list
    // becomes empty, but List.copyOf throws on a null element.
    this.entries = List.copyOf(null == entries ? new ArrayList<>() : entries);
  }

  /**
   * The group name for the current state.
   *
   * @return the label
   */
  public String getLabel() {
    return label;
  }

  /**
   * The switcher entries, immutable.
   *
   * @return the entries
   */
  public List<Entry> getEntries() {
    return entries;
  }
}
