/*
 * The default identity provider that ConsoleSecurity uses when no plugin supplies one. It checks
 * the typed user name and password against the console configuration through a
 * ConsoleAuthenticator built once at construction. On a match it signs in a principal named after
 * the configured user; otherwise it returns empty.
 */
package org.lanvaren.console.auth;

import java.util.Optional;

import org.lanvaren.console.service.LanvarenService;
import org.lanvaren.console.web.ConsoleAuthenticator;

/**
 * The config-backed sign-in: accepts the credentials the {@link ConsoleAuthenticator} matches
 * against the console's configuration, and signs in as the configured user.
 */
public final class SingleUserIdentityProvider implements ConsoleIdentityProvider {

  /**
   * Read on each successful sign-in for the configured user name.
   */
  private final LanvarenService lanvarenService;

  /** Compares typed credentials against the config-backed credential. */
  private final ConsoleAuthenticator authenticator;

  /**
   * Creates the provider.
   *
   * @param lanvarenService the console's config
   */
  public SingleUserIdentityProvider(LanvarenService lanvarenService) {
    this.lanvarenService = lanvarenService;
    // Built once and reused for every sign-in attempt.
    this.authenticator = new ConsoleAuthenticator(lanvarenService);
  }

  /**
   * Accepts the configured credential pair.
   */
  @Override
  public Optional<ConsolePrincipal> authenticate(String user, String password, Channel channel) {
    // The channel argument is not consulted; every channel is checked the same way.
    if (!authenticator.matches(user, password)) {
      return Optional.empty();
    }
    // The principal takes the configured user name, not the name typed, so any accepted credential
    // signs in as that one user.
    return Optional.of(ConsolePrincipal.named(lanvarenService.getUser()));
  }
}
