/*
 * Works out which permissions the installed security manager would deny the agent, so
 * BootstrapAgent can refuse to start and name them. With no security manager the answer is always
 * empty. Otherwise it checks a fixed list of file, management, reflection, runtime, network,
 * socket, security and property permissions through AccessController. From Java 8 on it also
 * checks URL permissions for any http and https target, built by reflection. Only the denials are
 * collected.
 */
package com.telnovia.seeker.agent._snpsthirdparty.com_telnovia_unicol.agent.bootstrap;

import com.telnovia.seeker.agent._snpsthirdparty.common.logging.AgentLogger;

import java.io.FilePermission;
import java.lang.management.ManagementPermission;
import java.lang.reflect.Constructor;
import java.lang.reflect.ReflectPermission;
import java.net.NetPermission;
import java.net.SocketPermission;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.Permission;
import java.security.SecurityPermission;
import java.util.Collections;
import java.util.HashSet;
import java.util.PropertyPermission;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PermissionsHelper {
    public Set<Permission> findMissingMandatoryPermission() {
        // Without a security manager nothing can be denied, so no checks are made.
        if (System.getSecurityManager() == null) {
            return Collections.emptySet();
        }

        Set<Permission> missingPermission = filterDeniedPermissions(getPermissionRequiredForSeekerAgent());

        Set<Permission> requiredURLPermissions = null;
        try {
            requiredURLPermissions = getRequiredURLPermissions();
        } catch (AccessControlException e) {
            missingPermission.add(e.getPermission());
        }
        if (requiredURLPermissions != null) {
            missingPermission.addAll(filterDeniedPermissions(requiredURLPermissions));
        }

        return missingPermission;
    }

    @NotNull
    private Set<Permission> filterDeniedPermissions(Set<Permission> permissions) {
        Set<Permission> deniedPermissions = new HashSet<Permission>();
        for (Permission permission : permissions) {
            try {
                // checkPermission throws rather than returning false, and the permission recorded
                // is the one named in the exception.
                AccessController.checkPermission(permission);
            } catch (AccessControlException e) {
                deniedPermissions.add(e.getPermission());
            }
        }

        return deniedPermissions;
    }

    Set<Permission> getRequiredURLPermissions()  {
        // URLPermission exists only from Java 8, so older runtimes skip these checks.
        if (atLeast("1.8") && System.getSecurityManager() != null) {
            return createUrlPermissionsWithReflection();
        }

        return Collections.emptySet();
    }

    Set<Permission> createUrlPermissionsWithReflection() {
        Set<Permission> permissions = new HashSet<Permission>();
        try {
            // Reflection keeps this class loadable on runtimes without URLPermission. Both objects
            // are built before either is added, so any failure is logged and leaves the set empty.
            Class urlPermissionClass = Class.forName("java.net.URLPermission");
            Constructor constructor = urlPermissionClass.getConstructor(String.class, String.class);
            // "http:*" with "*:*" covers every request method and header for any http URL; the
            // second permission does the same for https.
            Permission allNetURLPermission = (Permission) constructor.newInstance("http:*", "*:*");
            Permission allSecureNetURLPermission = (Permission) constructor.newInstance("https:*", "*:*");

            permissions.add(allNetURLPermission);
            permissions.add(allSecureNetURLPermission);
        } catch (Exception e) {
            AgentLogger.info("[Seeker Java Agent] failed to check if URLPermission is allowed, " + e);
        }

        return permissions;
    }

    boolean atLeast(String javaVersion) {
        String javaSpecVersion = BootstrapAgent.CFG_MANAGER.getJavaSpecVersion();
        if (javaSpecVersion == null) {
            return false;
        }
        // Compares in plain string order. Against "1.8" or "11" the result is <= 0, so the check
        // passes ('.' sorts before '1'); against "1.7" it is positive, so it fails. A null spec
        // version counts as too old.
        return javaVersion.compareTo(javaSpecVersion) <= 0;
    }

    /**
     * A fixed list checked on every start; adding an entry here makes its denial block the agent.
     */
    Set<Permission> getPermissionRequiredForSeekerAgent() {
        Set<Permission> requiredPermission = new HashSet<Permission>();

        requiredPermission.add(new FilePermission("<<ALL FILES>>", "delete"));
        requiredPermission.add(new FilePermission("<<ALL FILES>>", "read"));
        requiredPermission.add(new FilePermission("<<ALL FILES>>", "write"));
        requiredPermission.add(new ManagementPermission("monitor"));

        requiredPermission.add(new ReflectPermission("suppressAccessChecks"));

        requiredPermission.add(new RuntimePermission("accessClassInPackage.*"));
        requiredPermission.add(new RuntimePermission("accessDeclaredMembers"));
        requiredPermission.add(new RuntimePermission("getClassLoader"));
        requiredPermission.add(new RuntimePermission("getenv.*"));
        requiredPermission.add(new RuntimePermission("modifyThread"));
        requiredPermission.add(new RuntimePermission("setContextClassLoader"));
        requiredPermission.add(new RuntimePermission("setFactory"));
        requiredPermission.add(new RuntimePermission("shutdownHooks"));

        requiredPermission.add(new NetPermission("allowHttpTrace"));
        requiredPermission.add(new NetPermission("getCookieHandler"));
        requiredPermission.add(new NetPermission("getNetworkInformation"));
        requiredPermission.add(new NetPermission("getProxySelector"));

        requiredPermission.add(new SocketPermission("*", "accept,resolve"));
        requiredPermission.add(new SocketPermission("*", "connect,resolve"));
        requiredPermission.add(new SocketPermission("*", "listen,resolve"));

        requiredPermission.add(new SecurityPermission("setProperty.*"));

        requiredPermission.add(new PropertyPermission("*", "read"));

        return requiredPermission;
    }
}
