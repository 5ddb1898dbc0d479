/*
 * Decides, for each console request, who may sign in, what the signed-in principal may do and
 * which edges it sees, by delegating to whichever SPI beans were found and filling every gap with
 * a built-in default. The constructors first check the console config against the SPIs actually
 * delivered, then store either each SPI or its default. Per request, the principal is read from a
 * request attribute. The edge scope is resolved once and cached on the request, and permission
 * checks and the scope menu reuse that cached scope. When an auditor is installed, the cached
 * scope also collects the edge URLs it refused, so an audit event can report them.
 */
package org.lanvaren.console.auth;

import com.typesafe.config.Config;

import jakarta.servlet.http.HttpServletRequest;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.lanvaren.console.service.ConfiguredEdgeScope;
import org.lanvaren.console.service.LanvarenService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A console's security decisions, as the pages and controllers ask them: who may sign in, who
 * may do what, and which edges it may see.
 * <p>
 * Behaviour follows which SPIs are installed as beans, not a config flag: every SPI that is
 * missing falls back to the console's default for that concern.
 * <p>
 * The console refuses to start rather than run with less protection than its config asks for,
 * when the config sets a key ({@code users}, {@code sso}, {@code tenants}, {@code tenants-file},
 * {@code audit}) that no installed SPI serves. {@code sso} additionally needs an identity SPI.
 * <p>
 * More than one SPI of a kind is also refused at start - the console does not pick one.
 *
 * @see ConsoleIdentityProvider
 * @see ConsoleAuthorizer
 * @see ConsoleEdgeScope
 */
@Component
public class ConsoleSecurity {

  /** Logger. */
  private static final Logger logger = LoggerFactory.getLogger(ConsoleSecurity.class);

  /**
   * The request attribute under which the resolved {@link EdgeScope} is cached, so it is
   * resolved at most once per request.
   */
  static final String SCOPE_REQUEST_ATTRIBUTE = "fc.scope";

  /**
   * The {@code lanvaren-console.conf} keys that demand a real SPI, mapped to the SPI type that
   * must be installed for the key to be honoured.
   */
  static final Map<String, Class<?>> SECURITY_KEYS =
      Map.of("users", ConsoleIdentityProvider.class,                    //
             "sso", ConsoleSsoProvider.class,                           //
             "tenants", ConsoleEdgeScope.class,                         //
             "tenants-file", ConsoleEdgeScope.class,                    //
             "audit", ConsoleAuditor.class);

  /**
   * Source of the console config: it feeds the start-up key check, the default identity provider
   * and edge scope, and the authRequired and edgeEditing answers.
   */
  private final LanvarenService lanvarenService;

  /** Who may sign in: a plugin's SPI if one is installed, else the config-backed one. */
  private final ConsoleIdentityProvider identityProvider;

  /** What each role may do: a plugin's SPI if one is installed, else "everything". */
  private final ConsoleAuthorizer authorizer;

  /** Which edges a signed-in user sees: a plugin's SPI, else the configured edge set. */
  private final ConsoleEdgeScope edgeScope;

  /**
   * Whether SSO is <em>offered</em> - non-null only when an SPI provides the federation. It is
   * never inferred from {@code sso.*} settings.
   */
  private final ConsoleSsoProvider sso;

  /**
   * The admin-action auditor, or {@code null} when none was delivered - the console then records
   * nothing.
   */
  private final ConsoleAuditor auditor;

  /**
   * The request attribute the scope wrapper's refused edge URLs are collected on - filled by
   * {@link #scope(HttpServletRequest)}.
   */
  static final String REFUSED_EDGES_REQUEST_ATTRIBUTE = "fc.audit.refused-edges";

  /** Model attribute: the permissions map (view templates). */
  public static final String PERMITS_REQUEST_ATTRIBUTE = "fcPermits";

  /** Model attribute: the signed-in console role. */
  public static final String ROLE_REQUEST_ATTRIBUTE = "fcRole";

  /** Model attribute: the scope-switcher menu. */
  public static final String SCOPE_MENU_REQUEST_ATTRIBUTE = "fcScopeMenu";
  

  /**
   * Creates the security from whatever console SPIs are present (none of them required).
   *
   * @param lanvarenService the console's config
   * @param beans             the context's beans
   */
  @Autowired
  public ConsoleSecurity(LanvarenService lanvarenService, ListableBeanFactory beans) {
    // Each lookup yields the single bean of its type or null, and throws if there are two. All
    // five lookups run before the main constructor's key check, so a duplicate SPI is reported
    // ahead of an unserved config key.
    this(lanvarenService,
         one(beans, ConsoleIdentityProvider.class),
         one(beans, ConsoleAuthorizer.class),
         one(beans, ConsoleEdgeScope.class),
         one(beans, ConsoleSsoProvider.class),
         one(beans, ConsoleAuditor.class));
  }

  /**
   * Creates the security from explicit SPIs - a {@code null} SPI falls back to the SPI-less
   * behaviour for that concern. No audit SPI: the console records nothing.
   *
   * @param lanvarenService the console's config
   * @param identityProvider  who may sign in, or null
   * @param authorizer        what each role may do, or null
   * @param edgeScope         which edges a signed-in user sees, or null
   * @param sso               whether SSO is offered, or null
   */
  public ConsoleSecurity(LanvarenService lanvarenService,
                         ConsoleIdentityProvider identityProvider, ConsoleAuthorizer authorizer,
                         ConsoleEdgeScope edgeScope, ConsoleSsoProvider sso) {
    // Passes a null auditor, so a config that sets {@code audit} is refused on this path whatever
    // else is supplied.
    this(lanvarenService, identityProvider, authorizer, edgeScope, sso, null);
  }

  /**
   * Creates the security from explicit SPIs.
   *
   * @param lanvarenService the console's config
   * @param identityProvider  who may sign in, or null
   * @param authorizer        what each role may do, or null
   * @param edgeScope         which edges a signed-in user sees, or null
   * @param sso               whether SSO is offered, or null
   * @param auditor           the admin-action auditor, or null (the console records nothing)
   */
  public ConsoleSecurity(LanvarenService lanvarenService,
                         ConsoleIdentityProvider identityProvider, ConsoleAuthorizer authorizer,
                         ConsoleEdgeScope edgeScope, ConsoleSsoProvider sso,
                         ConsoleAuditor auditor) {
    // Runs before any field is set and is given the raw arguments, not the defaults below. A
    // built-in default therefore never counts as serving a key: with {@code tenants} set and no
    // edge scope SPI, this throws even though a ConfiguredEdgeScope would otherwise be used.
    refuseUnservedKeys(lanvarenService.getConsoleConfig(),
                       identityProvider, edgeScope, sso, auditor);
    this.lanvarenService = lanvarenService;
    // The constructor argument is still the raw parameter here; only the field gets the default.
    this.identityProvider = null != identityProvider
        ? identityProvider
        : new SingleUserIdentityProvider(lanvarenService);
    // Without an authorizer SPI, every permission is granted on every edge to any principal that
    // reaches the authorizer.
    this.authorizer = null != authorizer
        ? authorizer
        : (principal, permission, edgeUrl) -> true;
    this.edgeScope = null != edgeScope
        ? edgeScope
        : new ConfiguredEdgeScope(lanvarenService);
    // Stored without a default: a null here is what makes sso() empty and keeps the SSO button
    // off.
    this.sso = sso;
    this.auditor = auditor;
    // Checks the raw parameters, so a console running purely on defaults writes no security line
    // at start.
    if (null != identityProvider || null != authorizer || null != edgeScope || null != sso
        || null != auditor) {
      logger.info(" -- Console security: identity {}, authorizer {}, edge scope {}, SSO {}, "
                  + "audit {}",
                  name(identityProvider), name(authorizer), name(edgeScope), name(sso),
                  name(auditor));
    }
  }

  /**
   * The security for a console with no console SPIs at all.
   *
   * @param lanvarenService the console's config
   * @return the SPI-less security
   */
  public static ConsoleSecurity defaults(LanvarenService lanvarenService) {
    // Still runs the key check, so this throws when the config sets any security key.
    return new ConsoleSecurity(lanvarenService, null, null, null, null);
  }

  /**
   * Refuses a console whose config sets a security key that no delivered SPI serves.
   * <p>
   * Only a key present in the config counts as a demand; {@code sso} is only served when an
   * identity SPI is delivered as well.
   *
   * @param config            the console config, or null when there is none
   * @param identityProvider  a delivered identity SPI, or null
   * @param edgeScope         a delivered edge scope, or null
   * @param sso               the resolved SSO, or null
   * @param auditor           a delivered auditor, or null
   */
  static void refuseUnservedKeys(Config config, ConsoleIdentityProvider identityProvider,
                                 ConsoleEdgeScope edgeScope,
                                 ConsoleSsoProvider sso, ConsoleAuditor auditor) {
    // No config means no key is demanded, so nothing can be unserved.
    if (null == config) {
      return;
    }
    List<String> unserved = new ArrayList<>();
    // Map.of gives no iteration order; the names are sorted before they go into the message so the
    // message stays the same between runs.
    for (Map.Entry<String, Class<?>> key : SECURITY_KEYS.entrySet()) {
      if (!config.hasPath(key.getKey())) {
        continue; //The console does not ask for this
      }
      // Picks the argument whose SPI type matches the key; {@code tenants} and {@code
      // tenants-file} both fall through to the edge scope, so one edge scope SPI serves either.
      Object provided = ConsoleIdentityProvider.class == key.getValue()
          ? identityProvider
          : ConsoleSsoProvider.class == key.getValue() ? sso
                                                       : ConsoleAuditor.class == key.getValue()
                                                           ? auditor
                                                           : edgeScope;
      // A key counts as served when its SPI is present, and {@code sso} also needs an identity
      // SPI. Example: config sets {@code sso}, an SSO provider is given but identity is null, so
      // "sso" is added as unserved.
      if (null != provided && (!"sso".equals(key.getKey()) || null != identityProvider)) {
        continue; 
      }
      unserved.add(key.getKey());
    }
    // Every unserved key goes into one exception. Example: {@code users} and {@code audit} both
    // unserved gives "sets audit, users, which only...".
    if (!unserved.isEmpty()) {
      throw new IllegalStateException(
          "lanvaren-console.conf sets " + String.join(", ", unserved.stream().sorted().toList())
              + ", which only a console plugin can enforce, and no plugin does."
              + " The console refuses to start rather than run with less protection than its"
              + " config asks for.");
    }
  }

  /**
   * Finds the single bean of a type - more than one is refused.
   *
   * @param beans the bean factory
   * @param type  the SPI
   * @param <T>   the SPI type
   * @return the bean, or null when none is installed
   */
  private static <T> T one(ListableBeanFactory beans, Class<T> type) {
    // Gets every bean of the type, keyed by bean name. Those names are what the duplicate message
    // lists.
    Map<String, T> found = beans.getBeansOfType(type);
    if (found.isEmpty()) {
      return null;
    }
    // Refuses rather than choose between two plugins; the exception escapes the Spring constructor
    // and stops the context.
    if (found.size() > 1) {
      throw new IllegalStateException(
          "Two console plugins provide a " + type.getSimpleName()
              + " (" + String.join(", ", found.keySet()) + ")"
              + " - the console refuses to start rather than pick one");
    }
    // Exactly one bean is left here.
    return found.values().iterator().next();
  }

  /**
   * The startup log line name for an SPI slot.
   *
   * @param spi the installed SPI, or null for the default
   * @return the SPI's class name, or {@code default}
   */
  private static String name(Object spi) {
    // The class name, not toString(), so an SPI's own rendering never reaches the start-up log.
    return null == spi ? "default" : spi.getClass().getName();
  }

  /**
   * @return who may sign in
   */
  public ConsoleIdentityProvider identityProvider() {
    return identityProvider;
  }

  /**
   * @return what each role may do (defaults to everything)
   */
  public ConsoleAuthorizer authorizer() {
    return authorizer;
  }

  /**
   * @return which edges a signed-in user sees (defaults to the configured edge set)
   */
  public ConsoleEdgeScope edgeScope() {
    return edgeScope;
  }

  /**
   * @return the SSO federation, or empty when no plugin offers single sign-on
   */
  public Optional<ConsoleSsoProvider> sso() {
    return Optional.ofNullable(sso);
  }

  /**
   * @return {@code true} when an admin-action auditor is installed
   */
  public boolean auditing() {
    return null != auditor;
  }

  /**
   * Records one admin action with the deployment's {@link ConsoleAuditor}.
   * <p>
   * No auditor, no record. A throwing auditor does not take the admin action with it - the
   * failure is logged and swallowed.
   *
   * @param event the event to record
   */
  public void audit(ConsoleAuditEvent.Builder event) {
    // A null builder is tolerated the same as a missing auditor, and no event is built.
    if (null == auditor || null == event) {
      return;
    }
    // Catches Throwable, Errors included, so a failing auditor can never abort the audited admin
    // action.
    try {
      auditor.record(event.build());
    } catch (Throwable t) {
      //an auditor failure must not break the audited action
      logger.error("The console's auditor failed to record an event - the action was not "
                   + "affected", t);
    }
  }

  /**
   * @return whether the console requires a sign-in
   */
  public boolean authRequired() {
    return lanvarenService.isAuthEnabled();
  }

  /**
   * @return whether the shipped pages may write edge lists - only when both the edge scope and
   *     the console config allow it
   */
  public boolean edgeEditing() {
    // Both must agree: an edge scope that allows editing is still overridden by a config that
    // disables it, and the other way round.
    return edgeScope.edgeEditing() && lanvarenService.isEdgeEditingEnabled();
  }

  /**
   * The principal resolved for this request, if any.
   *
   * @param request the request
   * @return the principal, or null for an anonymous request
   */
  public static ConsolePrincipal principal(HttpServletRequest request) {
    // Any value other than a ConsolePrincipal, including none, makes the request anonymous.
    Object principal = request.getAttribute(ConsolePrincipal.REQUEST_ATTRIBUTE);
    return principal instanceof ConsolePrincipal signedIn ? signedIn : null;
  }

  /**
   * The edges the calling principal may see - resolved once per request and cached against it.
   * Anonymous requests get an empty scope.
   *
   * @param request the request
   * @return the scope, never null
   */
  public EdgeScope scope(HttpServletRequest request) {
    // A cached scope is returned as is, so a request keeps the scope and refusal set from its
    // first resolution.
    Object cached = request.getAttribute(SCOPE_REQUEST_ATTRIBUTE);
    if (cached instanceof EdgeScope scope) {
      return scope;
    }
    ConsolePrincipal principal = principal(request);
    // Anonymous requests never reach the SPI; they get an empty scope with id "none".
    EdgeScope resolved = null == principal
        ? EdgeScope.empty("none")
        : edgeScope.scopeFor(principal, request);
    // A null from the SPI is turned into the same empty scope, which keeps the "never null" return
    // rule.
    if (null == resolved) {
      resolved = EdgeScope.empty("none"); //a buggy SPI must not take the request with it
    }
    // A fresh set per resolution, put on the request before the scope is cached, so every later
    // client() call in this request reports into it. The set is concurrent because the refusal
    // callback runs wherever client() is called.
    if (null != auditor) {
      //auditor present: collect requested-but-refused edge URLs (at most 16) on the request
      Set<String> refused = ConcurrentHashMap.newKeySet();
      request.setAttribute(REFUSED_EDGES_REQUEST_ATTRIBUTE, refused);
      resolved = resolved.withRefusals(edge -> {
        // After 16 entries, further refusals are dropped. The same edge refused twice takes one
        // slot because the set collapses duplicates.
        if (refused.size() < 16) {
          refused.add(ConsoleAuditEvent.shorten(edge));
        }
      });
    }
    // Cached last, after the refusal observer is attached, so later callers get the observing copy
    // and not the bare SPI result.
    request.setAttribute(SCOPE_REQUEST_ATTRIBUTE, resolved);
    return resolved;
  }

  /**
   * The edge URLs refused since the request's scope resolution - the live collecting set, empty
   * when auditing is off or no scope was asked for.
   *
   * @param request the request
   * @return the refused edges (live view, do not modify)
   */
  public static Set<String> refusedEdges(HttpServletRequest request) {
    Object refused = request.getAttribute(REFUSED_EDGES_REQUEST_ATTRIBUTE);
    // Returns the live set that scope() created; when auditing is off or no scope was resolved, it
    // returns an immutable empty set.
    return refused instanceof Set ? (Set<String>) refused : Set.of();
  }

  /**
   * The request's view of the permissions map: each key answers
   * {@link #permits(HttpServletRequest, String, String)} for that permission with no edge
   * context - evaluated lazily per permission and memoized.
   *
   * @param request the request
   * @return a live map view - every {@code String} key answers a boolean, never null
   */
  public Map<String, Boolean> permitsView(HttpServletRequest request) {
    // Each call makes a fresh view with its own memo, so answers are shared only among lookups on
    // the same returned map.
    return new PermitsView(this, request);
  }

  /**
   * Whether the calling principal holds a permission: {@code anonymous} is always granted, a
   * request without a principal is granted nothing else, an unauthenticated principal is
   * granted everything, and any other principal is decided by the authorizer.
   *
   * @param request    the request (principal source)
   * @param permission the permission id
   * @param edgeUrl    an edge-local check, or null for the permission-level grant
   * @return true when granted
   */
  public boolean permits(HttpServletRequest request, String permission, String edgeUrl) {
    // Checked before the principal, so {@code anonymous} holds even on a request with no
    // principal.
    if (ConsolePermissions.ANONYMOUS.equals(permission)) {
      return true;
    }
    ConsolePrincipal principal = principal(request);
    if (null == principal) {
      return false;
    }
    // Such a principal is granted every permission without consulting the authorizer, so a plugin
    // authorizer is never asked about it.
    if (principal.isUnauthenticated()) {
      return true;
    }
    // Passes the request's cached scope, resolving it here if no page has asked for it yet; the
    // edge URL is null for permission-level checks.
    return authorizer.permits(principal, permission, edgeUrl, scope(request));
  }

  /**
   * The scope-switcher menu for the calling principal, or null when there is none (no principal,
   * an unauthenticated one, or the SPI returned null or threw).
   *
   * @param request the request
   * @return the menu, or null when there is none
   */
  public ScopeMenu scopeMenu(HttpServletRequest request) {
    ConsolePrincipal principal = principal(request);
    // The SPI menu is never asked for anonymous or unauthenticated principals.
    if (null == principal || principal.isUnauthenticated()) {
      return null;
    }
    try {
      // Reuses the cached scope. Only RuntimeExceptions are caught; an Error thrown by the SPI
      // still propagates.
      return edgeScope.menu(principal, scope(request), request);
    } catch (RuntimeException e) {
      logger.warn("The edge scope's menu failed - the page renders without it", e);
      return null; 
    }
  }

  /**
   * Evaluate-on-get view of one request's permissions.
   */
  private static final class PermitsView extends AbstractMap<String, Boolean> {

    /** The console security answering the checks. */
    private final ConsoleSecurity security;

    /** The request the checks are evaluated against. */
    private final HttpServletRequest request;

    /** Memoized answers - a permission is asked at most once per request. */
    private final Map<String, Boolean> asked = new HashMap<>();

    /**
     * Creates the view.
     *
     * @param security the console security
     * @param request  the request
     */
    PermitsView(ConsoleSecurity security, HttpServletRequest request) {
      // Holds the request, not a principal, so each check reads the principal and scope from the
      // request when it runs.
      this.security = security;
      this.request = request;
    }

    /**
     * Evaluates one permission.
     *
     * @param permission the permission id - non-String and blank keys are false
     * @return whether the request's principal holds it
     */
    @Override
    public Boolean get(Object permission) {
      // Anything but a non-blank String answers false without a check, and false is not memoized.
      if (!(permission instanceof String id) || id.isBlank()) {
        return false;
      }
      // Example: a template reads {@code fcPermits['flush']} twice, so permits(request, "flush",
      // null) runs once and the second read comes from the memo.
      return asked.computeIfAbsent(id, p -> Boolean.valueOf(security.permits(request, p, null)));
    }

    /**
     * @return true for any string key - permissions are open-ended
     */
    @Override
    public boolean containsKey(Object permission) {
      // True for every string, even one never asked; get() decides on demand, so membership does
      // not mean granted.
      return permission instanceof String;
    }

    /**
     * @return the memoized permissions queried so far
     */
    @Override
    public Set<Entry<String, Boolean>> entrySet() {
      // Only the permissions already asked appear, so size() and iteration reflect what the page
      // has read so far, not every permission there is.
      return Collections.unmodifiableMap(asked).entrySet();
    }
  }
}
