/*
 * Loads classes from its own URLs before asking the parent, so the core jar's copies are used over
 * same-named classes on the parent's path.
 */
package com.telnovia.seeker.agent._snpsthirdparty.com_telnovia_unicol.agent.bootstrap;

import java.net.URL;
import java.net.URLClassLoader;

public class CoreClassLoader extends URLClassLoader {
    public static final ClassLoader SYSTEM_CLASS_LOADER = ClassLoader.getSystemClassLoader();

    public CoreClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    // Child-first: classes of this loader's own jars win over the parent's
    @Override
    protected synchronized Class<?> loadClass(final String className, final boolean resolve) throws ClassNotFoundException {
        // An already-loaded class is returned first, and the method is synchronized, so each class
        // is defined at most once per loader.
        Class<?> clazz = findLoadedClass(className);

        try {
            if (clazz == null) {
                clazz = findClass(className);
            }
        } catch (final Throwable t) {
            // Any failure in findClass falls through to the parent, whose own
            // ClassNotFoundException then propagates.
            clazz = this.getParent().loadClass(className);
        }

        if (resolve) {
            resolveClass(clazz);
        }

        return clazz;
    }
}
