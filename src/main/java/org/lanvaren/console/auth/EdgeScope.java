/*
 * A fixed set of edges, each with its URL, API key and label, keyed by a canonical form of the URL
 * in first-seen order. Pages read edges() or clients() to act on every edge, and ask client(url)
 * for the one edge a write targets; a URL outside the scope yields null. The edge map is read-only
 * after creation. withRefusals() gives a copy that shares that map and reports each out-of-scope
 * URL passed to client() to a callback, which ConsoleSecurity uses to collect refusals for
 * auditing.
 */
package org.lanvaren.console.auth;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.lanvaren.client.LanvaRenClient;

/**
 * The set of edges one principal may see in the console. Read pages fan out across
 * {@link #clients()}; writes go to the single client {@link #client(String)} returns, which is
 * null for an edge outside the scope.
 * <p>
 * Use only the factories -
 * {@link #of(String, java.util.Collection) of},
 * {@link #of(String, java.util.Collection, String) of(id, edgeURLs, apiKey)} or
 * {@link #empty(String) empty} - to create the object; these canonicalize the edge URLs.
 * 
 * @see ConsoleSecurity
 */
public final class EdgeScope {

  /**
   * One edge destination - its URL, the LanvaRen API key of that edge, and a display label.
   * 
   * @param url    the edge URL, must be non-null
   * @param apiKey the API key of that edge, may be null
   * @param label  the displayable name, may be null
   */
  public record Edge(String url, String apiKey, String label) {

    /**
     * Canonical constructor.
     *
     * @param url    must be non-null
     * @param apiKey may be null
     * @param label  may be null
     */
    public Edge {
      // Only the URL is required; the key and label may be null, and the URL is kept as given.
      url = Objects.requireNonNull(url, "url");
    }

    /**
     * Creates an edge without a label.
     * 
     * @param url    the edge URL
     * @param apiKey the API key of that edge
     */
    public Edge(String url, String apiKey) {
      this(url, apiKey, null);
    }

    /**
     * Renders without the key, so it stays out of log lines.
     *
     * @return the keyless rendering
     */
    @Override
    public String toString() {
      // The API key is left out of the rendering so logging an Edge cannot leak it.
      return "Edge[" + url + (null == label ? "" : ", " + label) + "]";
    }
  }

  /** What this scope is called. */
  private final String id;

  /** canonical edge URL -> edge, insertion-ordered. */
  private final Map<String, Edge> edges;

  /**
   * Observer invoked with every requested edge this scope does not contain, or null for none.
   */
  private final Consumer<String> refusals;

  /**
   * Creates a scope - {@link #of} and {@link #empty} are the way in, so the edge URLs are
   * canonical.
   *
   * @param id    the scope's display name
   * @param edges the edges, already canonical, wrapped in an unmodifiable view
   */
  private EdgeScope(String id, Map<String, Edge> edges) {
    // Wraps the builder's map in an unmodifiable view; every factory hands over a fresh map, so
    // nothing else holds a reference that could change it.
    this(id, Collections.unmodifiableMap(edges), null);
  }

  /**
   * Creates a scope with a refusal observer.
   *
   * @param id       the scope's display name
   * @param edges    the edges (unmodifiable)
   * @param refusals the refusal observer, or null
   */
  private EdgeScope(String id, Map<String, Edge> edges, Consumer<String> refusals) {
    this.id = Objects.requireNonNull(id, "id");
    this.edges = edges;
    this.refusals = refusals;
  }

  /**
   * A copy of this scope with a refusal observer attached.
   * 
   * @param refusals the observer (receives an edge URL the scope did not contain)
   * @return the observed scope
   */
  public EdgeScope withRefusals(Consumer<String> refusals) {
    // The copy shares the same edge map, so the two differ only in the observer, and the original
    // keeps reporting nothing.
    return new EdgeScope(id, edges, refusals);
  }

  /**
   * Creates a scope. Edge URLs are canonicalized (trimmed, trailing slash), blank ones skipped,
   * and one edge appearing twice with two different API keys is refused.
   * 
   * @param id    the scope's display name
   * @param edges the edges to include
   * @return the scope (unmodifiable)
   * @throws IllegalArgumentException when one (canonical) edge appears twice with different
   *                                  API keys
   */
  public static EdgeScope of(String id, Collection<Edge> edges) {
    // LinkedHashMap keeps the first-seen order, which edgeURLs(), edges() and clients() all
    // follow.
    Map<String, Edge> byURL = new LinkedHashMap<>();
    for (Edge edge : edges) {
      String key = canonical(edge.url());
      // Blank URLs canonicalize to empty and are dropped, not rejected.
      if (null == key || key.isEmpty()) {
        continue;
      }
      Edge previous = byURL.get(key);
      if (null != previous && !Objects.equals(previous.apiKey(), edge.apiKey())) {
        throw new IllegalArgumentException(
            "edge " + key + " appears twice in scope '" + id + "' with different API keys");
      }
      if (null == previous) {
        // The first entry wins. The map key is canonical, but the stored Edge keeps the URL
        // exactly as it was passed in.
        byURL.put(key, edge);
      }
    }
    return new EdgeScope(id, byURL);
  }

  /**
   * Creates a scope sharing one API key across every edge; null URLs are skipped.
   * 
   * @param id      the scope's display name
   * @param edgeURLs the edges to include
   * @param apiKey  the common API key
   * @return the scope (unmodifiable)
   */
  public static EdgeScope of(String id, Collection<String> edgeURLs, String apiKey) {
    List<Edge> edges = new ArrayList<>();
    for (String url : edgeURLs) {
      // Null URLs are skipped here because the Edge constructor would reject them.
      if (null != url) {
        edges.add(new Edge(url, apiKey));
      }
    }
    return of(id, edges);
  }

  /**
   * Creates a scope without edges.
   *
   * @param id the scope's display name
   * @return an empty scope
   */
  public static EdgeScope empty(String id) {
    // The fresh map passed here is owned only by the new scope.
    return new EdgeScope(id, new LinkedHashMap<>());
  }

  /**
   * Scope name.
   *
   * @return the scope name
   */
  public String id() {
    return id;
  }

  /**
   * Edge URLs in this scope, in insertion order.
   *
   * @return the URLs - never null
   */
  public List<String> edgeURLs() {
    // A new list on every call, so a caller can change it without affecting the scope.
    List<String> urls = new ArrayList<>();
    for (Edge edge : edges.values()) {
      urls.add(edge.url());
    }
    return urls;
  }

  /**
   * The edges of this scope, with their keys.
   *
   * @return the edges - never null
   */
  public List<Edge> edges() {
    return new ArrayList<>(edges.values());
  }

  /**
   * Whether this scope contains an edge (canonicalized first).
   * 
   * @param edgeURL the edge URL as given in the request
   * @return true when the edge is in scope
   */
  public boolean contains(String edgeURL) {
    return null != edge(edgeURL);
  }

  /**
   * The scope entry for an edge URL (canonicalized first).
   * 
   * @param edgeURL the edge URL as given in the request
   * @return the entry, or null when out of scope
   */
  public Edge edge(String edgeURL) {
    String key = canonical(edgeURL);
    // Null and blank URLs are answered with null before the map is consulted.
    return null != key && !key.isEmpty() ? edges.get(key) : null;
  }

  /**
   * The single client for an edge URL. An out-of-scope, non-blank URL is reported to the
   * refusal observer, if any.
   *
   * @param edgeURL the edge URL the request carried
   * @return a client keyed to exactly that edge, or null when the edge is not in this scope
   */
  public LanvaRenClient client(String edgeURL) {
    Edge edge = edge(edgeURL);
    if (null == edge) {
      // Only non-blank URLs are reported, trimmed but not canonicalized, so the observer sees
      // roughly what the request carried.
      if (null != refusals && null != edgeURL && !edgeURL.isBlank()) {
        refusals.accept(edgeURL.trim());
      }
      return null;
    }
    // A new client on every call, built from the stored edge's URL and its own API key.
    return new LanvaRenClient(edge.url(), edge.apiKey());
  }

  /**
   * One keyed client per edge in scope - for the read fan-out.
   *
   * @return the clients, in scope order - never null, empty for an empty scope
   */
  public List<LanvaRenClient> clients() {
    List<LanvaRenClient> clients = new ArrayList<>();
    for (Edge edge : edges.values()) {
      // One client per edge, each with its own key, in the map's insertion order.
      clients.add(new LanvaRenClient(edge.url(), edge.apiKey()));
    }
    return clients;
  }

  /**
   * Number of edges.
   *
   * @return the edge count
   */
  public int size() {
    return edges.size();
  }

  /**
   * @return true when the scope has no edges
   */
  public boolean isEmpty() {
    return edges.isEmpty();
  }

  /**
   * The console's edge-key canonicalization: trimmed, trailing-slash terminated.
   *
   * @param edgeURL the edge URL in any form
   * @return the canonical form, null for null and empty for a blank URL
   */
  public static String canonical(String edgeURL) {
    if (null == edgeURL) {
      return null;
    }
    String canonical = edgeURL.trim();
    if (canonical.isEmpty()) {
      return canonical;
    }
    return canonical.endsWith("/") ? canonical : canonical + "/";
  }

  /**
   * Renders its id and edge URLs - never the keys.
   *
   * @return the printable form
   */
  @Override
  public String toString() {
    // Prints the canonical map keys, which may differ from the URLs edgeURLs() returns.
    return "EdgeScope[" + id + ", " + edges.keySet() + "]";
  }
}
