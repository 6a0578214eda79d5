package biz.fenrevo.authentication.api;

/**
 * The roles that one configured authenticated resource each plays.
 */
public enum AuthenticatedResourceType {
    SYSTEM, GUEST, SUPER_USER
}
