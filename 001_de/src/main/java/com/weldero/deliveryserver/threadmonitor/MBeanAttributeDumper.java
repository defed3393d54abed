/*
 * Samples a set of JMX MBean attributes, JVM heap and runtime figures and cache statistics once
 * per nextTime interval, and appends each sample as one line to a rotating log file. config picks
 * the categories and opens the first file, so it must run before dump. dump then walks the sorted
 * categories and builds one JSON object per category, either from the static dumpDatas table or,
 * for db, java and cache, from dedicated queries. When the current file grows past 10 MiB it is
 * zipped and a fresh file is opened.
 */
package com.weldero.deliveryserver.threadmonitor;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.common.util.threadmonitor.DSMonitorStrategy;
import de.elvotec.common.util.threadmonitor.DSMonitorUtils;
import de.elvotec.idea.bb.cache.CacheMXBean;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.ServiceMBeanServerImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MBeanServerInvocationHandler;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

@RevisionInfo(revision = "$Revision: 67145 $", name = "$Name: 16.0.0.687_201612052302 $")
public class MBeanAttributeDumper implements DSMonitorStrategy {

    private static final Logger log = LoggerFactory.getLogger(LoggerConstants.MONITORING);

    private final SimpleDateFormat SDF2 = new SimpleDateFormat("yyyyMMdd-HHmmss");

    /**
     * Embedded in every log file name, giving names like mbeanattribute_V1_<yyyyMMdd-HHmmss>.log
     * with a timestamp to the second.
     */
    private static final int VERSION = 1;

    /**
     * One row of the static attribute table: the MBean to read, the category written into its JSON
     * object and the attribute names to fetch.
     */
    private static class DumpData {

        ObjectName objectName;

        String category;

        String[] names;

        public DumpData(final ObjectName pObjectName, final String pCategory, final String[] pNames) {
            this.objectName = pObjectName;
            this.category = pCategory;
            this.names = pNames;
        }
    }

    /**
     * Maps a category key to its MBean and attributes; filled once in the static block and only
     * read afterwards.
     */
    private static final Map<String, DumpData> dumpDatas = new HashMap<>();

    private static final String[] CATEGORIES;

    static {
        // Entries are added in order inside one try, so a malformed name stops the remaining puts
        // and those categories then produce no output. The db, java and cache categories have no
        // entry here and are handled directly in dump.
        try {
            dumpDatas.put("operationsystem", new DumpData(new ObjectName("java.lang:type=OperatingSystem"), "operationsystem", new String[] { "FreePhysicalMemorySize", "SystemCpuLoad", "SystemLoadAverage", "OpenFileDescriptorCount", "FreePhysicalMemorySize" }));
            dumpDatas.put("catalina", new DumpData(new ObjectName("Catalina:type=ThreadPool,name=\"http-bio-8080\""), "catalina", new String[] { "currentThreadsBusy", "maxThreads", "currentThreadCount" }));
            dumpDatas.put("cacheworker", new DumpData(new ObjectName("com.weldero.deliveryserver.service:name=CacheWatchWorker"), "cacheworker", new String[] { "WatcherUsedMem", "WatcherMinMem", "TotalUsedMemory" }));
            dumpDatas.put("logging", new DumpData(new ObjectName("com.weldero.deliveryserver.service:name=LoggingServiceConfigurationServiceImpl"), "logging", new String[] { "CriticalCount", "ErrorCount", "FatalCount", "WarnCount" }));
            dumpDatas.put("registry", new DumpData(new ObjectName("com.weldero.deliveryserver.service:name=RegistryServiceImpl"), "registry", new String[] { "CommitCount", "CommitFailedCount", "CommitRetryCount", "CancelCount", "BeginModificationCount" }));
            dumpDatas.put("auth", new DumpData(new ObjectName("com.weldero.deliveryserver.service:name=ClientInfoService"), "auth", new String[] { "TotalAuthenticationFaileds", "TotalAuthentications" }));
            dumpDatas.put("session", new DumpData(new ObjectName("com.weldero.deliveryserver.service:name=WebletSessionPoolImpl"), "session", new String[] { "SessionCount", "AnonymousSessionCount", "InvalideSessionCount", "ActiveSessionCount" }));
            dumpDatas.put("locking", new DumpData(new ObjectName("com.weldero.deliveryserver.service:name=DSLockServiceImpl"), "locking", new String[] { "TotalTryLock", "TotalUnlock", "TotalUnlock", "TotalLockNotGranted" }));
            dumpDatas.put("iomonitor", new DumpData(new ObjectName("com.weldero.deliveryserver.service:name=DSIOMonitorService"), "iomonitor", new String[] { "SocketInputByteCounter", "SocketOutputByteCounter", "FileInputByteCounter", "FileOutputByteCounter", "MemoryInputByteCounter", "MemoryOutputByteCounter", "SocketOutputInstanceCounter", "SocketInputInstanceCounter", "FileInputInstanceCounter", "FileOutputInstanceCounter", "MemoryInputInstanceCounter", "MemoryOutputInstanceCounter" }));
            dumpDatas.put("modification", new DumpData(new ObjectName("com.weldero.deliveryserver.service:name=ClusterReplicationModificationWorker"), "modification", new String[] { "TotalModifications", "SendedModifications", "CurrentModifications" }));
            dumpDatas.put("notification", new DumpData(new ObjectName("com.weldero.deliveryserver.service:name=ClusterCommunicationHandlerWrapper"), "notification", new String[] { "BroadcastedMessages", "HandledMessages" }));
            dumpDatas.put("transfer", new DumpData(new ObjectName("com.weldero.deliveryserver.service:name=ClusterTransferServiceImpl"), "transfer", new String[] { "TotalWrite", "TotalFetchLocal", "TotalFetchRemote", "ParcelTerminalSize" }));
        } catch (MalformedObjectNameException ex) {
            log.critical("", ex);
        }

        // Default category list, used when configuration names none; it is assigned outside the
        // try, so it is set even if building the table failed.
        CATEGORIES = new String[] { "db", "java", "cache", "operationsystem", "catalina", "cacheworker", "logging", "registry", "auth", "session", "locking", "iomonitor", "modification", "notification", "transfer" };
    }

    private MBeanServer mbeanServer;

    private File logDirectory;

    private PrintWriter logFileWriter;

    private File logFile;

    /**
     * The TreeSet keeps categories lowercased, de-duplicated and sorted, which fixes the order in
     * which dump visits them.
     */
    private final Set<String> categories = new TreeSet<>();

    /**
     * Names of the archives created by this instance, oldest first; only these are deleted during
     * rotation, so archives from earlier runs stay.
     */
    private final List<String> logFiles = new ArrayList<>();

    public MBeanAttributeDumper() {
        ServiceMBeanServerImpl.showAllMBeans = true;
    }

    @Override
    public long nextTime() {
        // Returns 1000 * 60 = 60000 as the fixed interval between samples; unlike
        // LongRequestStrategy, it is not configurable.
        return 1000 * 60;
    }

    @Override
    public void config(final Map<String, String> pConfiguration) {
        try {
            this.mbeanServer = ManagementFactory.getPlatformMBeanServer();

            String catgoriesValue = pConfiguration.get("dsmonitor.strategy.mbean.categories");
            if (catgoriesValue != null) {
                // Tokens may be separated by spaces, commas or semicolons and are lowercased, so
                // "Java, DB;cache" selects java, db and cache.
                StringTokenizer st = new StringTokenizer(catgoriesValue, " ,;");
                while (st.hasMoreElements()) {
                    this.categories.add(StringUtils.toLowerCase(st.nextToken()));
                }
            }
            // An empty or missing setting selects every known category.
            if (this.categories.isEmpty()) {
                this.categories.addAll(Arrays.asList(CATEGORIES));
            }

            this.logDirectory = DSMonitorUtils.getLogDirectory(pConfiguration);
            this.logFile = buildLogFile(".log");
            // If the file cannot be opened, the error is only logged and logFileWriter stays null.
            this.logFileWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(this.logFile), Charset.forName("UTF-8")));
        } catch (FileNotFoundException ex) {
            log.error("", ex);
        }
    }

    private File buildLogFile(final String pExtension) {
        File result = new File(logDirectory, "mbeanattribute_V" + VERSION + "_" + SDF2.format(new Date()) + pExtension);
        return result;
    }

    @Override
    public void dump() {
        Date now = new Date();
        try {
            // Each line starts with the epoch milliseconds and the readable time, tab-separated,
            // before the JSON, as in <millis><TAB><yyyyMMdd-HHmmss><TAB>{...}.
            logFileWriter.append(Long.toString(now.getTime())).append("\t").append(this.SDF2.format(now)).append("\t");

            JSONObject datas = new JSONObject();
            datas.put("time", now.getTime());
            datas.put("hrtime", this.SDF2.format(now));
            for (String category : this.categories) {
                DumpData data = dumpDatas.get(category);
                // Categories with no table entry, such as db, java, cache or an unknown name from
                // configuration, are skipped here.
                if (data != null) {
                    JSONObject object = build(category, data.objectName, data.names);
                    datas.put(category, object);
                }
            }

            if (this.categories.contains("db")) {
                JSONObject dbs = new JSONObject();
                dbs.put("category", "db");

                try {
                    // Every database MBean matching the name pattern is read with the same three
                    // counters and stored under its name key inside the db object.
                    Set<ObjectName> set = mbeanServer.queryNames(new ObjectName("com.weldero.deliveryserver.service:type=database,name=*"), null);
                    for (ObjectName name : set) {
                        JSONObject object = build(name.getKeyProperty("name"), name, new String[] { "CommitCount", "RollbackCount", "TransactionCount" });
                        dbs.put(name.getKeyProperty("name"), object);
                    }

                    datas.put("db", dbs);
                } catch (MalformedObjectNameException ex) {
                    log.error("", ex);
                }
            }

            if (this.categories.contains("java")) {
                JSONObject object = buildJavaDatas();
                datas.put("java", object);

            }

            if (this.categories.contains("cache")) {
                // Unlike the other categories, cache data is not nested: each qualifying cache is
                // put at the top level under its own name.
                buildCacheDatas(datas);
            }

            logFileWriter.append(datas.toString());
        } catch (JSONException ex) {
            log.error("", ex);
        }
        // Runs even when building the JSON failed, so each sample still ends its own line.
        logFileWriter.println();
        logFileWriter.flush();

        // rotate: zip the full log file, start a new one and keep at most 8 archives
        if (logFile.length() > 10 * 1024 * 1024) {
            try {
                logFileWriter.close();
                File compressedFile = compress(logFile);
                logFiles.add(compressedFile.getName());
                logFile = buildLogFile(".log");
                logFileWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(logFile), Charset.forName("UTF-8")));
                // Example: when the ninth archive is added the list holds nine names, so the
                // oldest is removed from the list and deleted, leaving eight.
                while (logFiles.size() > 8) {
                    File file = new File(logDirectory, logFiles.remove(0));
                    file.delete();
                }
            } catch (IOException ex) {
                log.error("", ex);
            }
        }
    }

    private void buildCacheDatas(final JSONObject pDatas) throws JSONException {
        try {
            Set<ObjectName> set = mbeanServer.queryNames(new ObjectName("com.weldero.deliveryserver.service:type=cache,name=*"), null);
            for (ObjectName objectName : set) {
                // A typed proxy reads the cache attributes through the MBean server; only caches
                // that report isExtendsCache are recorded.
                CacheMXBean cacheMBean = MBeanServerInvocationHandler.newProxyInstance(mbeanServer, objectName, CacheMXBean.class, true);
                if (cacheMBean.isExtendsCache()) {
                    JSONObject cacheData = new JSONObject();
                    cacheData.put("name", cacheMBean.getName());
                    cacheData.put("BindCount", cacheMBean.getBindCount());
                    cacheData.put("EntrySize", cacheMBean.getEntrySize());
                    cacheData.put("LookupCount", cacheMBean.getLookupCount());
                    cacheData.put("MishitCount", cacheMBean.getMishitCount());
                    cacheData.put("UsedMemory", cacheMBean.getUsedMemory());
                    pDatas.put(cacheMBean.getName(), cacheData);
                }
            }
        } catch (MalformedObjectNameException ex) {
            log.warn("", ex);
        }

    }

    /**
     * Reads each attribute separately, so a failing one is logged and skipped while the rest are
     * still recorded. Float and Double values are multiplied by 100 and truncated to int, so a
     * SystemCpuLoad of 0.4567 becomes 45. Null values are left out, and anything else is stored as
     * its string form.
     */
    private void add(final JSONObject pObject, final ObjectName pObjectName, final String[] pAttributes) throws JSONException {
        for (String attribute : pAttributes) {
            try {
                Object value = mbeanServer.getAttribute(pObjectName, attribute);
                if (value instanceof Float || value instanceof Double) {
                    Number number = (Number) value;
                    pObject.put(attribute, (int) (number.doubleValue() * 100));
                } else {
                    if (value != null) {
                        pObject.put(attribute, value.toString());
                    }
                }
            } catch (JMException ex) {
                log.warn("", ex);
            }
        }
    }

    /**
     * The heap figures come from four separate getHeapMemoryUsage calls, so they may reflect
     * slightly different moments.
     */
    private JSONObject buildJavaDatas() throws JSONException {
        JSONObject result = new JSONObject();

        result.put("category", "java");

        MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();

        result.put("committed", memoryMXBean.getHeapMemoryUsage().getCommitted());
        result.put("init", memoryMXBean.getHeapMemoryUsage().getInit());
        result.put("max", memoryMXBean.getHeapMemoryUsage().getMax());
        result.put("used", memoryMXBean.getHeapMemoryUsage().getUsed());
        result.put("uptime", ManagementFactory.getRuntimeMXBean().getUptime());
        result.put("starttime", ManagementFactory.getRuntimeMXBean().getStartTime());
        result.put("threadcount", ManagementFactory.getThreadMXBean().getThreadCount());

        return result;
    }

    private JSONObject build(final String pCategory, final ObjectName pObjectName, final String[] pAttributes) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("category", pCategory);
        add(result, pObjectName, pAttributes);
        return result;
    }

    /**
     * Streams the log file through a 64 KiB buffer into a single zip entry of the same name beside
     * it, so x.log becomes x.log.zip, then returns the archive.
     */
    private File compress(final File pLogFile) throws IOException {
        String compressedFileName = pLogFile.getName() + ".zip";
        File compressedFile = new File(pLogFile.getParentFile(), compressedFileName);
        FileInputStream fileInputStream = new FileInputStream(pLogFile);
        ZipOutputStream zipOutputStream = null;
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(compressedFile);
            zipOutputStream = new ZipOutputStream(fileOutputStream);
            zipOutputStream.putNextEntry(new ZipEntry(pLogFile.getName()));
            byte[] buffer = new byte[64 * 1024];
            for (int read = fileInputStream.read(buffer); read > 0; read = fileInputStream.read(buffer)) {
                zipOutputStream.write(buffer, 0, read);
            }
            zipOutputStream.flush();
        } finally {
            IOUtils.closeQuietly(zipOutputStream);
            fileInputStream.close();
        }
        // Deletion runs only after both streams are closed; an IOException while zipping skips it
        // and leaves the original log in place.
        pLogFile.delete();
        return compressedFile;
    }

    @Override
    public String toString() {
        return "MBeanAttributeDumper{categories=" + categories + '}';
    }
}
