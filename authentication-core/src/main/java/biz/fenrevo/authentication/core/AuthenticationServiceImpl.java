/*
 * Implements the authentication core service over JPA. It creates, reads, updates and deletes
 * authenticated resources keyed by their principal, and links resource types to one resource each
 * through configuration rows. It also runs the forgot-credential flow, which issues a random
 * request key and later trades that key for a new credential. Plain credentials go through the
 * injected PasswordEncryptor before they are stored, and entities become AuthenticatedResource
 * DTOs through the two transform methods before leaving the class. The EntityManager,
 * ResourceCoreService and PasswordEncryptor arrive through setters and must be set before any
 * service method is called.
 */
package biz.fenrevo.authentication.core;

import biz.fenrevo.authentication.api.AuthenticatedResourceType;
import biz.fenrevo.authentication.api.AuthenticationServiceException;
import biz.fenrevo.authentication.api.ErrorCode;
import biz.fenrevo.authentication.api.ForgotCredentialNotifier;
import biz.fenrevo.authentication.api.PasswordEncryptor;
import biz.fenrevo.authentication.api.dto.AuthenticatedResource;
import biz.fenrevo.authentication.core.api.AuthenticationCoreService;
import biz.fenrevo.authentication.core.exception.AuthenticatedResourceNotFoundException;
import biz.fenrevo.authentication.entity.AuthenticatedResourceEntity;
import biz.fenrevo.authentication.entity.AuthenticatedResourceEntity_;
import biz.fenrevo.authentication.entity.AuthenticationConfigEntity;
import biz.fenrevo.authentication.entity.AuthenticationConfigEntity_;
import biz.fenrevo.authentication.entity.ForgotCredentialChangeRequestEntity;
import biz.fenrevo.authentication.entity.ForgotCredentialChangeRequestEntity_;
import biz.fenrevo.resource.core.api.ResourceCoreService;
import biz.fenrevo.resource.entity.ResourceEntity;
import biz.fenrevo.util.lang.ListUtil;
import biz.fenrevo.util.lang.LocalizationUtil;
import biz.fenrevo.util.lang.validation.ValidationUtil;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

/**
 * Implementation of {@link AuthenticationCoreService}.
 * 
 */
public class AuthenticationServiceImpl implements AuthenticationCoreService {

  /**
   * Algorithm name handed to the encryptor for every credential this class stores. With
   * DefaultPasswordEncryptorImpl the name is written into the stored credential, so checking older
   * credentials does not depend on this constant.
   */
  private static final String PBKDF2 = "PBKDF2WithHmacSHA256";

  /**
   * Collaborators set through the setters below; a method that uses one before it is set fails
   * with a NullPointerException.
   */
  private EntityManager em;

  private ResourceCoreService resourceCoreService;

  private PasswordEncryptor passwordEncryptor;

  /**
   * Delegates to setActive, so an unknown principal meets its null check.
   */
  public void activate(final String principal) {
    setActive(principal, true);
  }

  /**
   * Resolves the id to an entity first. A null id is stopped by readAuthcResourceEntityById, and
   * an unknown id yields null, which the null check in createAuthcConfigEntity then meets.
   */
  public void createAuthcConfig(final AuthenticatedResourceType type,
      final Long authenticatedResourceId) {
    AuthenticatedResourceEntity authenticatedResourceEntity =
        readAuthcResourceEntityById(authenticatedResourceId);
    createAuthcConfigEntity(type, authenticatedResourceEntity);
  }

  /**
   * Persists a new configuration row without looking for an existing row of the same type; if two
   * rows share a type, readAuthcConfigEntityByType returns whichever the query lists first.
   */
  @Override
  public void createAuthcConfigEntity(final AuthenticatedResourceType type,
      final AuthenticatedResourceEntity authenticatedResourceEntity) {
    ValidationUtil.isNotNull(type, "type cannot be null");
    ValidationUtil.isNotNull(authenticatedResourceEntity,
        "authenticatedResourceEntity cannot be null");
    AuthenticationConfigEntity authenticationConfigEntity =
        new AuthenticationConfigEntity(type, authenticatedResourceEntity);
    em.persist(authenticationConfigEntity);
  }

  /**
   * The ResourceEntity must already exist. The credential is encrypted before the entity is built,
   * so only the encrypted form reaches the entity, and the returned DTO is built from the entity
   * just persisted.
   */
  public AuthenticatedResource createAuthcResource(final Long resourceId, final String principal,
      final String plainCredential, final Locale locale, final boolean active) {
    ValidationUtil.isNotNull(principal, "principal cannot be null");
    ResourceEntity resourceEntity = resourceCoreService.getResourceEntityById(resourceId);
    ValidationUtil.isNotNull(resourceEntity, "ResourceEntity not found by id [" + resourceId + "]");
    String encryptedCredential = encrypt(plainCredential);
    // The locale is stored as Locale.toString(), e.g. Locale.US becomes en_US, and transform turns
    // it back through LocalizationUtil; a null locale stays null.
    String localeString = locale == null ? null : locale.toString();
    AuthenticatedResourceEntity authenticatedResourceEntity =
        new AuthenticatedResourceEntity(resourceEntity, principal, encryptedCredential,
            localeString, active);
    em.persist(authenticatedResourceEntity);
    return transform(authenticatedResourceEntity);
  }

  /**
   * Creates a new ResourceEntity tagged with the authenticated entity's class name, then passes
   * its id on so the authenticated resource is linked to that fresh row.
   */
  public AuthenticatedResource createAuthcResourceWithResource(final String principal,
      final String plainCredential, final Locale locale, final boolean active) {
    ResourceEntity resourceEntity =
        resourceCoreService.createResourceEntity(AuthenticatedResourceEntity.class
            .getName());
    return createAuthcResource(resourceEntity.getResourceId(), principal, plainCredential, locale,
        active);
  }

  /**
   * Replaces any pending request for the principal with a new one and hands its principal, key and
   * expiration to the notifier; only the newest key stays valid.
   */
  public void createForgotCredentialChangeRequest(final String principal, final Date expiration,
      final ForgotCredentialNotifier forgotCredentialNotifier) {
    ValidationUtil.isNotNull(forgotCredentialNotifier, "forgotCredentialNotifier cannot be null");
    AuthenticatedResourceEntity authenticatedResource = readAuthcResourceEntityByPrincipal(
        principal);
    // An unknown principal returns quietly: no request is stored and the notifier is not called,
    // so the caller gets the same outcome for known and unknown principals.
    if (authenticatedResource == null) {
      return;
    }
    // Old requests are removed first, so a key sent earlier stops working once a new one is
    // issued.
    removeCredentialChangeRequests(principal);
    ForgotCredentialChangeRequestEntity changeRequestEntity =
        createForgotCredentialChangeRequestEntity(expiration, authenticatedResource);
    forgotCredentialNotifier.notifyAboutChangeRequest(
        changeRequestEntity.getAuthenticatedResourceEntity()
            .getPrincipal(),
        changeRequestEntity.getRequestKey(),
        changeRequestEntity.getExpiration());
  }

  private ForgotCredentialChangeRequestEntity createForgotCredentialChangeRequestEntity(
      final Date expiration,
      final AuthenticatedResourceEntity authenticatedResource) {
    ValidationUtil.isNotNull(authenticatedResource, "authenticatedResource cannot be null");
    // A null expiration means one day from now: a request made at 10:00 expires at 10:00 the next
    // day.
    Date actualExpiration = expiration;
    if (actualExpiration == null) {
      Calendar calendar = Calendar.getInstance();
      calendar.add(Calendar.DAY_OF_YEAR, 1);
      actualExpiration = calendar.getTime();
    }
    // The random UUID string is the request key, and updateForgotAuthcResourceCredential finds the
    // request by it with em.find, so it is the entity's identifier.
    String requestKey = UUID.randomUUID().toString();
    ForgotCredentialChangeRequestEntity changeRequestEntity = new ForgotCredentialChangeRequestEntity(
        requestKey,
        actualExpiration, authenticatedResource);
    em.persist(changeRequestEntity);
    // Flushing writes the row before the notifier sends the key, so a persistence error surfaces
    // before anything is sent.
    em.flush();
    return changeRequestEntity;
  }

  /**
   * The steps run in a fixed order: the resource must exist before a configuration row can point
   * to it, and the config step finds it again by the new authenticatedResourceId.
   */
  public AuthenticatedResource createTypedAuthcResourceWithResource(
      final AuthenticatedResourceType type,
      final String principal, final String plainCredential, final Locale locale,
      final boolean active) {
    AuthenticatedResource authenticatedResource = createAuthcResourceWithResource(principal,
        plainCredential, locale, active);
    createAuthcConfig(type, authenticatedResource.getAuthenticatedResourceId());
    return authenticatedResource;
  }

  public void deactivate(final String principal) {
    setActive(principal, false);
  }

  /**
   * An unknown principal meets the null check before em.remove is reached.
   */
  public void deleteAuthcResource(final String principal) {
    AuthenticatedResourceEntity authenticatedResourceEntity = readAuthcResourceEntityByPrincipal(
        principal);
    ValidationUtil.isNotNull(authenticatedResourceEntity,
        "Authenticated resource not found by principal [" +
            principal + "]");
    em.remove(authenticatedResourceEntity);
  }

  /**
   * Both checked exceptions from the encryptor become the same unchecked
   * AuthenticationServiceException, so callers deal with one error code.
   */
  private String encrypt(final String plainCredential) {
    try {
      return passwordEncryptor.encryptPassword(plainCredential, PBKDF2);
    } catch (NoSuchAlgorithmException e) {
      throw new AuthenticationServiceException(ErrorCode.PASSWORD_ENCRIPTION_FAILED, e);
    } catch (UnsupportedEncodingException e) {
      throw new AuthenticationServiceException(ErrorCode.PASSWORD_ENCRIPTION_FAILED, e);
    }
  }

  /**
   * Returns the stored, encrypted credential string, not a plain one; an unknown principal throws
   * AuthenticatedResourceNotFoundException.
   */
  public String getCredential(final String principal) {
    AuthenticatedResourceEntity authenticatedResourceEntity = readAuthcResourceEntityByPrincipal(
        principal);
    if (authenticatedResourceEntity == null) {
      throw new AuthenticatedResourceNotFoundException(principal);
    }
    return authenticatedResourceEntity.getCredential();
  }

  /**
   * An unknown principal counts as inactive instead of raising an error.
   */
  public boolean isActive(final String principal) {
    AuthenticatedResourceEntity authenticatedResourceEntity = readAuthcResourceEntityByPrincipal(
        principal);
    if (authenticatedResourceEntity == null) {
      return false;
    }
    return authenticatedResourceEntity.isActive();
  }

  /**
   * Returns null when nothing matches and the first row when several configuration rows share the
   * type; a null type is stopped by the null check.
   */
  @Override
  public AuthenticationConfigEntity readAuthcConfigEntityByType(final AuthenticatedResourceType type)
  {
    ValidationUtil.isNotNull(type, "type cannot be null");
    CriteriaBuilder cb = em.getCriteriaBuilder();
    CriteriaQuery<AuthenticationConfigEntity> criteriaQuery = cb
        .createQuery(AuthenticationConfigEntity.class);
    Root<AuthenticationConfigEntity> authenticationConfigEntity = criteriaQuery
        .from(AuthenticationConfigEntity.class);
    Predicate predicate =
        cb.equal(authenticationConfigEntity.get(AuthenticationConfigEntity_.type), type);
    criteriaQuery.where(predicate);
    List<AuthenticationConfigEntity> resultList = em.createQuery(criteriaQuery).getResultList();
    if (resultList == null || resultList.isEmpty()) {
      return null;
    }
    return resultList.get(0);
  }

  /**
   * Null when no resource has the principal, since transform maps null to null.
   */
  @Override
  public AuthenticatedResource readAuthcResourceByPrincipal(final String principal) {
    AuthenticatedResourceEntity authenticatedResourceEntity = readAuthcResourceEntityByPrincipal(
        principal);
    return transform(authenticatedResourceEntity);
  }

  /**
   * Resolves through the type's configuration row; null when the type has none.
   */
  @Override
  public AuthenticatedResource readAuthcResourceByType(final AuthenticatedResourceType type) {
    AuthenticationConfigEntity authenticationConfigEntity = readAuthcConfigEntityByType(type);
    return transform(authenticationConfigEntity);
  }

  @Override
  public AuthenticatedResourceEntity readAuthcResourceEntityById(final Long authenticatedResourceId)
  {
    ValidationUtil.isNotNull(authenticatedResourceId, "authenticatedResourceId cannot be null");
    // em.find returns null for an unknown id.
    return em.find(AuthenticatedResourceEntity.class, authenticatedResourceId);
  }

  /**
   * Every lookup of an authenticated resource by principal in this class goes through here.
   * ListUtil.getSingleElement decides what zero or several matches give, and callers treat a null
   * result as not found.
   */
  @Override
  public AuthenticatedResourceEntity readAuthcResourceEntityByPrincipal(final String principal) {
    ValidationUtil.isNotNull(principal, "principal cannot be null");
    CriteriaBuilder cb = em.getCriteriaBuilder();
    CriteriaQuery<AuthenticatedResourceEntity> criteriaQuery = cb
        .createQuery(AuthenticatedResourceEntity.class);
    Root<AuthenticatedResourceEntity> root = criteriaQuery.from(AuthenticatedResourceEntity.class);
    criteriaQuery.where(cb.equal(root.get(AuthenticatedResourceEntity_.principal), principal));
    List<AuthenticatedResourceEntity> resultList = em.createQuery(criteriaQuery).getResultList();
    return ListUtil.getSingleElement(resultList);
  }

  /**
   * Deletes every change request whose resource has this principal, flushing after each removal so
   * the deletes reach the database before the caller persists the new request.
   */
  private void removeCredentialChangeRequests(final String principal) {
    CriteriaBuilder cb = em.getCriteriaBuilder();
    CriteriaQuery<ForgotCredentialChangeRequestEntity> criteriaQuery = cb
        .createQuery(
            ForgotCredentialChangeRequestEntity.class);
    Root<ForgotCredentialChangeRequestEntity> root = criteriaQuery
        .from(ForgotCredentialChangeRequestEntity.class);
    Predicate predicate = cb
        .equal(
            root.get(
                ForgotCredentialChangeRequestEntity_.authenticatedResourceEntity)
                .get(AuthenticatedResourceEntity_.principal),
            principal);
    criteriaQuery.where(predicate);
    List<ForgotCredentialChangeRequestEntity> resultList = em.createQuery(criteriaQuery)
        .getResultList();

    if (resultList != null) {
      for (ForgotCredentialChangeRequestEntity forgotCredentialChangeRequestEntity : resultList) {
        em.remove(forgotCredentialChangeRequestEntity);
        em.flush();
      }
    }
  }

  /**
   * Unlike the update methods, no merge follows, so the change relies on the queried entity being
   * managed in the current persistence context.
   */
  public void setActive(final String principal, final boolean active) {
    AuthenticatedResourceEntity authenticatedResourceEntity = readAuthcResourceEntityByPrincipal(
        principal);
    ValidationUtil.isNotNull(authenticatedResourceEntity,
        "authenticatedResourceEntity not found by principal [" + principal + "]");
    authenticatedResourceEntity.setActive(active);
  }

  public void setEm(final EntityManager em) {
    this.em = em;
  }

  public void setPasswordEncryptor(final PasswordEncryptor passwordEncryptor) {
    this.passwordEncryptor = passwordEncryptor;
  }

  public void setResourceCoreService(final ResourceCoreService resourceCoreService) {
    this.resourceCoreService = resourceCoreService;
  }

  /**
   * The entity's ResourceEntity is dereferenced without a check, so every authenticated resource
   * is expected to have one; the credential is left out of the DTO.
   */
  private AuthenticatedResource transform(final AuthenticatedResourceEntity entity) {

    if (entity == null) {
      return null;
    }

    ResourceEntity resourceEntity = entity.getResourceEntity();
    Locale locale = LocalizationUtil.convertStringToLocale(entity.getLocale());

    return new AuthenticatedResource(
        entity.getAuthenticatedResourceId(), resourceEntity.getResourceId(), entity.getPrincipal(),
        locale, entity.isActive());
  }

  /**
   * Unwraps a configuration row to the resource it points to.
   */
  private AuthenticatedResource transform(final AuthenticationConfigEntity entity) {
    if (entity == null) {
      return null;
    }
    return transform(entity.getAuthenticatedResourceEntity());
  }

  /**
   * Repoints an existing configuration row to another resource; both the row for the type and the
   * resource for the id must exist.
   */
  public void updateAuthcConfig(final AuthenticatedResourceType type,
      final Long authenticatedResourceId) {

    AuthenticationConfigEntity authenticationConfigEntity =
        readAuthcConfigEntityByType(type);
    ValidationUtil.isNotNull(authenticationConfigEntity,
        "authenticationConfigEntity not found with type [" + type +
            "]");

    AuthenticatedResourceEntity authenticatedResourceEntity = readAuthcResourceEntityById(
        authenticatedResourceId);
    ValidationUtil.isNotNull(authenticatedResourceEntity,
        "authenticatedResourceEntity not found by id [" + authenticatedResourceId + "]");

    authenticationConfigEntity.setAuthenticatedResourceEntity(authenticatedResourceEntity);
  }

  /**
   * Replaces principal, credential and locale together, using the old principal only to find the
   * entity; a null newLocale clears the stored locale.
   */
  public AuthenticatedResource updateAuthcResource(final String principal,
      final String newPrincipal,
      final String newPlainCredential, final Locale newLocale) {
    ValidationUtil.isNotNull(newPrincipal, "newPrincipal cannot be null");
    AuthenticatedResourceEntity authenticatedResourceEntity = readAuthcResourceEntityByPrincipal(
        principal);
    if (authenticatedResourceEntity == null) {
      throw new AuthenticatedResourceNotFoundException(principal);
    }
    authenticatedResourceEntity.setPrincipal(newPrincipal);
    String encryptedCredential = encrypt(newPlainCredential);
    authenticatedResourceEntity.setCredential(encryptedCredential);
    String localeString = newLocale == null ? null : newLocale.toString();
    authenticatedResourceEntity.setLocale(localeString);
    // The instance returned by merge is the one transformed.
    authenticatedResourceEntity = em.merge(authenticatedResourceEntity);
    return transform(authenticatedResourceEntity);
  }

  public AuthenticatedResource updateAuthcResourceCredential(final String principal,
      final String newPlainCredential) {
    AuthenticatedResourceEntity authenticatedResourceEntity = readAuthcResourceEntityByPrincipal(
        principal);
    if (authenticatedResourceEntity == null) {
      throw new AuthenticatedResourceNotFoundException(principal);
    }
    String encryptedCredential = encrypt(newPlainCredential);
    authenticatedResourceEntity.setCredential(encryptedCredential);
    authenticatedResourceEntity = em.merge(authenticatedResourceEntity);
    return transform(authenticatedResourceEntity);
  }

  /**
   * Verifies the old credential against the stored one before replacing it. A mismatch throws
   * CREDENTIAL_CHECK_FAILED, and an unknown principal throws from getCredential first.
   */
  public AuthenticatedResource updateAuthcResourceCredentialWithCheck(final String principal,
      final String oldPlainCredential, final String newPlainCredential) {
    String encryptedPassword = getCredential(principal);
    if (passwordEncryptor.checkPassword(oldPlainCredential, encryptedPassword)) {
      return updateAuthcResourceCredential(principal, newPlainCredential);
    }
    throw new AuthenticationServiceException(ErrorCode.CREDENTIAL_CHECK_FAILED);
  }

  public AuthenticatedResource updateAuthcResourceLocale(final String principal,
      final Locale newLocale) {
    AuthenticatedResourceEntity authenticatedResourceEntity = readAuthcResourceEntityByPrincipal(
        principal);
    if (authenticatedResourceEntity == null) {
      throw new AuthenticatedResourceNotFoundException(principal);
    }
    // A null locale clears the stored one rather than keeping it.
    String localeString = newLocale == null ? null : newLocale.toString();
    authenticatedResourceEntity.setLocale(localeString);
    authenticatedResourceEntity = em.merge(authenticatedResourceEntity);
    return transform(authenticatedResourceEntity);
  }

  public AuthenticatedResource updateAuthcResourcePrincipal(final String principal,
      final String newPrincipal) {
    ValidationUtil.isNotNull(newPrincipal, "newPrincipal cannot be null");
    AuthenticatedResourceEntity authenticatedResourceEntity = readAuthcResourceEntityByPrincipal(
        principal);
    if (authenticatedResourceEntity == null) {
      throw new AuthenticatedResourceNotFoundException(principal);
    }
    authenticatedResourceEntity.setPrincipal(newPrincipal);
    authenticatedResourceEntity = em.merge(authenticatedResourceEntity);
    return transform(authenticatedResourceEntity);
  }

  /**
   * Redeems a forgot-credential key, which must exist and not be past its expiration. The linked
   * principal's credential is then replaced and the request removed, so each key works once.
   */
  public AuthenticatedResource updateForgotAuthcResourceCredential(final String requestKey,
      final String newPlainCredential) {
    ValidationUtil.isNotNull(requestKey, "requestKey cannot be null");
    ValidationUtil.isNotNull(newPlainCredential, "newPlainCredential cannot be null");
    ForgotCredentialChangeRequestEntity credentialChangeRequest = em.find(
        ForgotCredentialChangeRequestEntity.class,
        requestKey);
    if (credentialChangeRequest == null) {
      throw new AuthenticationServiceException(ErrorCode.INVALID_FORGOT_PASSWORD_REQUEST_KEY,
          requestKey);
    }
    Date now = new Date();
    // The check is strict: with expiration 10:00:00.000, a call at exactly that instant passes and
    // one a millisecond later fails.
    if (now.after(credentialChangeRequest.getExpiration())) {
      throw new AuthenticationServiceException(ErrorCode.FORGOT_PASSWORD_REQUEST_KEY_EXPIRED,
          requestKey);
    }
    String principal = credentialChangeRequest.getAuthenticatedResourceEntity()
        .getPrincipal();
    AuthenticatedResource authenticatedResource = updateAuthcResourceCredential(principal,
        newPlainCredential);
    // Removing the request only after the update means an update that throws leaves the key in
    // place.
    em.remove(credentialChangeRequest);
    em.flush();
    return authenticatedResource;
  }

}
