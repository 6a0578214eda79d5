/*
 * Checks that starting the init bundle seeds four authenticated resources and three type
 * configurations, and that a second start on the same EntityManager adds nothing. The superuser
 * credential comes from a system property set before the services are created, while the user
 * credential equals its principal.
 */
package biz.fenrevo.authentication.shiro.web.demo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import biz.fenrevo.authentication.api.AuthenticationService;
import biz.fenrevo.authentication.api.PasswordEncryptor;
import biz.fenrevo.util.service.core.ServiceLocatorUtil;

import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.Test;

class DatabaseInitIT {

    /**
     * Flattens each two-column row into one string, e.g. ["guest", false] becomes "guest false",
     * so a whole table compares as one list.
     */
    private static List<String> rows(final EntityManager em, final String query) {
        return em.createQuery(query, Object[].class).getResultStream().map(row -> row[0] + " " + row[1])
                .collect(Collectors.toList());
    }

    @Test
    void seedsTheDemoResourcesWithTheSetCredentialsAndAStartAgainAddsNone() throws Exception {
        // Set before createServices and startBundle so that seeding sees it; the asserts below
        // expect "chosen" as the superuser password, not the principal.
        System.setProperty("biz.fenrevo.demo.credential.superuser", "chosen");
        EntityManager em = WebDemo.createServices();
        // Starts the bundle twice on one EntityManager; equal lists after both runs show that
        // seeding adds no duplicate rows.
        for (int start = 1; start <= 2; start++) {
            WebDemo.startBundle(em);
            // Clears the persistence context so the queries read stored rows, not entities still
            // cached from the seeding.
            em.clear();
            assertEquals(List.of("guest false", "superuser true", "system false", "user true"),
                    rows(em, "select a.principal, a.active from AuthenticatedResourceEntity a order by a.principal"));
            assertEquals(List.of("GUEST guest", "SUPER_USER superuser", "SYSTEM system"),
                    rows(em, "select c.type, c.authenticatedResourceEntity.principal"
                            + " from AuthenticationConfigEntity c order by c.type"));
        }
        AuthenticationService service = ServiceLocatorUtil.getService(AuthenticationService.class);
        PasswordEncryptor encryptor = ServiceLocatorUtil.getService(PasswordEncryptor.class);
        assertTrue(encryptor.checkPassword("chosen", service.getCredential("superuser")));
        assertFalse(encryptor.checkPassword("superuser", service.getCredential("superuser")));
        assertTrue(encryptor.checkPassword("user", service.getCredential("user")));
    }
}
