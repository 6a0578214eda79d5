/*
 * Drives AuthenticationServiceImpl on H2 through one static entity manager and service, which is
 * also registered with ServiceLocatorUtil. configureTypes commits the system, guest and super user
 * once. Every test then runs in its own transaction that rollback undoes, so only what
 * configureTypes committed outlives a test. assertError checks the error code that
 * AuthenticationServiceException carries. One test opens a separate database so it starts with no
 * configured types.
 */
package biz.fenrevo.authentication.core;

import static biz.fenrevo.authentication.api.AuthenticatedResourceType.GUEST;
import static biz.fenrevo.authentication.api.AuthenticatedResourceType.SUPER_USER;
import static biz.fenrevo.authentication.api.AuthenticatedResourceType.SYSTEM;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import biz.fenrevo.authentication.api.AuthenticationService;
import biz.fenrevo.authentication.api.AuthenticationServiceException;
import biz.fenrevo.authentication.api.ErrorCode;
import biz.fenrevo.authentication.api.ForgotCredentialNotifier;
import biz.fenrevo.authentication.api.dto.AuthenticatedResource;
import biz.fenrevo.authentication.api.context.AuthenticationContext;
import biz.fenrevo.authentication.core.context.GuestAuthenticationContext;
import biz.fenrevo.authentication.core.context.SystemAuthenticationContext;
import biz.fenrevo.authentication.core.util.AuthenticationQueryUtil;
import biz.fenrevo.authentication.entity.AuthenticatedResourceEntity;
import biz.fenrevo.authentication.entity.AuthenticatedResourceEntity_;
import biz.fenrevo.localization.entity.LocalizedStringEntity;
import biz.fenrevo.resource.core.ResourceCoreServiceImpl;
import biz.fenrevo.resource.entity.ResourceEntity;
import biz.fenrevo.util.service.core.ServiceLocatorUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Persistence;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The authentication service as a program joins it: on H2, registered with ServiceLocatorUtil.
 * The system, guest and super user are configured once; each test runs in a transaction that is
 * rolled back.
 */
class AuthenticationServiceImplTest {

  /**
   * Shared by the service and by the tests, which use it to verify stored credentials.
   */
  private static final DefaultPasswordEncryptorImpl ENCRYPTOR = new DefaultPasswordEncryptorImpl();

  /**
   * Static because the configured types committed in configureTypes must be seen by every test
   * through the same service.
   */
  private static EntityManager em;

  private static AuthenticationServiceImpl service;

  private static AuthenticationServiceImpl createService(final EntityManager entityManager) {
    ResourceCoreServiceImpl resourceCoreService = new ResourceCoreServiceImpl();
    resourceCoreService.setEm(entityManager);
    AuthenticationServiceImpl created = new AuthenticationServiceImpl();
    created.setEm(entityManager);
    created.setResourceCoreService(resourceCoreService);
    created.setPasswordEncryptor(ENCRYPTOR);
    return created;
  }

  /**
   * Each database name gets its own factory. DB_CLOSE_DELAY=-1 keeps the in-memory data after
   * connections close, and a different name gives an empty database.
   */
  private static EntityManager createEntityManager(final String database) {
    return Persistence.createEntityManagerFactory("fenrevo", Map.of("javax.persistence.jdbc.url",
        "jdbc:h2:mem:" + database + ";DB_CLOSE_DELAY=-1")).createEntityManager();
  }

  @BeforeAll
  static void configureTypes() {
    em = createEntityManager("authentication");
    service = createService(em);
    // Code that looks the service up through ServiceLocatorUtil, as SessionAuthenticator does,
    // gets this instance.
    ServiceLocatorUtil.registerService(AuthenticationService.class, service, null);
    em.getTransaction().begin();
    // Resources of other kinds, such as audit applications, take ids first.
    em.persist(new ResourceEntity("biz.fenrevo.audit.entity.ApplicationEntity"));
    em.persist(new ResourceEntity("biz.fenrevo.audit.entity.EventTypeEntity"));
    // The arguments are type, principal, credential, locale and active flag. The guest's hu_HU
    // locale is what the localized display name test relies on.
    service.createTypedAuthcResourceWithResource(SYSTEM, "system", "system", null, false);
    service.createTypedAuthcResourceWithResource(GUEST, "guest", "guest", new Locale("hu", "HU"), false);
    service.createTypedAuthcResourceWithResource(SUPER_USER, "superuser", "superuser", null, true);
    // Committed, so these survive every test's rollback.
    em.getTransaction().commit();
  }

  @BeforeEach
  void begin() {
    em.getTransaction().begin();
  }

  @AfterEach
  void rollback() {
    em.getTransaction().rollback();
    // Clearing drops entities the rolled-back test left cached, so later reads see only committed
    // state.
    em.clear();
  }

  private static void assertError(final ErrorCode errorCode, final Executable executable) {
    assertEquals(errorCode, assertThrows(AuthenticationServiceException.class, executable).getErrorCode());
  }

  @Test
  void createsAndReadsAuthenticatedResourcesWithEncryptedCredentials() throws Exception {
    AuthenticatedResource user = service.createAuthcResourceWithResource("user", "secret", Locale.GERMANY, true);
    AuthenticatedResource read = service.readAuthcResourceByPrincipal("user");
    assertEquals(user.getAuthenticatedResourceId(), read.getAuthenticatedResourceId());
    assertEquals(Locale.GERMANY, read.getLocale());
    assertTrue(read.isActive());
    String credential = service.getCredential("user");
    // The stored credential begins with the algorithm name in braces, and the shared encryptor
    // checks it against the plain secret.
    assertTrue(credential.startsWith("{PBKDF2WithHmacSHA256}") && ENCRYPTOR.checkPassword("secret", credential),
        credential);
    assertNull(service.readAuthcResourceByPrincipal("nobody"));

    ResourceEntity resource = new ResourceEntity("other");
    em.persist(resource);
    Long resourceId = resource.getResourceId();
    // Attaches the login to an existing resource, keeping its id; the false flag leaves it
    // inactive.
    AuthenticatedResource other = service.createAuthcResource(resourceId, "other", "pw", null, false);
    assertEquals(resourceId, other.getResourceId());
    assertFalse(service.readAuthcResourceByPrincipal("other").isActive());
    assertEquals("guest", service.readAuthcResourceByType(GUEST).getPrincipal());
  }

  @Test
  void createsReadsAndUpdatesConfiguredTypes() {
    EntityManager freshEm = createEntityManager("configuration");
    AuthenticationServiceImpl fresh = createService(freshEm);
    freshEm.getTransaction().begin();
    // The separate database has no configured types yet, so GUEST reads null.
    assertNull(fresh.readAuthcResourceByType(GUEST));
    AuthenticatedResource anna = fresh.createAuthcResourceWithResource("anna", "anna", null, true);
    AuthenticatedResource bob = fresh.createAuthcResourceWithResource("bob", "bob", null, true);
    fresh.createAuthcConfig(GUEST, anna.getAuthenticatedResourceId());
    assertEquals("anna", fresh.readAuthcResourceByType(GUEST).getPrincipal());
    // updateAuthcConfig rebinds an already configured type to another resource.
    fresh.updateAuthcConfig(GUEST, bob.getAuthenticatedResourceId());
    assertEquals("bob", fresh.readAuthcResourceByType(GUEST).getPrincipal());
    assertNull(fresh.readAuthcResourceByType(SYSTEM));
    freshEm.getTransaction().rollback();
  }

  @Test
  void changesAuthenticatedResources() {
    service.createAuthcResourceWithResource("anna", "old", null, false);
    service.activate("anna");
    assertTrue(service.isActive("anna"));
    service.deactivate("anna");
    assertFalse(service.isActive("anna"));

    // The old credential must match before WithCheck replaces it; updateAuthcResourceCredential
    // below skips that check.
    assertError(ErrorCode.CREDENTIAL_CHECK_FAILED,
        () -> service.updateAuthcResourceCredentialWithCheck("anna", "wrong", "new"));
    service.updateAuthcResourceCredentialWithCheck("anna", "old", "new");
    assertTrue(ENCRYPTOR.checkPassword("new", service.getCredential("anna")));
    service.updateAuthcResourceCredential("anna", "newer");
    assertTrue(ENCRYPTOR.checkPassword("newer", service.getCredential("anna")));
    assertEquals(Locale.FRANCE, service.updateAuthcResourceLocale("anna", Locale.FRANCE).getLocale());

    service.updateAuthcResourcePrincipal("anna", "hanna");
    assertNull(service.readAuthcResourceByPrincipal("anna"));
    // The arguments are the current principal, the new principal, the credential and the locale.
    // This renames hanna back to anna.
    AuthenticatedResource changed = service.updateAuthcResource("hanna", "anna", "pw", Locale.ITALY);
    assertEquals(Locale.ITALY, changed.getLocale());
    assertTrue(ENCRYPTOR.checkPassword("pw", service.getCredential("anna")));

    service.deleteAuthcResource("anna");
    // Pushes the delete to the database before the principal is looked up again.
    em.flush();
    assertNull(service.readAuthcResourceByPrincipal("anna"));
  }

  @Test
  void unknownPrincipalIsNotFound() {
    // For an unknown principal isActive answers false, while each change below throws
    // AUTHENTICATED_RESOURCE_NOT_FOUND.
    assertFalse(service.isActive("nobody"));
    for (Executable change : List.<Executable>of(
        () -> service.getCredential("nobody"),
        () -> service.updateAuthcResource("nobody", "n", "n", null),
        () -> service.updateAuthcResourceCredential("nobody", "n"),
        () -> service.updateAuthcResourceCredentialWithCheck("nobody", "n", "n"),
        () -> service.updateAuthcResourceLocale("nobody", null),
        () -> service.updateAuthcResourcePrincipal("nobody", "n"))) {
      assertError(ErrorCode.AUTHENTICATED_RESOURCE_NOT_FOUND, change);
    }
    assertTrue(assertThrows(AuthenticationServiceException.class, () -> service.getCredential("nobody"))
        .getMessage().contains("nobody"));
  }

  @Test
  void changesForgottenCredentialOnceWithTheNewestKey() {
    service.createAuthcResourceWithResource("bob", "old", null, true);
    List<Object[]> notices = new ArrayList<>();
    long now = System.currentTimeMillis();
    ForgotCredentialNotifier notifier = (p, k, d) -> notices.add(new Object[] {p, k, d});
    service.createForgotCredentialChangeRequest("bob", null, notifier);
    service.createForgotCredentialChangeRequest("bob", null, notifier);
    // An unknown principal gets no notice and no error, so only bob's two requests reach the
    // notifier.
    service.createForgotCredentialChangeRequest("nobody", null, notifier);

    assertEquals(2, notices.size());
    assertEquals("bob", notices.get(1)[0]);
    long expiration = ((Date) notices.get(1)[2]).getTime();
    // A null expiration gives about 24 hours ahead, here 86,400,000 ms from now, checked to within
    // an hour.
    assertTrue(Math.abs(expiration - now - 24 * 3600 * 1000L) < 3600 * 1000L);
    assertError(ErrorCode.INVALID_FORGOT_PASSWORD_REQUEST_KEY,
        () -> service.updateForgotAuthcResourceCredential((String) notices.get(0)[1], "new"));

    String key = (String) notices.get(1)[1];
    service.updateForgotAuthcResourceCredential(key, "new");
    assertTrue(ENCRYPTOR.checkPassword("new", service.getCredential("bob")));
    // A key works once; after the credential change it is rejected.
    assertError(ErrorCode.INVALID_FORGOT_PASSWORD_REQUEST_KEY,
        () -> service.updateForgotAuthcResourceCredential(key, "newer"));

    // An expiration one second in the past produces a key that fails as expired, not as invalid.
    service.createForgotCredentialChangeRequest("bob", new Date(now - 1000), notifier);
    assertError(ErrorCode.FORGOT_PASSWORD_REQUEST_KEY_EXPIRED,
        () -> service.updateForgotAuthcResourceCredential((String) notices.get(2)[1], "newer"));
  }

  @Test
  void defaultContextsFallBackToTheConfiguredResources() {
    GuestAuthenticationContext guest = new GuestAuthenticationContext();
    assertEquals("guest", guest.getAuthenticatedResource().getPrincipal());
    assertTrue(guest.isGuest());
    assertFalse(guest.isSystem() || guest.isSuperuser() || guest.isAuthenticated());

    SystemAuthenticationContext system = new SystemAuthenticationContext();
    assertTrue(system.isSystem());
    assertFalse(system.isGuest() || system.isSuperuser());

    // A one-element array, so the anonymous subclass reads a principal the test can change.
    String[] principal = {"nobody"};
    GuestAuthenticationContext named = new GuestAuthenticationContext() {
      @Override
      protected String getPrincipal() {
        return principal[0];
      }
    };
    // An unknown principal counts as the guest.
    assertTrue(named.isGuest());
    principal[0] = "superuser";
    assertTrue(named.isSuperuser());
    assertFalse(named.isGuest());
  }

  @Test
  void localizedDisplayNameFollowsTheCurrentContextsLocale() {
    CriteriaBuilder cb = em.getCriteriaBuilder();
    CriteriaQuery<String> cq = cb.createQuery(String.class);
    Root<AuthenticatedResourceEntity> root = cq.from(AuthenticatedResourceEntity.class);
    // No AuthenticationContext has been registered yet, so building the expression fails.
    assertError(ErrorCode.AUTHENTICATION_CONTEXT_IS_NULL,
        () -> AuthenticationQueryUtil.getLocalizedDisplayName(cb, cq, root.get(AuthenticatedResourceEntity_.principal)));

    ServiceLocatorUtil.registerService(AuthenticationContext.class, new GuestAuthenticationContext(), null);
    em.persist(new LocalizedStringEntity("guest", "hu_HU", "vendég"));
    em.persist(new LocalizedStringEntity("system", "en", "System"));
    cq.select(AuthenticationQueryUtil.getLocalizedDisplayName(cb, cq, root.get(AuthenticatedResourceEntity_.principal)));
    cq.where(root.get(AuthenticatedResourceEntity_.principal).in("guest", "system"));
    cq.orderBy(cb.asc(root.get(AuthenticatedResourceEntity_.principal)));
    // The guest context carries the guest's hu_HU locale, so guest gets its hu_HU string. system
    // has only an en entry, so it falls back to its principal. Ordering by principal puts guest
    // first.
    assertEquals(List.of("vendég", "system"), em.createQuery(cq).getResultList());
  }
}
