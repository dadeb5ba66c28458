/*
 * Resolves agent settings by reading each key from three sources in a fixed priority: JVM system
 * property first, then environment variable, then a seeker.properties file in the agent home
 * directory. Construction first checks the first two sources to decide whether the file is used at
 * all. If it is, a bundled default file is copied into the home directory when none exists, and
 * the file is then loaded into the shared Properties, so file values are only visible after that
 * sequence finishes. All typed getters go through getConfigValue, which logs cross-source
 * conflicts and returns the first non-null value or a default. The home and temp directories are
 * cached in static fields, so the first resolution in the JVM holds for every instance.
 */
package com.telnovia.seeker.agent._snpsthirdparty.updater.core;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.telnovia.seeker.agent._snpsthirdparty.common.util.FileUtils;
import com.telnovia.seeker.agent._snpsthirdparty.common.logging.AgentLogger;

public class SeekerConfig {

  public static final String PROJECT_KEY_PROPERTY = "seeker.project.key";
  private static final String PROJECT_KEY_ENV = "SEEKER_PROJECT_KEY";
  private static final String COMPOSITE_PROJECT_KEY_PROPERTY = "seeker.composite.project.key";
  private static final String COMPOSITE_PROJECT_KEY_ENV = "SEEKER_COMPOSITE_PROJECT_KEY";
  private static final String SERVER_URL_PROPERTY = "seeker.server.url";
  private static final String SERVER_URL_ENV = "SEEKER_SERVER_URL";
  private static final String PROXY_URL_PROPERTY = "seeker.proxy.url";
  private static final String PROXY_URL_ENV = "SEEKER_PROXY_URL";
  private static final String JAVA_SPEC_VERSION_PROPERTY = "java.specification.version";
  private static final String AGENT_NAME_PROPERTY = "seeker.agent.name";
  private static final String AGENT_NAME_ENV = "SEEKER_AGENT_NAME";
  private static final String KEYSTORE_PATH_PROPERTY = "seeker.keystore.path";
  private static final String KEYSTORE_PATH_ENV = "SEEKER_KEYSTORE_PATH";
  private static final String KEYSTORE_PASSWORD_PROPERTY = "seeker.keystore.password";
  private static final String KEYSTORE_PASSWORD_ENV = "SEEKER_KEYSTORE_PASSWORD";
  private static final String KEYMANAGER_PASSWORD_PROPERTY = "seeker.keymanager.password";
  private static final String KEYMANAGER_PASSWORD_ENV = "SEEKER_KEYMANAGER_PASSWORD";
  private static final String SSL_PROTOCOL_ENV = "SEEKER_SSL_PROTOCOL";
  private static final String SSL_PROTOCOL_PROPERTY = "seeker.ssl.protocol";
  private static final String DEFAULT_SSL_PROTOCOL = "SSL";
  private static final int HTTP_DEFAULT_PORT = 80;
  private static final int HTTPS_DEFAULT_PORT = 443;
  private static final String AGENT_DISABLE_PROPERTY = "seeker.agent.disable";
  static final String ENABLED_PROPERTY = "seeker.enabled";
  static final String ENABLED_ENV = "SEEKER_ENABLED";
  public static final String PROXY_KEY = "proxy";
  public static final String CORE_KEY = "core";
  public static final String JARS_KEY = "jars";
  public static final String INTERFACES_KEY = "interfaces";
  public static final String AGENT_JAR_NAME = "seeker-agent.jar";
  public static final String OUT_LOG_PROPERTY = "seeker.out.log";
  public static final String ERR_LOG_PROPERTY = "seeker.err.log";
  private static final String TLS12_PROTOCOL = "TLSv1.2";

  /**
   * Stays null unless the file was loaded successfully; conflict warnings and
   * getPropertiesFilePath both show this value, so null there means no file was read.
   */
  private String propertiesFilePath = null;
  private final Properties properties = new Properties();
  /**
   * Static caches shared by all instances; once set they are returned as-is and nothing in this
   * class resets them.
   */
  private static File tempDir = null;
  private static File homeDir = null;

  /**
   * Catches Throwable so a broken or unreadable file never aborts construction; the instance then
   * answers from system properties and environment variables only.
   */
  public SeekerConfig() {
    try {
      // The file is not loaded yet at this point, so only a system property or environment
      // variable can turn file use off; setting this key inside the file itself has no effect.
      if (!usePropertiesFile()) {
        return;
      }

      // Copying before loading lets a first run pick up the bundled defaults in the same pass.
      copyDefaultPropertiesFile();
      loadPropertiesFile();
    } catch (Throwable t) {
      System.err
              .println(String.format("[Seeker Java Agent] ERROR: Failed to read configurations from file: %s. Error: %s", propertiesFilePath, t));
    }
  }

  private void copyDefaultPropertiesFile() {
    // Quiet mode suppresses conflict warnings and the jar-not-found error during this early
    // lookup.
    File homeDir = getHomeDir(true);
    File file = new File(homeDir + File.separator + "seeker.properties");
    // An existing file is never overwritten, so local edits survive later starts.
    if (file.exists()) {
      return;
    }

    InputStream in = getClass().getResourceAsStream("/" + "seeker.properties");
    if (in != null) {
      BufferedWriter bufferedWriter = null;
      try {
        Scanner scanner = new Scanner(in);
        // The \A delimiter matches only at the start of input, so next() returns the whole stream
        // as one token; an empty resource makes next() throw, which is caught below before any
        // file is created.
        String contents = scanner.useDelimiter("\\A").next();
        bufferedWriter = new BufferedWriter(new FileWriter(file));
        bufferedWriter.write(contents);
        bufferedWriter.close();
      } catch (Exception e) {
        System.err.println("[Seeker Java Agent] There was a problem with reading a properties file from resource: " + e.getMessage());
      } finally {
        FileUtils.closeQuietly(in);
        FileUtils.closeQuietly(bufferedWriter);
      }
    }
  }

  public String getProxyUrl() {
    return getProperty(PROXY_URL_PROPERTY, PROXY_URL_ENV);
  }

  public String getServerUrl() {
    return getConfigValue(SERVER_URL_PROPERTY, SERVER_URL_ENV, "http://localhost:9911", false)
            .trim()
            .replaceAll("\\/$", "");
  }

  public String getJavaSpecVersion() {
    return System.getProperty(JAVA_SPEC_VERSION_PROPERTY);
  }

  public String getAgentName() {
    return getProperty(AGENT_NAME_PROPERTY, AGENT_NAME_ENV);
  }

  public String getKeystorePath() {
    return getProperty(KEYSTORE_PATH_PROPERTY, KEYSTORE_PATH_ENV);
  }

  public String getKeystorePassword() {
    return getProperty(KEYSTORE_PASSWORD_PROPERTY, KEYSTORE_PASSWORD_ENV);
  }

  public String getKeyManagerPassword() {
    return getProperty(KEYMANAGER_PASSWORD_PROPERTY, KEYMANAGER_PASSWORD_ENV);
  }

  /**
   * Shorthand for a lookup with no default and with conflict logging on.
   */
  protected String getProperty(String propertyKey, String envVariableKey) {
    return getConfigValue(propertyKey, envVariableKey, null, false);
  }

  /**
   * Example: system property unset, environment "X", file "Y" gives [null, "X", "Y"]; the
   * environment-versus-file warning is logged and "X" is returned. Only getHomeDir passes true for
   * skipCollisionLog.
   */
  protected String getConfigValue(String propertyKey, String envVariableKey, String defaultValue, boolean skipCollisionLog) {
    String[] values = resolveConfigSources(propertyKey, envVariableKey);
    if (!skipCollisionLog) {
      logConfigConflicts(propertyKey, envVariableKey, values);
    }

    for (String value : values) {
      if (value != null) {
        return value;
      }
    }

    return defaultValue;
  }

  /**
   * Each pair is checked on its own, so a key set in all three sources logs all three warnings,
   * and this repeats on every lookup of that key.
   */
  private void logConfigConflicts(String propertyKey, String envVariableKey, String[] values) {
    if (values[0] != null && values[1] != null) {
      AgentLogger.info(String
              .format("[Seeker Java Agent] Warning: The same config key named %s / %s is set using two different ways, one via an environment variable and the other via a Java system property.\nThe Java system property overrides any other option, hence the value that would be used is: %s",
                      propertyKey, envVariableKey, values[0]));
    }

    if (values[0] != null && values[2] != null) {
      AgentLogger.info(String
              .format("[Seeker Java Agent] Warning: The same config key named %s is set using two different ways, one via a Java system property and the other via a properties file (%s).\nThe Java system property overrides any other option, hence the value that would be used is: %s",
                      propertyKey, propertiesFilePath, values[0]));
    }

    if (values[1] != null && values[2] != null) {
      AgentLogger.info(String
              .format("[Seeker Java Agent] Warning: The same config key named %s is set using two different ways, one via an environment variable and the other via a properties file (%s).\nThe environment variable overrides the properties file option, hence the value that would be used is: %s",
                      envVariableKey, propertiesFilePath, values[1]));
    }
  }

  /**
   * A missing name is derived from the other: env "SEEKER_TEMP_DIR" gives property
   * "seeker.temp.dir", and property "seeker.log.max.size.mb" gives env "SEEKER_LOG_MAX_SIZE_MB".
   * The file is only queried by the property key. If both names are null, all three slots stay
   * null.
   */
  private String[] resolveConfigSources(String propertyKey, String envVariableKey) {
    String[] result = new String[3];
    if (propertyKey == null && envVariableKey != null) {
      propertyKey = envVariableKey.toLowerCase().replace("_", ".");
    }
    if (envVariableKey == null && propertyKey != null) {
      envVariableKey = propertyKey.toUpperCase().replace(".", "_");
    }

    result[0] = propertyKey != null ? System.getProperty(propertyKey) : null;
    result[1] = envVariableKey != null ? System.getenv(envVariableKey) : null;
    result[2] = propertyKey != null ? properties.getProperty(propertyKey) : null;

    return result;
  }

  @Nullable
  public String getPropertiesFilePath() {
    return this.propertiesFilePath;
  }

  protected void loadPropertiesFile() {
    File homeDir = getHomeDir(true);

    File file = new File(homeDir + File.separator + "seeker.properties");
    FileInputStream fileInputStream = null;

    // A missing file leaves properties empty and propertiesFilePath null without any message.
    if (file.exists()) {
      try {
        fileInputStream = new FileInputStream(file);
        // load adds to any entries already present instead of replacing the whole set.
        properties.load(fileInputStream);
        this.propertiesFilePath = file.getAbsolutePath();
      } catch (IOException e) {
        System.err.println(String.format("[Seeker Java Agent]  Failed to load properties file %s: ", file.getPath()) + e.getMessage());
      } finally {
        FileUtils.closeQuietly(fileInputStream);
      }
    }
  }

  /**
   * The environment name is derived by upper-casing, so getSetting("http.proxyHost") also checks
   * an environment variable HTTP_PROXYHOST.
   */
  public String getSetting(String name) {
    return getConfigValue(name, null, null, false);
  }

  protected int getIntSettingOrDefault(String name, int defaultVal) {
    return getIntSetting(name, null, defaultVal);
  }

  /**
   * Parsing does not trim, so " 5" or "5mb" silently returns the default, just as an unset key
   * does.
   */
  protected int getIntSetting(String propertyKey, String envVariableKey, int defaultValue) {
    String value = getProperty(propertyKey, envVariableKey);
    if (value != null) {
      try {
        return Integer.parseInt(value);
      } catch (NumberFormatException e) {
        return defaultValue;
      }
    }

    return defaultValue;
  }

  protected boolean getBooleanSetting(String property, String envVariable, boolean defaultValue) {
    String value = getConfigValue(property, envVariable, null, false);
    // Only "true" or "false" in any case is honored; values such as "yes", "1" or null fall back
    // to defaultValue.
    if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
      return "true".equalsIgnoreCase(value);
    }

    return defaultValue;
  }

  public int getLogMaxSizeBytes() {
    // The default of 10 MB becomes 10485760 bytes; the multiplication is int arithmetic, so a
    // setting of 2048 or more goes past the int range and wraps.
    return getIntSettingOrDefault("seeker.log.max.size.mb", 10) * 1024 * 1024; // to bytes
  }

  public File getSystemTempDir() {
    return new File(System.getProperty("java.io.tmpdir"));
  }

  public boolean isStdoutEmbedded() {
    return getBooleanSetting("seeker.agent.stdout.embed", null, false);
  }

  public boolean isStderrEmbedded() {
    return getBooleanSetting("seeker.agent.stderr.embed", null, false);
  }

  public boolean isUpdateAgentEnabled() {
    return getBooleanSetting("seeker.update.agent", "SEEKER_UPDATE_AGENT", true);
  }

  /**
   * Any other scheme, e.g. ftp, yields -1, the same value URL.getPort returns when no port is
   * given.
   */
  public int getDefaultPort(URL url) {
    if ("http".equalsIgnoreCase(url.getProtocol())) {
      return HTTP_DEFAULT_PORT;
    } else if ("https".equalsIgnoreCase(url.getProtocol())) {
      return HTTPS_DEFAULT_PORT;
    }

    return -1;
  }

  /**
   * The first call decides the directory for the whole JVM; later calls return the cached File
   * even if the settings change.
   */
  public File getTempDir() {
    if (tempDir != null) {
      return tempDir;
    }

    try {
      String userTemp = getProperty("seeker.temp.dir", "SEEKER_TEMP_DIR");
      if (userTemp != null) {
        tempDir = new File(userTemp);
        if (!tempDir.exists()) {
          // mkdir creates only the last path segment, so a missing parent leaves the directory
          // absent and the canWrite check below sends it to the system temp directory.
          tempDir.mkdir();
        }
        if (!tempDir.canWrite()) {
          AgentLogger.error("[Seeker] Configured temp dir is not accessible, will use system temp instead.");
          tempDir = getSystemTempDir();
          return tempDir;
        }
        return tempDir;
      }
    } catch (Exception ignored) {
      // ignore user specified temp directory
    }

    // Reached when no temp dir is configured or when resolving the configured one threw, e.g. a
    // SecurityException.
    tempDir = getSystemTempDir();
    return tempDir;
  }

  /**
   * Warns only when a lookup variable name is configured, because that is the case where the
   * explicit flag overrides it.
   */
  private void warnEnabledLookupConflict(@Nullable String lookupEnvVarName) {
    if (!isBlank(lookupEnvVarName)) {
      AgentLogger.info("Warning: 'SEEKER_ENABLED / seeker.enabled' is used"
              + " together with 'SEEKER_ENABLED_LOOKUP_ENV_VAR_NAME / seeker.enabled.lookup.env.var.name'."
              + " 'SEEKER_ENABLED / seeker.enabled' will take priority and"
              + " 'SEEKER_ENABLED_LOOKUP_ENV_VAR_NAME / seeker.enabled.lookup.env.var.name' will be ignored.");
    }
  }

  /**
   * Precedence: the seeker.enabled system property, then the SEEKER_ENABLED environment variable,
   * then seeker.agent.disable from any source, then the lookup name/value pair. seeker.enabled is
   * read from raw system properties and the environment only, never from the properties file.
   */
  public boolean isAgentDisabled() {
    String lookupEnvVarName = getProperty("seeker.enabled.lookup.env.var.name", "SEEKER_ENABLED_LOOKUP_ENV_VAR_NAME");
    String lookupEnvVarValue = getProperty("seeker.enabled.lookup.env.var.value", "SEEKER_ENABLED_LOOKUP_ENV_VAR_VALUE");

    if (System.getProperties().containsKey(ENABLED_PROPERTY)) {
      warnEnabledLookupConflict(lookupEnvVarName);
      // Any value other than "true" in any case disables the agent, including an empty
      // -Dseeker.enabled= or "yes".
      if (!"true".equalsIgnoreCase(System.getProperty(ENABLED_PROPERTY))) {
        AgentLogger.info("[Seeker Java Agent] The Seeker Agent has been disabled by the '" + ENABLED_PROPERTY + "' jvm property.");
        return true;
      }
      return false;
    } else if (System.getenv().containsKey(ENABLED_ENV)) {
      warnEnabledLookupConflict(lookupEnvVarName);
      if (!"true".equalsIgnoreCase(System.getenv(ENABLED_ENV))) {
        AgentLogger.info("[Seeker Java Agent] The Seeker Agent has been disabled by the '" + ENABLED_ENV + "' environment variable.");
        return true;
      }
      return false;
    } else if (getSetting(AGENT_DISABLE_PROPERTY) != null) {
      AgentLogger.info(
              "[Seeker Java Agent] The Seeker Agent has been disabled. " + "To enable it, remove the -D" + AGENT_DISABLE_PROPERTY
                      + " argument from the command line that starts the application.");
      return true;
    } else if (!isBlank(lookupEnvVarName) && !isBlank(lookupEnvVarValue)) {
      // Example: lookup name STAGE and value qa with STAGE=QA in the environment matches
      // case-insensitively and enables the agent; if STAGE is unset, getenv returns null, the
      // comparison fails, and the agent is disabled.
      boolean disabled = !lookupEnvVarValue.equalsIgnoreCase(System.getenv(lookupEnvVarName));
      if (disabled) {
        AgentLogger.info("[Seeker Java Agent] The Seeker enabled lookup flag was used,"
                + " but no matching environment variable was found with the provided name and value,"
                + " the Seeker Agent will be DISABLED.");
      } else {
        AgentLogger.info("[Seeker Java Agent] The Seeker enabled lookup flag was used and a matching environment variable was found with "
                + "the provided name and value, the Seeker Agent will be ENABLED.");
      }
      return disabled;
    }

    return false;
  }

  /**
   * Only null or empty counts as blank; a whitespace-only value is treated as set.
   */
  private static boolean isBlank(String str) {
    return str == null || str.length() == 0;
  }

  /**
   * Quiet mode both skips conflict logging and hides the failure message; callers must handle a
   * null result.
   */
  public File getHomeDir(boolean quietMode) {
    if (homeDir != null) {
      return homeDir;
    }

    try {
      // a missing setting makes new File(null) throw, falling back to the agent jar's folder
      homeDir = new File(getConfigValue("seeker.home.dir", "SEEKER_HOME_DIR", null, quietMode));
      return homeDir;
    } catch (Exception e) {
      // Falls back to the location of the code source holding this class, expected to be the agent
      // jar, and uses the directory that contains it.
      try {
        ProtectionDomain protectionDomain = getClass().getProtectionDomain();
        CodeSource codeSource = protectionDomain.getCodeSource();
        URL location = codeSource.getLocation();
        File homeDirectory = toFile(location);
        homeDir = homeDirectory.getParentFile();
        return homeDir;
      } catch (Throwable t) {
        if (!quietMode) {
          AgentLogger.error("Java Agent seeker-agent.jar not found");
        }
        // null is not cached, so a later call tries both resolution paths again.
        return null;
      }
    }
  }

  /**
   * Reads the manifest of the jar that holds clazz and returns its directory under "jars", plus
   * each named companion jar that is present, resolved relative to that directory.
   */
  public Map<String, String> getManifestJarPaths(Class clazz) {
    Map<String, String> paths = new HashMap<>();
    JarFile jarFile = null;
    try {
      final ProtectionDomain protectionDomain = clazz.getProtectionDomain();
      final CodeSource codeSource = protectionDomain.getCodeSource();
      final URL location = codeSource.getLocation();

      final File agentPath = new File(location.toURI());
      jarFile = new JarFile(agentPath);
      final Manifest manifest = jarFile.getManifest();
      final Attributes mainAttributes = manifest.getMainAttributes();
      final String coreJarName = mainAttributes.getValue("Agent-Core-Jar");
      final String proxyJarName = mainAttributes.getValue("Agent-Proxy-Jar");
      final String interfacesJarName = mainAttributes.getValue("Agent-Interfaces-Jar");

      // Stored before the manifest attributes are read, so a failure after this point still
      // returns the directory entry.
      paths.put(JARS_KEY, agentPath.getParent());

      if (proxyJarName != null) {
        File proxyJar = new File(agentPath.getParent(), proxyJarName);
        paths.put(PROXY_KEY, proxyJar.getPath());
      }

      if (coreJarName != null) {
        File coreJar = new File(agentPath.getParent(), coreJarName);
        paths.put(CORE_KEY, coreJar.getPath());
      }

      if (interfacesJarName != null) {
        File interfacesJar = new File(agentPath.getParent(), interfacesJarName);
        paths.put(INTERFACES_KEY, interfacesJar.getPath());
      }
    } catch (Exception e) {
      // Any failure returns what was collected so far, possibly an empty map. This includes a
      // class not loaded from a jar and a jar without a manifest, where getManifest returns null.
      return paths;
    } finally {
      // The finally block still runs on the early return above, so the jar handle is always
      // released.
      closeJarQuietly(jarFile);
    }

    return paths;
  }

  private static void closeJarQuietly(JarFile jarFile) {
    try {
      if (jarFile != null) {
        jarFile.close();
      }
    } catch (IOException ignore) {
    }
  }

  protected static File toFile(URL url) throws URISyntaxException {
    return new File(url.toURI());
  }

  /**
   * Each key goes through getSetting, so a system property, a derived variable such as
   * HTTPS_PROXYPORT, or a file entry all count; empty values do not.
   */
  public boolean hasProxyConfigured() {
    return hasValue("http.proxyHost") || hasValue("http.proxyPort") || hasValue("https.proxyHost") || hasValue("https.proxyPort");
  }

  private boolean hasValue(String key) {
    String value = getSetting(key);
    return value != null && value.length() > 0;
  }

  public boolean isAwsEnvironment() {
    // Only presence is checked; an empty value still counts as AWS.
    return System.getenv("AWS_EXECUTION_ENV") != null;
  }

  @Nullable
  public String getToolsJarPath() {
    return getConfigValue("seeker.tools.jar.path", "SEEKER_TOOLS_JAR_PATH", null, false);
  }

  /**
   * An explicit setting wins; otherwise the WebSphere check supplies "SSL" or "TLSv1.2", so the
   * result is never null.
   */
  public String getSslProtocol() {
    String protocol = getProperty(SSL_PROTOCOL_PROPERTY, SSL_PROTOCOL_ENV);
    if (protocol == null) {
      protocol = getWebSphereSslProtocol();
    }

    return protocol;
  }

  @NotNull
  public String getWebSphereSslProtocol() {
    // Either IBM property alone triggers TLSv1.2; both comparisons are case-sensitive, unlike the
    // boolean settings above.
    if ("strict".equals(System.getProperty("com.ibm.jsse2.sp800-131")) || "true"
            .equals(System.getProperty("com.ibm.rational.rpe.tls12only"))) {
      AgentLogger.info("[Seeker Java Agent] Identified WebSphere configured in strict mode, will use 'TLSv1.2' as default SSL protocol");
      return TLS12_PROTOCOL;
    }
    return DEFAULT_SSL_PROTOCOL;
  }

  public String getProjectKey() {
    String projectKey = getConfigValue(PROJECT_KEY_PROPERTY, PROJECT_KEY_ENV, "default", false);
    // Every quote and space is removed, not just those at the ends: "'my app'" becomes "myapp";
    // the final trim only affects tabs or newlines at the edges.
    return projectKey.replace("'", "").replace("\"", "").replace(" ", "").trim();
  }

  public String getCompositeProjectKey() {
    // Same cleanup as the project key, but with no default, so an unset key returns null.
    String projectKey = getConfigValue(COMPOSITE_PROJECT_KEY_PROPERTY, COMPOSITE_PROJECT_KEY_ENV, null, false);
    if (projectKey != null) {
      return projectKey.replace("'", "").replace("\"", "").replace(" ", "").trim();
    }

    return null;
  }

  public String getOsName() {
    return System.getProperty("os.name");
  }

  public int getFileLockRetryIntervalMillis() {
    // Seconds are converted to milliseconds, so the default of 5 gives 5000.
    return 1000 * getIntSettingOrDefault("seeker.file.lock.attempt.interval.sec", 5);
  }

  public boolean isValidateServerCert() {
    return getBooleanSetting("seeker.agent.validate.server.cert", "SEEKER_AGENT_VALIDATE_SERVER_CERT", false);
  }

  public int getEntityExpansionLimit() {
    // Defaults to -1; because the key has no prefix, the derived environment variable is
    // ENTITYEXPANSIONLIMIT.
    return getIntSettingOrDefault("entityExpansionLimit", -1);
  }

  public int getAgentLoadDelaySec() {
    // Unset or non-numeric values both give 0.
    return getIntSetting("seeker.agent.load.delay.sec", "SEEKER_AGENT_LOAD_DELAY_SEC", 0);
  }

  public boolean usePropertiesFile() {
    // Defaults to true, so the file is used unless one of these settings is explicitly "false".
    return getBooleanSetting("seeker.agent.use.properties.file", "SEEKER_AGENT_USE_PROPERTIES_FILE", true);
  }
}
