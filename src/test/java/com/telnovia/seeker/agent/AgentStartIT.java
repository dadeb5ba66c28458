/*
 * Integration tests that start the packaged agent jar in child JVMs, either with -javaagent or by
 * attaching through jcmd, and check what the agent prints. The agent is pointed at an
 * EnterpriseServerStandIn child process, whose request log tells whether the agent contacted it.
 * Each test copies target/seeker-agent.jar into its own temporary folder, so the core, backup,
 * properties and log files the agent writes land there and are checked there. The Server helper
 * reads the server's first output line to learn its URL, then gathers the remaining lines on a
 * daemon thread. One test uses CoreClassLoader directly in this JVM.
 */
package com.telnovia.seeker.agent;

import com.telnovia.seeker.agent._snpsthirdparty.com_telnovia_unicol.agent.bootstrap.CoreClassLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the packaged agent in child JVMs, as a user does, against the Enterprise Server stand-in; the core class
 * loader is also tried in this JVM.
 */
@Timeout(120)
class AgentStartIT {
    /**
     * Points at the tools of the JDK that runs the tests, so the child JVMs, jcmd and keytool all
     * match the test JVM.
     */
    private static final String BIN = System.getProperty("java.home") + File.separator + "bin" + File.separator;
    /**
     * Both bootstrap overloads of SeekerAgentCore print this prefix followed by ": ", so the
     * prefix alone does not tell them apart; only the ignoreAgentLoadDelay text does.
     */
    private static final String CORE_LINE = "SeekerAgentCore stand-in started";

    /**
     * JUnit gives each test method a new folder, so every test starts with no installed core and
     * no properties file.
     */
    @TempDir
    Path dir;

    /** The application that runs while the agent loads late or is attached. */
    public static class SleepingApp {
        /**
         * Prints a marker, sleeps for args[0] milliseconds, then prints a second marker; tests
         * wait for the first marker and check the order of agent output against both.
         */
        public static void main(String[] args) throws InterruptedException {
            System.out.println("application started");
            Thread.sleep(Long.parseLong(args[0]));
            System.out.println("application done");
        }
    }

    @Test
    void firstStartDownloadsTheCoreAndLaunchesIt() throws Exception {
        // The agent jar in the temporary folder has no core beside it yet, so this run must
        // download the package.
        try (Server server = new Server("2020.07.0")) {
            String out = runAgent(server.url, "-version");
            assertTrue(out.contains("seeker-agent-interfaces.jar was added to boot class path"), out);
            assertTrue(out.contains("Agent initialization: Connecting to the Enterprise Server..."), out);
            assertTrue(out.contains(CORE_LINE + ": "), out);
            // A plain -javaagent start of a 2020.07 core calls the two-argument bootstrap with
            // false.
            assertTrue(out.contains("ignoreAgentLoadDelay=false"), out);
            assertTrue(Files.exists(dir.resolve("seeker-agent-core.jar")));
        }
    }

    @Test
    void coreClassLoaderGivesTheSameCoreClassWhenAskedAgain() throws Exception {
        URL coreClasses = SeekerAgentCore.class.getProtectionDomain().getCodeSource().getLocation();
        // The parent is the platform loader, which cannot see the test classes, so the loader has
        // to define SeekerAgentCore itself from coreClasses.
        try (CoreClassLoader loader = new CoreClassLoader(new URL[]{coreClasses}, ClassLoader.getPlatformClassLoader())) {
            Class<?> core = loader.loadClass(SeekerAgentCore.class.getName());
            assertSame(loader, core.getClassLoader());
            // A second loadClass must return the class already defined rather than defining it
            // again.
            assertSame(core, loader.loadClass(SeekerAgentCore.class.getName()));
        }
    }

    @Test
    void coresBefore202007GoOnTheSystemClassPathAndOldBootstrap() throws Exception {
        try (Server server = new Server("2020.05.3")) {
            String out = runAgent(server.url, "-version");
            // For a core version below 202007, the agent puts the core jar on the system class
            // path and calls the one-argument bootstrap, which prints no ignoreAgentLoadDelay
            // text.
            assertTrue(out.contains("seeker-agent-core.jar was added to system class path"), out);
            assertTrue(out.contains(CORE_LINE + ": "), out);
            assertFalse(out.contains("ignoreAgentLoadDelay"), out);
        }
    }

    @Test
    void startUpdatesOnlyWhenTheServerHasAnotherVersion() throws Exception {
        try (Server server = new Server("2020.07.0")) {
            runAgent(server.url, "-version");
            String out = runAgent(server.url, "-version");
            assertTrue(out.contains("Agent is up to date"), out);
            // Counts the download requests. With limit -1 trailing empty strings are kept, so one
            // occurrence always gives two parts, even at the very end of the log; for example, a
            // log holding one download line splits into 2 parts, giving 1.
            assertEquals(1, server.log().split("binaries/JAVA", -1).length - 1, server.log());
        }
        // The same temporary folder still holds the 2020.07.0 core from the block above, so this
        // server reports that an update is needed.
        try (Server newer = new Server("2020.08.0")) {
            String out = runAgent(newer.url, "-version");
            assertTrue(out.contains("Newer version available"), out);
            assertTrue(Files.exists(dir.resolve("seeker-agent-core.jar.bak")));
            try (JarFile core = new JarFile(dir.resolve("seeker-agent-core.jar").toFile())) {
                // The manifest version comes from the jar that the server built for 2020.08.0.
                assertEquals("2020.08.0", core.getManifest().getMainAttributes().getValue("Implementation-Version"));
            }
            // A snapshot of the log taken before the run; an equal log afterwards means the run
            // made no request at all.
            String asked = newer.log();
            out = runAgent(newer.url, "-Dseeker.update.agent=false", "-version");
            assertTrue(out.contains("Agent update is disabled"), out);
            assertTrue(out.contains(CORE_LINE), out);
            assertEquals(asked, newer.log());
        }
    }

    @Test
    void attachStartsTheCoreWithoutAskingTheServer() throws Exception {
        try (Server server = new Server("2020.07.0")) {
            // Installs a core first, because an attached agent is expected to start it without
            // contacting the server.
            runAgent(server.url, "-version");
            String asked = server.log();
            // The application starts without the agent; the server URL is passed as a property so
            // that the agent attached later can read it.
            Process app = start(Arrays.asList(BIN + "java", "-Dseeker.server.url=" + server.url, "-cp", appClassPath(),
                    SleepingApp.class.getName(), "3000"));
            BufferedReader appOut = new BufferedReader(new InputStreamReader(app.getInputStream()));
            // Attaching before main runs would race with JVM startup; if the process ends before
            // printing the marker, the class-level timeout ends the wait.
            while (!"application started".equals(appOut.readLine())) {
                // wait for the application's main
            }
            String agentJar = dir.resolve("seeker-agent.jar").toString();
            run(Arrays.asList(BIN + "jcmd", String.valueOf(app.pid()), "JVMTI.agent_load", agentJar));
            // The second attach into the same process is the one expected to print the "More than
            // one instance" message.
            run(Arrays.asList(BIN + "jcmd", String.valueOf(app.pid()), "JVMTI.agent_load", agentJar));
            // Reads until the application exits after its 3000 ms sleep, so the output includes
            // everything both attached agents printed.
            String out = readAll(app.getInputStream());
            // An attached agent passes true to bootstrap.
            assertTrue(out.contains(CORE_LINE + ": ") && out.contains("ignoreAgentLoadDelay=true"), out);
            assertTrue(out.contains("More than one instance of Seeker Agent was attached to this process. Ignoring..."), out);
            assertEquals(asked, server.log());
        }
    }

    @Test
    void loadDelayLoadsTheAgentAfterTheApplicationStarted() throws Exception {
        try (Server server = new Server("2020.07.0")) {
            // The delay is 1 second and the application sleeps for 3 seconds, so the core is
            // expected to start between the two markers.
            String out = runAgent(server.url, "-Dseeker.agent.load.delay.sec=1", "-cp", appClassPath(),
                    SleepingApp.class.getName(), "3000");
            int started = out.indexOf("application started");
            // Checking started >= 0 first keeps a missing marker (-1) from passing the ordering
            // check.
            assertTrue(started >= 0 && out.indexOf(CORE_LINE) > started, out);
            assertTrue(out.contains("ignoreAgentLoadDelay=true"), out);
            assertTrue(out.indexOf(CORE_LINE) < out.indexOf("application done"), out);
        }
    }

    @Test
    void configurationDisablesTheAgent() throws Exception {
        // closedUrl points at a port with no listener, so any attempt to reach the server would
        // fail instead of succeeding by accident.
        String out = runAgent(closedUrl(), "-Dseeker.enabled=false", "-version");
        assertTrue(out.contains("disabled by the 'seeker.enabled' jvm property"), out);
        out = runAgent(closedUrl(), "-Dseeker.agent.disable", "-version");
        assertTrue(out.contains("remove the -Dseeker.agent.disable argument"), out);
        // The lookup properties name an environment variable and a value; the output is expected
        // to report the agent disabled.
        out = runAgent(closedUrl(), "-Dseeker.enabled.lookup.env.var.name=SEEKER_AGENT_IT_FLAG",
                "-Dseeker.enabled.lookup.env.var.value=on", "-version");
        assertTrue(out.contains("the Seeker Agent will be DISABLED"), out);
        // Only the last run's output is checked here.
        assertFalse(out.contains("Agent initialization") || out.contains("Checking for updates"), out);
    }

    @Test
    void securityManagerWithoutThePermissionsStopsTheAgent() throws Exception {
        // The policy grants property, getenv, getProtectionDomain and file-read permissions, but
        // no file write.
        Path policy = Files.write(dir.resolve("partial.policy"), Arrays.asList("grant {",
                "  permission java.util.PropertyPermission \"*\", \"read,write\";",
                "  permission java.lang.RuntimePermission \"getenv.*\";",
                "  permission java.lang.RuntimePermission \"getProtectionDomain\";",
                "  permission java.io.FilePermission \"<<ALL FILES>>\", \"read\";",
                "};"));
        // With "==" the JVM uses only this policy file and ignores the default policy files.
        String out = runAgent(closedUrl(), "-Djava.security.manager", "-Djava.security.policy==" + policy, "-version");
        assertTrue(out.contains("prevents the Agent from starting because of the following missing permissions"), out);
        // The agent must name the missing permission in this exact form and then stop before any
        // update check.
        assertTrue(out.contains("(\"java.io.FilePermission\" \"<<ALL FILES>>\" \"write\")"), out);
        assertFalse(out.contains("Checking for updates"), out);
    }

    @Test
    void jcmdToolIsNotInstrumented() throws Exception {
        ProcessBuilder jcmd = new ProcessBuilder(BIN + "jcmd", "-l");
        // JAVA_TOOL_OPTIONS makes jcmd's own JVM load the agent; no server URL is given.
        jcmd.environment().put("JAVA_TOOL_OPTIONS", "-javaagent:" + copyAgent());
        String out = readAll(jcmd.redirectErrorStream(true).start().getInputStream());
        assertTrue(out.contains("Seeker: process is not supported, agent is disabled"), out);
    }

    @Test
    void settingsComeFromPropertyThenPropertiesFile() throws Exception {
        Path home = Files.createDirectories(dir.resolve("home"));
        // The home folder starts empty, and the agent is expected to write its default
        // seeker.properties into it.
        runAgent(closedUrl(), "-Dseeker.home.dir=" + home, "-version");
        try (InputStream defaults = getClass().getResourceAsStream("/seeker.properties")) {
            // The /seeker.properties resource on the test class path is taken as the expected
            // default content.
            assertEquals(new String(defaults.readAllBytes()), Files.readString(home.resolve("seeker.properties")));
        }

        // This file sits beside the agent jar; its server URL conflicts with the -D one, and its
        // project key is quoted and contains a space.
        Files.write(dir.resolve("seeker.properties"), Arrays.asList("seeker.server.url=http://localhost:1",
                "seeker.project.key = \"my project\""));
        String url = closedUrl();
        // The trailing slash is added on purpose; the message at the next line must show the URL
        // without it.
        String out = runAgent(url + "/", "-version");
        assertTrue(out.contains("will use " + url + " instead"), out);
        // The quotes and the space are expected to be removed from the key, giving myproject.
        assertTrue(out.contains("projectKey=myproject to"), out);
        assertTrue(out.contains("The same config key named seeker.server.url is set using two different ways"), out);
    }

    @Test
    void embeddedStdoutGoesToAFreshLogFile() throws Exception {
        Path log = dir.resolve("seeker.out.log");
        // Pre-fills the log with 2 MiB of zero bytes, twice the 1 MB limit set at the next run.
        Files.write(log, new byte[2 * 1024 * 1024]);
        Files.write(dir.resolve("seeker.properties"), Arrays.asList("seeker.agent.stdout.embed=true"));
        String out = runAgent(closedUrl(), "-Dseeker.agent.stdout.embed=true", "-Dseeker.log.max.size.mb=1", "-version");
        assertFalse(out.contains("Checking for updates"), out);
        // A file under 1 MiB that contains the new update-check line shows that the oversized log
        // was replaced rather than appended to.
        assertTrue(Files.size(log) < 1024 * 1024);
        assertTrue(Files.readString(log).contains("[Seeker Java Agent] Checking for updates"));
    }

    @Test
    void httpsServerIsUsedWithoutValidatingItsCertificate() throws Exception {
        Path keystore = dir.resolve("stand-in.p12");
        // Creates a self-signed RSA key for CN=localhost, valid for 2 days, that no trusted
        // authority has issued.
        run(Arrays.asList(BIN + "keytool", "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-dname", "CN=localhost",
                "-validity", "2", "-keystore", keystore.toString(), "-storepass", "changeit", "-keypass", "changeit"));
        // Passing a keystore makes the server child serve HTTPS.
        try (Server server = new Server("2020.07.0", keystore.toString(), "changeit")) {
            assertTrue(server.url.startsWith("https://localhost:"), server.url);
            String out = runAgent(server.url, "-version");
            assertTrue(out.contains(CORE_LINE), out);
            assertTrue(server.log().contains("GET /rest/api/latest/installers/agents/binaries/JAVA"), server.log());
        }
    }

    /**
     * Extra arguments come after the agent options, so callers pass JVM options first and end with
     * -version or with -cp, a main class and its arguments.
     */
    private String runAgent(String serverUrl, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(BIN + "java", "-javaagent:" + copyAgent(),
                "-Dseeker.server.url=" + serverUrl));
        command.addAll(Arrays.asList(args));
        return run(command);
    }

    /**
     * An existing copy is kept, so later runs in one test reuse the same installation and see what
     * earlier runs installed there.
     */
    private Path copyAgent() throws IOException {
        Path jar = dir.resolve("seeker-agent.jar");
        if (!Files.exists(jar)) {
            // The path is relative to the working directory, where the build is expected to have
            // placed the packaged agent.
            Files.copy(Paths.get("target", "seeker-agent.jar"), jar);
        }
        return jar;
    }

    /**
     * Copies only SleepingApp's class file into dir/app under its package path, so the child's
     * class path holds nothing else from the tests. Files.copy fails if the file already exists,
     * so each test may call this at most once.
     */
    private String appClassPath() throws IOException {
        String classFile = SleepingApp.class.getName().replace('.', '/') + ".class";
        Path target = Files.createDirectories(dir.resolve("app").resolve(classFile).getParent()).resolve(
                classFile.substring(classFile.lastIndexOf('/') + 1));
        try (InputStream in = SleepingApp.class.getClassLoader().getResourceAsStream(classFile)) {
            Files.copy(in, target);
        }
        return dir.resolve("app").toString();
    }

    /**
     * Binds any free port and closes it straight away, so right afterwards nothing listens there
     * and connections to the returned URL are refused.
     */
    private static String closedUrl() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://localhost:" + socket.getLocalPort();
        }
    }

    private static Process start(List<String> command) throws IOException {
        // Merging stderr into stdout keeps all output in one stream; java -version, for example,
        // prints to stderr.
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    private static String run(List<String> command) throws Exception {
        Process process = start(command);
        // Output is read to the end before waitFor, so the child cannot block on a full pipe.
        String out = readAll(process.getInputStream());
        process.waitFor();
        return out;
    }

    private static String readAll(InputStream in) throws IOException {
        // Decodes with the platform default charset.
        return new String(in.readAllBytes());
    }

    /** The Enterprise Server stand-in in a child JVM, its standard output kept as the request log. */
    private static final class Server implements AutoCloseable {
        final Process process;
        final String url;
        /**
         * A StringBuffer because the reader thread appends to it while the test thread reads it.
         */
        private final StringBuffer log = new StringBuffer();

        /**
         * The port argument 0 lets the server choose a free port; args adds the core version and,
         * optionally, a keystore file and its password.
         */
        Server(String... args) throws IOException {
            List<String> command = new ArrayList<>(Arrays.asList(BIN + "java", "-cp", Paths.get("target", "test-classes").toString(),
                    "com.telnovia.seeker.stubs.EnterpriseServerStandIn", "0"));
            command.addAll(Arrays.asList(args));
            process = start(command);
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Blocks until the server prints its first line, so no test proceeds before the server
            // is listening; the line reads "... listening on <url>, serving core <version>".
            String first = out.readLine();
            url = first.substring(first.indexOf("listening on ") + 13, first.indexOf(", serving"));
            Thread reader = new Thread(() -> {
                try {
                    for (String line = out.readLine(); line != null; line = out.readLine()) {
                        log.append(line).append('\n');
                    }
                } catch (IOException ignored) {
                }
            });
            // A daemon thread does not keep the test JVM alive; the loop ends when close destroys
            // the process and its output reaches end of stream.
            reader.setDaemon(true);
            reader.start();
        }

        String log() throws InterruptedException {
            // Gives the reader thread time to append the lines for requests that were just
            // answered; 200 ms is a wait, not a guarantee.
            Thread.sleep(200);
            return log.toString();
        }

        @Override
        public void close() {
            process.destroy();
        }
    }
}
