package biz.fenrevo.authentication.shiro.web.demo;

import biz.fenrevo.authentication.api.AuthenticationService;
import biz.fenrevo.authentication.api.Authenticator;
import biz.fenrevo.authentication.api.PasswordEncryptor;
import biz.fenrevo.authentication.api.context.AuthenticationContext;
import biz.fenrevo.authentication.core.AuthenticationServiceImpl;
import biz.fenrevo.authentication.core.DefaultPasswordEncryptorImpl;
import biz.fenrevo.resource.core.ResourceCoreServiceImpl;
import biz.fenrevo.util.service.core.ServiceLocatorUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Persistence;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.framework.Felix;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.webapp.WebAppContext;
import org.osgi.framework.Constants;

/**
 * Starts the authentication web demo: seeds the database through the init bundle in Apache Felix,
 * then serves the login page on Jetty at the port of the system property "port" (8080 by default).
 */
public final class WebDemo {

    public static void main(final String[] args) throws Exception {
        startBundle(createServices());
        WebAppContext webApp = new WebAppContext(WebDemo.class.getResource("/webapp").toExternalForm(), "/");
        webApp.setExtractWAR(false);
        // The services share one EntityManager, which is not thread-safe: one request at a time.
        HandlerWrapper oneAtATime = new HandlerWrapper() {
            @Override
            public synchronized void handle(final String target, final Request baseRequest,
                    final HttpServletRequest request, final HttpServletResponse response)
                    throws IOException, ServletException {
                super.handle(target, baseRequest, request, response);
            }
        };
        oneAtATime.setHandler(webApp);
        Server server = new Server(new InetSocketAddress("localhost", Integer.getInteger("port", 8080)));
        server.setHandler(oneAtATime);
        server.start();
        System.out.println("Web demo: " + server.getURI());
        server.join();
    }

    /**
     * Creates the services on one EntityManager and registers them with ServiceLocatorUtil.
     */
    static EntityManager createServices() {
        EntityManager em = Persistence.createEntityManagerFactory("fenrevo", System.getProperties())
                .createEntityManager();
        ResourceCoreServiceImpl resourceCoreService = new ResourceCoreServiceImpl();
        resourceCoreService.setEm(em);
        PasswordEncryptor passwordEncryptor = new DefaultPasswordEncryptorImpl();
        AuthenticationServiceImpl authenticationService = new AuthenticationServiceImpl();
        authenticationService.setEm(em);
        authenticationService.setResourceCoreService(resourceCoreService);
        authenticationService.setPasswordEncryptor(passwordEncryptor);
        SessionAuthenticator authenticator = new SessionAuthenticator();
        ServiceLocatorUtil.registerService(AuthenticationService.class, authenticationService, null);
        ServiceLocatorUtil.registerService(PasswordEncryptor.class, passwordEncryptor, null);
        ServiceLocatorUtil.registerService(Authenticator.class, authenticator, null);
        ServiceLocatorUtil.registerService(AuthenticationContext.class, authenticator, null);
        return em;
    }

    /**
     * Boots Apache Felix with the packages that the init bundle imports, installs this jar as that
     * bundle and starts it in a transaction, so that its activator seeds the database.
     */
    static void startBundle(final EntityManager em) throws Exception {
        Felix felix = new Felix(Map.of(
                Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString(),
                Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "biz.fenrevo.authentication.api,"
                        + "biz.fenrevo.authentication.api.dto,biz.fenrevo.util.service.core"));
        felix.start();
        String jar = WebDemo.class.getProtectionDomain().getCodeSource().getLocation().toString();
        em.getTransaction().begin();
        felix.getBundleContext().installBundle("reference:" + jar).start();
        em.getTransaction().commit();
    }

    private WebDemo() {
    }
}
