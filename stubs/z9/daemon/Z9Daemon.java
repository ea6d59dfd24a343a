// Stand-in for the host platform's class z9.daemon.Z9Daemon.
package z9.daemon;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import org.hibernate.Session;
import z9.config.*;
import z9.db.DbChange;
import z9.db.DbChangeOp;
import z9.db.importexport.demodata.DevCreationTemplateDataFactory;
import z9.drivers.DriverBase;
import z9.drivers.DriverCoordinator;
import z9.drivers.diagnostics.HealthCheckHandler;
import z9.om.Node;
import z9.om.api.DevCreationTemplateParams;
import z9.om.api.DevCreationTemplateType;
import z9.om.dev.Dev;
import z9.om.dev.DevMod;
import z9.om.dev.DevPlatform;
import z9.om.dev.types.Controller;
import z9.om.dev.types.Door;
import z9.om.evt.EvtNodeRef;
import z9.om.softwareupdate.SoftwareUpdate;
import z9.platform.*;

// The host's start: settings -> globals, driver by class name, run, then commands from standard input.
public class Z9Daemon {
    public static void main(String[] args) throws Exception {
        Properties settings = loadSettings(args.length > 0 ? args[0] : "stubs/z9daemon.properties");
        Z9DaemonGlobals globals = buildGlobals(settings);
        DriverBase driver;
        try {
            driver = createDriver(setting(settings, "driverClass", "z9.drivers.zkteco.omni.ZkOmniDriver"));
            driver.run(globals, new ThreadGroup("drivers"));
        } catch (Exception e) {
            System.err.println("Start refused: " + (e.getMessage() != null ? e.getMessage() : e));
            System.exit(1);
            return;
        }
        commandLoop(driver, globals, System.in, System.out);
        System.exit(0);
    }

    public static Properties loadSettings(String path) throws IOException {
        Properties p = new Properties();
        try (Reader r = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        return p;
    }

    private static String setting(Properties p, String key, String defaultValue) {
        String v = p.getProperty(key);
        return v == null || v.isBlank() ? defaultValue : v.trim();
    }

    public static Z9DaemonGlobals buildGlobals(Properties p) {
        KeystoreConfig keystore = new KeystoreConfig();
        keystore.setKeystore(setting(p, "keystore", null));
        keystore.setKeystorePassword(setting(p, "keystorePassword", null));
        WebServerConfig web = new WebServerConfig();
        web.setListenPort(Integer.parseInt(setting(p, "listenPort", "0")));
        web.setUseHttps(Boolean.parseBoolean(setting(p, "useHttps", "false")));
        web.setKeystoreConfig(keystore);
        ZkOmniDriverConfig omni = new ZkOmniDriverConfig();
        omni.setWebServerConfig(web);
        String threads = setting(p, "numExecutorThreads", null);
        omni.setNumExecutorThreads(threads == null ? null : Integer.valueOf(threads));
        SoftwareUpdateConfig softwareUpdate = new SoftwareUpdateConfig();
        softwareUpdate.setSoftwareUpdatePath(setting(p, "softwareUpdatePath", softwareUpdate.getSoftwareUpdatePath()));
        DaemonConfig config = new DaemonConfig();
        config.setZkOmniDriverConfig(omni);
        config.setSoftwareUpdateConfig(softwareUpdate);
        config.setJdbcUrl(setting(p, "jdbcUrl", "jdbc:h2:mem:z9;DB_CLOSE_DELAY=-1"));
        config.setInitSqlFile(setting(p, "initSqlFile", null));
        config.setNodeName(setting(p, "nodeName", "node1"));

        Z9DaemonGlobals globals = new Z9DaemonGlobals();
        globals.setDaemonConfig(config);
        globals.setHealthCheckHandler(new HealthCheckHandler());
        globals.setDriverCoordinator(new DriverCoordinator(null, config.getNodeName()));
        globals.setEvtNodeRef(new EvtNodeRef(config.getNodeName()));
        return globals;
    }

    public static DriverBase createDriver(String className) throws ReflectiveOperationException {
        return (DriverBase) Class.forName(className).getDeclaredConstructor().newInstance();
    }

    // One command per line, one result line per command.
    public static void commandLoop(DriverBase driver, Z9DaemonGlobals globals, InputStream in, PrintStream out) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            String[] a = line.trim().split("\\s+");
            if (a[0].isEmpty()) continue;
            try {
                out.println(execute(driver, globals, a));
            } catch (Exception e) {
                out.println("error: " + (e.getMessage() != null ? e.getMessage() : e));
            }
            out.flush();
            if (a[0].equals("quit")) return;
        }
        driver.stop(); // end of input
    }

    private static String execute(DriverBase driver, Z9DaemonGlobals globals, String[] a) throws Exception {
        switch (a[0]) {
            case "resync": driver.doorResync(num(a, 1)); return "ok";
            case "unlock": driver.doorMomentaryUnlock(num(a, 1)); return "ok";
            case "reboot": driver.doorReboot(num(a, 1)); return "ok";
            case "update": driver.doorSoftwareUpdate(num(a, 1), num(a, 2)); return "ok";
            case "controller-resync": driver.controllerResync(num(a, 1)); return "ok";
            case "changed":
                Class<?> cls = switch (arg(a, 1)) {
                    case "Door" -> Door.class;
                    case "Controller" -> Controller.class;
                    default -> throw new IllegalArgumentException("class must be Door or Controller");
                };
                driver.onDbChanges(List.of(new DbChange(DbChangeOp.valueOf(arg(a, 3)), cls, num(a, 2))));
                return "ok";
            case "doors": return unids(createDevs(driver, globals, DevCreationTemplateType.DOOR_ZK_OMNI, num(a, 1), num(a, 2)));
            case "controller": return unids(createDevs(driver, globals, DevCreationTemplateType.IO_CONTROLLER_ZK_OMNI_API_PLACEHOLDER, num(a, 1), null));
            case "firmware": return String.valueOf(registerFirmware(driver, globals, DevMod.valueOf(arg(a, 1)), new File(arg(a, 2))));
            case "health": driver.healthCheck(); return "ok";
            case "quit": driver.stop(); return "ok";
            default: throw new IllegalArgumentException("unknown command: " + a[0]);
        }
    }

    private static String arg(String[] a, int i) {
        if (i >= a.length) throw new IllegalArgumentException("missing argument " + i + " of " + a[0]);
        return a[i];
    }

    private static int num(String[] a, int i) { return Integer.parseInt(arg(a, i)); }

    private static String unids(List<Dev> devs) {
        StringBuilder sb = new StringBuilder();
        for (Dev d : devs) sb.append(sb.length() == 0 ? "" : " ").append(d.getUnid());
        return sb.toString();
    }

    private static DevPlatformInfo platform(DevPlatform devPlatform) {
        DevPlatformMgr.verifyDevPlatformsContains(devPlatform);
        return DevPlatformMgr.get(devPlatform);
    }

    // Creates devices from the platform's template under a parent device, saves them and announces them to the driver.
    static List<Dev> createDevs(DriverBase driver, Z9DaemonGlobals globals, DevCreationTemplateType type, int parentUnid, Integer quantity) throws Exception {
        DevCreationTemplateDataFactory factory = platform(DevPlatform.ZK_OMNI).getTemplates().get(type).getDeclaredConstructor().newInstance();
        DevCreationTemplateParams params = factory.createDevCreationTemplateParams(type);
        params.setQuantity(quantity);
        List<Dev> devs = new ArrayList<>();
        driver.inSession(s -> {
            Dev parent = s.get(Dev.class, parentUnid);
            if (parent == null) throw new IllegalArgumentException("no device with unid " + parentUnid);
            Node node = node(s, globals.getDaemonConfig().getNodeName());
            devs.addAll(factory.createTemplateData(node.getUnid().longValue(), "en", params, List.of())
                    .generateData(s, node, parent, parent.getAccount()).getDevs());
            for (Dev d : devs) s.save(d);
        });
        List<DbChange> changes = new ArrayList<>();
        for (Dev d : devs) changes.add(new DbChange(DbChangeOp.INSERT, d.getClass(), d.getUnid()));
        driver.onDbChanges(changes);
        return devs;
    }

    private static Node node(Session s, String name) {
        Node node = s.createQuery("from " + Node.class.getName() + " where name = :name", Node.class)
                .setParameter("name", name).setMaxResults(1).uniqueResult();
        if (node == null) {
            node = new Node();
            node.setName(name);
            s.save(node);
        }
        return node;
    }

    // Registers a firmware file: the platform parses its name and validates its contents, then it is copied and saved.
    static int registerFirmware(DriverBase driver, Z9DaemonGlobals globals, DevMod devMod, File file) throws Exception {
        SoftwareUpdateFileValidatorFactory factory = platform(devMod.getDevPlatform()).getSoftwareUpdateFileValidatorFactory();
        SoftwareUpdateFilenameParser parser = factory.createSoftwareUpdateFilenameParser(devMod);
        if (parser == null) throw new IllegalArgumentException("no firmware files for " + devMod);
        SoftwareUpdate su = new SoftwareUpdate();
        parser.parse(file.getName(), su);
        factory.createSoftwareUpdateFileValidator(devMod, su.getArch()).validateFile(file);
        su.setDevPlatform(devMod.getDevPlatform());
        su.setDevType(devMod.getDevType());
        su.setDevMod(devMod);
        su.setFilename(file.getName());
        su.setPath(SoftwareUpdate.getDefaultPath(su));
        File dest = new File(new File(globals.getDaemonConfig().getSoftwareUpdateConfig().getSoftwareUpdatePath(), su.getPath()), su.getFilename());
        dest.getParentFile().mkdirs();
        Files.copy(file.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        driver.inSession(s -> s.save(su));
        return su.getUnid();
    }
}
