/*
 * Estimates how many bytes an object graph occupies by reading its fields with reflection and
 * adding up per-object sizes taken from a Sizes table, then writes reports of what it measured.
 * sizeOf walks the graph in a loop with an explicit stack, while sizeOf2 walks it recursively and
 * logs each step. Both use the alreadySeen identity set, so an object counted in one call is
 * skipped in later calls until resetAll. Each call after the first also keeps the objects it newly
 * reached in a difference set, which reportSizesToConsole prints after the global report. The
 * layout of each class's fields is cached in a static map that every instance uses, and a
 * wall-clock timeout, started at the first check, can cut any walk short.
 */
package de.elvotec.idea.reflect;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.FlushableUtils;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.xmaps.content.ContentData;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.TextContentData;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.log.Console;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The public measuring methods synchronize on the instance, so one Introspector runs one walk at a
 * time. The field-layout cache is locked separately because all instances use it.
 */
@RevisionInfo(revision = "$Revision: 1.34 $", name = "$Name: 11.0.0.329_201201102318 $")
public final class Introspector {

    /**
     * Logs exceptions that are otherwise swallowed while reading static fields, hashing keys and
     * opening the report file.
     */
    private static Logger logLogger = LoggerFactory.getLogger(BasicLoggerConstants.LOG);


    /**
     * Holds every object counted so far, compared by identity. It persists across calls, so a
     * later call counts only objects that were not reached before. The report reads each key's
     * stored size from here.
     */
    private Set<IdentityKey> alreadySeen = new HashSet<IdentityKey>();
    /**
     * Bit mask tested against Field.getModifiers() to tell static fields from instance fields.
     */
    private static final int STATIC = Modifier.STATIC;

    /**
     * Milliseconds allowed after the start time in now. A value of zero lets a walk stop as soon
     * as the clock moves past the start.
     */
    private long timeout = 0;
    /**
     * Start of the current timing window. Zero means it is read from the clock at the next check.
     * Only resetFlags or setNow start a new window, so otherwise the budget runs on across several
     * calls.
     */
    private long now = 0;
    /**
     * Result of the most recent timedOut() check, returned by wasTimedOut.
     */
    private boolean timedOut = false;

    /**
     * Work list for the loop in sizeOf and doArray. If a walk times out, the entries it did not
     * visit stay here until resetFlags replaces the stack.
     */
    private Stack toSee = new Stack();
    /**
     * One set for each measuring call after the first, in call order. Each set holds the keys
     * first reached during that call.
     */
    private List<Set<IdentityKey>> differenceList = new ArrayList<Set<IdentityKey>>();

    // Per-class field data; never shrinks unless cleared explicitly.
    private static final Map<Class, ClassData> classDataCache = new HashMap<Class, ClassData>();

    /**
     * Stays true until the first measuring call ends. While it is true, no difference set is
     * created, so objects from the first call appear only in the global report.
     */
    private boolean firstPass = true;

    /**
     * Padding strings for the report. spaces10 right-aligns numbers and spaces20 pads class names
     * to 20 characters.
     */
    private static final String spacesHeader = "                   ";
    private static final String spaces10 = "          ";
    private static final String spaces20 = "                    ";

    /**
     * Column header for the per-class summary. The header below is for the per-object detail
     * lines.
     */
    private static String secondHeader = "                     #Refs   Tot. Size Class Name";
    private static String header = "CPS Instrospector:   Size Of   Class Name         Best Readable ID (PersistentObject)";

    /**
     * Only IdentityKey.hashCode reads this flag. While it is true, which is the default, every key
     * hashes to 0 and the measured object's own hashCode is never called.
     */
    private boolean threadSafe = true;

    /**
     * Chosen once per instance from the running Java version.
     */
    private Sizes sizes;

    public Introspector(long timeout) {
        this.timeout = timeout;
        sizes = getSizes();
    }

    /**
     * Returns the padded byte estimate for candidate plus every object reachable from it that was
     * not counted before. It returns 0 for null or for an object that is already counted.
     */
    public int sizeOf(Object candidate) {
        synchronized (this) {
            this.toSee.push(candidate);
            int ret = 0;
            Object subject = null;
            Set<IdentityKey> differenceSet = null;

            // The set created here gathers only the objects this call is the first to reach.
            if (!this.firstPass) {
                differenceSet = new HashSet<IdentityKey>();
                this.differenceList.add(differenceSet);
            }

            // The loop stops when the stack is empty or the timeout has passed. On a timeout the
            // unvisited entries stay on the stack and the partial total is returned.
            while (!this.timedOut() && !this.toSee.isEmpty()) {
                IdentityKey currentKey = null;
                subject = this.toSee.pop();

                if (subject == null) return ret;

                // skip interned strings, they are handled by the runtime and the effect is too complex to
                // deal with.
                if (skipInterned(subject)) continue;

                // Skip classes
                if (subject instanceof Class) continue;

                currentKey = new IdentityKey(subject);
                boolean seen = this.alreadySeen.contains(currentKey);
                if (seen) continue; // skip already seen

                // The object is marked before its fields are pushed, so any later path back to it,
                // such as a cycle, is skipped.
                this.alreadySeen.add(currentKey);
                if (!this.firstPass) differenceSet.add(currentKey);

                Class subjectClass = subject.getClass();
                int currentSubjectSize = 0;

                if (subjectClass.isArray()) {
                    //==============================================
                    // check for an array, special size handling is
                    // needed for arrays
                    //==============================================
                    currentSubjectSize += this.doArray(subject);
                } else {
                    // A weak or soft reference counts as one pointer and its fields are not
                    // pushed, so its referent is not followed.
                    if (subject instanceof WeakReference || subject instanceof SoftReference) {
                        currentSubjectSize += sizes.getPointerSize();
                    } else {
                        ClassData cd;

                        // createClassData stores into the cache, so both the lookup and the
                        // creation run under the cache lock.
                        synchronized (classDataCache) {
                            cd = classDataCache.get(subjectClass);

                            if (cd == null) {
                                // if this blows us up, the instrospector is exhausted.
                                cd = createClassData(subjectClass);
                            }
                        }

                        // Adds this class's own instance fields: their primitive bytes plus one
                        // pointer for each reference field.
                        currentSubjectSize += cd.getDataSize(sizes.getPointerSize());

                        Object[] referencedObjects = cd.getReferencedObjects(subject);

                        for (int i = 0; i < referencedObjects.length; i++) {
                            if (referencedObjects[i] != null) this.toSee.push(referencedObjects[i]);
                        }

                        // Fields declared by each superclass are also part of the instance. So
                        // every ancestor up to Object adds its data size and pushes its
                        // references, all read from the same subject.
                        Class superClass = subjectClass;

                        superClass = superClass.getSuperclass();

                        while (superClass != null) {
                            synchronized (classDataCache) {
                                cd = classDataCache.get(superClass);

                                if (cd == null) {
                                    // if this blows us up, the instrospector is exhausted.
                                    cd = createClassData(superClass);
                                }
                            }

                            currentSubjectSize += cd.getDataSize(sizes.getPointerSize());

                            referencedObjects = cd.getReferencedObjects(subject);

                            for (int i = 0; i < referencedObjects.length; i++) {
                                if (referencedObjects[i] != null) this.toSee.push(referencedObjects[i]);
                            }

                            superClass = superClass.getSuperclass();
                        }
                    }
                }

                // Example with JDK14Sizes: an object with one int and one reference field, and no
                // other inherited fields, gives 4 + 4 + 8 = 16, already a multiple of 8. An object
                // with only a byte field gives 1 + 8 = 9, which is padded by 7 to 16.
                currentSubjectSize += sizes.getClassSize();
                // Pad to 8 bytes
                int memoryBlock = (8 - currentSubjectSize % 8) % 8;
                currentSubjectSize += memoryBlock;
                // The size stored on the key is what reportSetToConsole prints and adds up for
                // each class.
                currentKey.setSize(currentSubjectSize);
                ret += currentSubjectSize;
            }

            firstPass = false;

            // Every counted size is already a multiple of 8, so this normally adds 0.
            int memoryBlock = (8 - ret % 8) % 8;
            return ret + memoryBlock;
        }
    }

    @RevisionInfo(revision = "$Revision: 1.34 $", name = "$Name: 11.0.0.329_201201102318 $")
    private static class ObjData {
        public Object candidate;
    }

    /**
     * Gives the same kind of estimate as sizeOf, but works by recursion through handleObject. It
     * appends start and end trace lines for each visited object to introspector.log in the daily
     * log directory. If that file cannot be opened, no walk takes place and 0 is returned.
     */
    public int sizeOf2(Object candidate) {
        synchronized (this) {
            int ret = 0;
            Set<IdentityKey> differenceSet = null;

            if (!this.firstPass) {
                differenceSet = new HashSet<IdentityKey>();
                this.differenceList.add(differenceSet);
            }

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(new File(FileNames.getDailyLogDir(), "introspector.log"), true);

                // The PrintStream writes through fos, which the finally block flushes and closes.
                ret = this.handleObject(candidate, differenceSet, "", new PrintStream(fos));
            } catch (FileNotFoundException e) {
                e.printStackTrace(Console.ignore);
            } finally {
                FlushableUtils.flushCloseQuietly(fos);
            }

            this.firstPass = false;
            int memoryBlock = (8 - ret % 8) % 8;

            return ret + memoryBlock;
        }
    }

    /**
     * Returns the size of candidate plus everything first reached beneath it. ident grows by one
     * space per level, so the trace shows the nesting. Unlike in sizeOf, the sizes of children are
     * added into the parent's currentSubjectSize. The size stored on a key therefore covers the
     * whole newly reached subtree, not just the object itself.
     */
    private int handleObject(Object candidate, Set<IdentityKey> differenceSet, String ident, PrintStream out) {
        int ret = 0;

        if (!this.timedOut()) {
            IdentityKey currentKey = null;
            Object subject = candidate;

            if (subject == null) return ret;

            if (skipInterned(subject)) return ret; // skip interned strings

            // Skip classes
            if (subject instanceof Class) return ret;


            // Adds identifying text for content objects: the path and type name of a
            // StandardContent, or the locale and blob size of a ContentData, plus the text length
            // for TextContentData.
            String suffix = "";

            if (candidate instanceof StandardContent) {
                StandardContent content = (StandardContent)candidate;

                suffix = BAO.StandardContent().getFullPath(content) + " " + BAO.StandardContent().getTypeName(content);
            } else if (candidate instanceof ContentData) {
                ContentData contentData = (ContentData)candidate;

                suffix = "locale:" + contentData.getLocaleString() + " blobSize:" + contentData.getBlob().getSize();

                if (candidate instanceof TextContentData) {
                    suffix += " textSize:" + BAO.TextContentData().getText((TextContentData)contentData).length();
                }
            }

            // The start line is written before the seen check, so an object already counted shows
            // a start line followed by a skip line.
            out.println(ident + "start " + candidate.getClass() + " " + suffix);

            currentKey = new IdentityKey(subject);
            boolean seen = this.alreadySeen.contains(currentKey);
            if (seen) {
                out.println(ident + "...skip already seen");
                return ret; // skip already seen
            }

            this.alreadySeen.add(currentKey);
            if (!this.firstPass) differenceSet.add(currentKey);

            Class subjectClass = subject.getClass();
            int currentSubjectSize = 0;

            if (subjectClass.isArray()) {
                //==============================================
                // check for an array, special size handling is
                // needed for arrays
                //==============================================
                if (subject != null) {
                    // Each element of an object array adds one pointer plus the recursive size of
                    // that element. The loop stops early once the timeout passes.
                    currentSubjectSize += 4; // 4 bytes of length - could be less depending on size of biggest in array.
                    int len = Array.getLength(subject);
                    Class elementClass = subject.getClass().getComponentType();

                    if (!elementClass.isPrimitive()) {
                        for (int c = 0; c < len && !this.timedOut(); c++) {
                            currentSubjectSize += sizes.getPointerSize(); // push a pointer.

                            currentSubjectSize += handleObject(Array.get(subject, c), differenceSet, ident + " ", out);
                        }
                    } else {
                        int factor = sizes.getPrimitiveArraySize(elementClass);

                        currentSubjectSize += factor * len; // push for primitive data
                    }
                }
            } else {
                // As in sizeOf, a weak or soft reference is one pointer and is not followed.
                if (subject instanceof WeakReference || subject instanceof SoftReference) {
                    currentSubjectSize += sizes.getPointerSize();
                } else {
                    ClassData cd;

                    synchronized (classDataCache) {
                        cd = classDataCache.get(subjectClass);

                        if (cd == null) {
                            // if this blows us up, the instrospector is exhausted.
                            cd = createClassData(subjectClass);
                        }
                    }

                    // The recursive calls below add each referenced object's size directly into
                    // this object's total.
                    currentSubjectSize += cd.getDataSize(sizes.getPointerSize());

                    Object[] referencedObjects = cd.getReferencedObjects(subject);

                    for (int i = 0; i < referencedObjects.length; i++) {
                        if (referencedObjects[i] != null) {
                            currentSubjectSize += handleObject(referencedObjects[i], differenceSet, ident + " ", out);
                        }
                    }

                    Class superClass = subjectClass;

                    superClass = superClass.getSuperclass();

                    // Each superclass adds the fields it declares, read from the same subject.
                    while (superClass != null) {
                        synchronized (classDataCache) {
                            cd = classDataCache.get(superClass);

                            if (cd == null) {
                                // if this blows us up, the instrospector is exhausted.
                                cd = createClassData(superClass);
                            }
                        }

                        currentSubjectSize += cd.getDataSize(sizes.getPointerSize());

                        referencedObjects = cd.getReferencedObjects(subject);

                        for (int i = 0; i < referencedObjects.length; i++) {
                            if (referencedObjects[i] != null) {
                                currentSubjectSize += handleObject(referencedObjects[i], differenceSet, ident + " ", out);
                            }
                        }

                        superClass = superClass.getSuperclass();
                    }
                }
            }

            // The padding applies to a total that already includes the children, so only the
            // combined figure is rounded up to a multiple of 8.
            currentSubjectSize += sizes.getClassSize();
            // Pad to 8 bytes
            int memoryBlock = (8 - currentSubjectSize % 8) % 8;
            currentSubjectSize += memoryBlock;
            currentKey.setSize(currentSubjectSize);
            ret += currentSubjectSize;
        }

        // The end line is also written once the timeout has passed, and then ret is 0.
        out.println(ident + "end " + candidate.getClass() + " ret:" + ret);

        return ret;
    }

    /**
     * Returns the bytes of primitive static fields, plus the subject's graph when
     * includeSubjectInSize is true, plus one pointer and the uncounted graph size for each
     * non-null static reference. All parts share alreadySeen, so an object reachable both from
     * subject and from a static is counted once. Every nested sizeOf after the first call also
     * adds its own difference set.
     */
    public int sizeOf(Object subject, String[] staticFields, boolean includeSubjectInSize) {
        synchronized (this) {
            int ret = 0;
            List<Object> statics = this.getStaticVariables(subject, staticFields);
            // Entry 0 is always the Integer total of primitive static sizes. Removing it leaves
            // only the object values.
            Integer primitives = (Integer)statics.remove(0);

            ret = primitives;

            if (includeSubjectInSize) {
                ret += this.sizeOf(subject);
            }

            Iterator vars = statics.iterator();

            while (vars.hasNext()) {
                ret += sizes.getPointerSize() + this.sizeOf(vars.next());
            }

            return ret;
        }
    }

    /**
     * Returns a list whose first entry is the Integer total of primitive static field sizes and
     * whose other entries are the non-null values of the named static reference fields. It
     * searches each class from subject's own class up to Object. A name is set to null in the
     * caller's array once found, so the nearest declaring class wins and the caller's array is
     * changed. A non-static field that is found is ignored but still nulled.
     */
    public List<Object> getStaticVariables(Object subject, String[] staticFields) {
        int primitiveSize = 0;
        List<Object> ret = new ArrayList<Object>();

        if (subject != null && staticFields != null) {
            Class clazz = subject.getClass();

            do {
                for (int i = 0; i < staticFields.length; i++) {
                    if (staticFields[i] != null) {
                        try {
                            Field field = null;

                            try {
                                field = clazz.getDeclaredField(staticFields[i]);
                                staticFields[i] = null;
                            } catch (NoSuchFieldException e) {
                                e.printStackTrace(Console.ignore);
                            }

                            if (field != null) {
                                boolean access = field.isAccessible();
                                field.setAccessible(true);

                                if ((field.getModifiers() & STATIC) == 0) {
                                    // Not static, don't count.
                                    field.setAccessible(access);
                                } else {
                                    Class type = field.getType();

                                    if (type.isPrimitive()) {
                                        primitiveSize += sizes.getPrimitiveSize(type);
                                    } else {
                                        // For a static field the object argument to get is
                                        // ignored, so subject serves only as a placeholder.
                                        Object value = field.get(subject);

                                        if (value != null) ret.add(value);
                                    }

                                    field.setAccessible(access);
                                }
                            }
                        } catch (Exception ignore) {
                            // Any failure while reading a field is logged, and that field is
                            // skipped.
                            logLogger.log("", ignore, new Object[]{});
                        }
                    }
                }

                clazz = clazz.getSuperclass();
            }
            while (clazz != null);
        }

        // The primitive total is inserted at the front after the search, which is the layout
        // sizeOf expects.
        ret.add(0, Integer.valueOf(primitiveSize));

        return ret;
    }

    /**
     * Prints each declared field with its modifiers, type and name to Console.out. Because it is a
     * do-while, subject's own class is printed even when includeSuperClasses is false.
     */
    public void listFields(Class subject, boolean includeSuperClasses) {
        Class clazz = subject;

        do {
            Console.out.println("Class=" + clazz.getName());
            Console.out.println("Declared Fields");

            Field[] fields = clazz.getDeclaredFields();
            if (fields.length == 0) {
                Console.out.println("  None declared");
            } else {
                for (int i = 0; i < fields.length; i++) {
                    Console.out.println("  " +
                            Modifier.toString(fields[i].getModifiers()) + " " +
                            fields[i].getType().getName() + " " +
                            fields[i].getName());
                }
            }

            clazz = clazz.getSuperclass();
        }
        while (includeSuperClasses && clazz != null);
    }

    /**
     * A string that is itself the pooled instance is treated as runtime-owned and not counted.
     * A copy is interned, so a string not yet pooled puts the copy there and is counted.
     */
    private boolean skipInterned(Object obj) {
        if (obj instanceof String) return obj == new String((String)obj).intern();
        else return false;
    }

    /**
     * Returns only the array's length word and slot bytes. Elements of an object array are pushed
     * so that sizeOf's loop sizes them separately. Example with JDK14Sizes: int[3] gives 4 + 3 * 4
     * = 16 here, and sizeOf adds the 8-byte class size for 24. Object[2] gives 4 + 2 * 4 = 12 plus
     * whatever its elements cost.
     */
    private int doArray(Object value) {
        int ret = 0;

        if (this.timedOut()) return ret;

        // Any array is 4 bytes + items, the size of the items basically depend on the type.  Arrays
        // of primitives need less space than arrays of objects.

        if (value != null) {
            ret += 4; // 4 bytes of length - could be less depending on size of biggest in array.
            int len = Array.getLength(value);
            Class elementClass = value.getClass().getComponentType();

            if (!elementClass.isPrimitive())
            {
                for (int c = 0; c < len; c++) {
                    // If the timeout passes partway through, the rest of the elements are not
                    // pushed, and the length word plus the pointers counted so far are returned.
                    if (this.timedOut()) return ret;

                    ret += sizes.getPointerSize(); // push a pointer.
                    // A null slot still counts as a pointer, but Stack.push drops the null itself.
                    this.toSee.push(Array.get(value, c));
                }
            } else {
                int factor = sizes.getPrimitiveArraySize(elementClass);

                ret += factor * len; // push for primitive data
            }
        }

        return ret;
    }

    /**
     * Forgets every counted object and every difference set, so the next call is a first pass
     * again. The class field cache is kept; clearClassDataCache empties it.
     */
    public void resetAll() {
        this.alreadySeen.clear();
        this.differenceList.clear();
        this.firstPass = true;
        this.resetFlags();
    }

    /**
     * Drops pending work and the timeout state, so a new timing window starts at the next check.
     * alreadySeen is kept, so objects already counted are still skipped.
     */
    public void resetFlags() {
        this.toSee = new Stack();
        this.now = 0;
        this.timedOut = false;
    }

    public long getTimeout() {
        return this.timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    /**
     * Reads the clock the first time it is called after a reset, which fixes the start of the
     * window.
     */
    public long getNow() {
        if (this.now == 0) this.now = System.currentTimeMillis();

        return this.now;
    }

    /**
     * Sets the start of the timing window. Zero makes the next check read the clock instead.
     */
    public void setNow(long now) {
        this.now = now;
    }

    /**
     * Timed out means the start plus timeout is earlier than the current time. For example, with a
     * start at 1000 and a timeout of 500, this turns true at 1501.
     */
    private boolean timedOut() {
        this.timedOut = (this.getNow() + this.timeout) < System.currentTimeMillis();

        return this.timedOut;
    }

    public boolean wasTimedOut() {
        return this.timedOut;
    }

    /**
     * Writes the global report, then one report per difference set numbered from 1. Output is
     * appended to logFilename, or Introspector.def.log by default, in the daily log directory as
     * UTF-8. Every line goes only to that writer, so when toLogAsWell is false or the file cannot
     * be opened, writer stays null and nothing is printed.
     */
    public void reportSizesToConsole(boolean toLogAsWell, String logFilename, int minSizeToReport) {
        if (logFilename == null) logFilename = "Introspector.def.log";
        PrintWriter writer = null;

        if (toLogAsWell) {
            File logFile = new File(FileNames.getDailyLogDir(), logFilename);

            try {
                writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(logFile, true), "UTF-8"));
            } catch (Exception e) {
                logLogger.log("", e, new Object[]{});
            }
        }

        int pass = 0;

        reportSetToConsole(writer, minSizeToReport, this.alreadySeen, pass);

        for (Set<IdentityKey> diffSet : this.differenceList) {
            pass++;
            reportSetToConsole(writer, minSizeToReport, diffSet, pass);
        }

        if (toLogAsWell && writer != null) {
            writer.flush();
            writer.close();
        }
    }

    /**
     * Prints detail lines for the qualifying objects, then a summary per class of reference counts
     * and total sizes, sorted by class name through the TreeMap. HashSet iteration order is not
     * specified, so the detail lines come in no fixed order.
     */
    private void reportSetToConsole(PrintWriter writer, int minSizeToReport, Set<IdentityKey> alreadySeen, int pass) {
        Iterator it = alreadySeen.iterator();

        printReportLine("CPS Instrospector Reference Report: #References = " + alreadySeen.size() +
                ", Writing to log = " + (writer != null) +
                ", minimum size of Object to report = " + minSizeToReport, writer);

        if (pass == 0) printReportLine("Global References Report", writer);
        else printReportLine("Difference Report #" + pass, writer);

        printReportLine(header, writer);

        Map<String, ClassStats> collationMap = new TreeMap<String, ClassStats>();

        while (it.hasNext()) {
            IdentityKey key = (IdentityKey)it.next();
            Object refValue = key.getValue();
            int refSize = key.getSize();
            String className = refValue.getClass().getName();
            // take the existing stats out so they can be updated and put back
            ClassStats counter = collationMap.remove(className);

            // A class seen for the first time starts with a count of 1 and this object's size.
            if (counter == null) {
                counter = new ClassStats();
                counter.totalSize = refSize;
            } else {
                counter.referenceCount++;
                counter.totalSize += refSize;
            }

            collationMap.put(className, counter);

            // only report data objects and strings
            if ((refValue instanceof DAO || className.equals("java.lang.String")) && refSize >= minSizeToReport) {
                // The package is stripped only for de.elvotec classes, to keep the column short.
                if (className.startsWith("de.elvotec")) className = className.substring(className.lastIndexOf('.') + 1);

                String idString = " ";
                // A DAO is identified by its readable best id; a String prints its own text.
                if (refValue instanceof DAO) idString = " " + BAO.PersistentObject().getReadableBestId((DAO)refValue);
                else idString = " " + refValue.toString();

                StringBuilder buff = new StringBuilder(spacesHeader);
                String sizeString = Integer.toString(refSize);

                // Right-aligns the number to 7 characters and adds 3 spaces. For example, "48"
                // takes spaces10.substring(5), which is 5 spaces, and becomes a 10-character
                // column. Numbers of 7 or more digits are not padded.
                if (sizeString.length() < 7) sizeString = spaces10.substring(sizeString.length() + 3) + sizeString + "   ";
                buff.append(sizeString);
                // Pads the class name to 20 characters; for example, "Foo" gets 17 spaces. Longer
                // names are left as they are.
                if (className.length() < 20) className = className + spaces20.substring(className.length());
                buff.append(className);
                buff.append(idString);
                printReportLine(buff.toString(), writer);
            }
        }

        printReportLine("", writer);
        printReportLine("", writer);
        printReportLine(secondHeader, writer);

        // The summary keys are full class names, because the package is stripped only after the
        // stats were stored.
        Iterator<String> collIt = collationMap.keySet().iterator();

        while (collIt.hasNext()) {
            String key = collIt.next();
            ClassStats counter = collationMap.get(key);
            StringBuilder buff = new StringBuilder(spacesHeader);
            String sizeString = Integer.toString(counter.referenceCount);

            if (sizeString.length() < 7) sizeString = spaces10.substring(sizeString.length() + 3) + sizeString + "   ";
            buff.append(sizeString);
            sizeString = Integer.toString(counter.totalSize);
            if (sizeString.length() < 7) sizeString = spaces10.substring(sizeString.length() + 3) + sizeString + "   ";
            buff.append(sizeString);
            buff.append(key);
            printReportLine(buff.toString(), writer);
        }
    }


    /**
     * Empties the layout cache that all instances share. The next lookups rebuild each class from
     * reflection.
     */
    public static void clearClassDataCache() {
        synchronized (classDataCache) {
            classDataCache.clear();
        }
    }

    /**
     * Builds the layout of the instance fields one class declares: the summed primitive sizes and
     * the reference fields to follow. Every caller holds the classDataCache lock, which guards the
     * put below. Primitive sizes come from a fresh getSizes() because this method is static. A
     * class with no declared fields gets an empty result that is not stored, so it is built again
     * on each lookup.
     */
    private static ClassData createClassData(Class clazz) {
        ClassData cd = new ClassData();

        cd.className = clazz.getName();

        Field[] fields = clazz.getDeclaredFields();

        if (fields == null || fields.length == 0) {
            //================================================
            // an object that is inheriting without declaring
            // any additional fields.  Record the zero for
            // this class
            //================================================

            cd.referenceFields = new Field[0];
            cd.totalPrimitives = 0;

            return cd;
        }

        Field[] tmp = new Field[fields.length];
        int tmpCount = 0;
        boolean accessFlag = false;

        for (int i = 0; i < fields.length; i++) {
            // The accessible flag is saved so it can be restored once the field has been examined.
            accessFlag = fields[i].isAccessible();

            fields[i].trySetAccessible();

            Class type = fields[i].getType();

            // Static fields belong to the class, not the instance, so they add nothing to the
            // layout.
            if ((fields[i].getModifiers() & STATIC) > 0) {
                // split for static and non static fields
                fields[i].setAccessible(accessFlag);
            } else {
                // split for primitive and reference fields
                if (type.isPrimitive()) {
                    int size = getSizes().getPrimitiveSize(type);
                    cd.totalPrimitives += size;
                } else {
                    tmp[tmpCount++] = fields[i];
                }

                fields[i].setAccessible(accessFlag);
            }
        }

        // The reference fields are copied into an array of exactly the right length, which
        // getDataSize uses as the pointer count.
        cd.referenceFields = new Field[tmpCount];

        System.arraycopy(tmp, 0, cd.referenceFields, 0, tmpCount);

        // record the class data
        classDataCache.put(clazz, cd);

        return cd;
    }

    /**
     * With a null writer the line is dropped.
     */
    private void printReportLine(String reportLine, PrintWriter writer) {
        if (writer != null) writer.println(reportLine);
    }

    public boolean isThreadSafe() {
        return threadSafe;
    }

    public void setThreadSafe(boolean threadSafe) {
        this.threadSafe = threadSafe;
    }

    /**
     * Wraps an object so that sets compare entries by reference, which lets distinct but equal()
     * objects each be counted. It also carries the padded size measured for that object. It is an
     * inner class so that hashCode can read the owning Introspector's threadSafe flag.
     */
    @RevisionInfo(revision = "$Revision: 1.34 $", name = "$Name: 11.0.0.329_201201102318 $")
    class IdentityKey {
        private Object value;
        private int size = 0;

        IdentityKey(Object value) {
            this.value = value;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof IdentityKey) return ((IdentityKey)obj).value == this.value; // identity compare!
            else return false;
        }

        @Override
        public int hashCode() {
            try {
                // Returning 0 while threadSafe is set avoids calling hashCode on the measured
                // object. Any exception from that call is logged and also gives 0.
                if (Introspector.this == null || this.value == null || Introspector.this.isThreadSafe()) return 0;
                return this.value.hashCode();
            } catch (Exception ex) {
                logLogger.log("", ex, new Object[]{});
                return 0;
            }
        }

        public Object getValue() {
            return this.value;
        }

        public void setSize(int size) {
            this.size = size;
        }

        public int getSize() {
            return this.size;
        }
    }

    /**
     * A linked LIFO stack, so sizeOf walks depth-first and the most recently pushed field is
     * visited first. Nulls are never stored: push drops them, and pop returns null only when the
     * stack is empty.
     */
    @RevisionInfo(revision = "$Revision: 1.34 $", name = "$Name: 11.0.0.329_201201102318 $")
    class Stack {
        StackEntry top = null;

        boolean isEmpty() {
            return this.top == null;
        }

        void push(Object obj) {
            if (obj == null) return;

            if (this.top == null) {
                this.top = new StackEntry();
                this.top.obj = obj;
            } else {
                StackEntry tmp = this.top;

                // The new entry is linked both ways, so pop can step back through last.
                this.top.next = new StackEntry();
                this.top = this.top.next;
                this.top.last = tmp;
                this.top.obj = obj;
            }
        }

        Object pop() {
            if (this.top == null) return null;

            Object ret = this.top.obj;
            // Steps back to the previous entry and cuts its forward link to the popped one.
            this.top = this.top.last;

            if (this.top != null) this.top.next = null;

            return ret;
        }
    }

    @RevisionInfo(revision = "$Revision: 1.34 $", name = "$Name: 11.0.0.329_201201102318 $")
    class StackEntry {
        StackEntry last = null;
        StackEntry next = null;
        Object obj = null;
    }

    /**
     * referenceCount starts at 1 because an instance is created for the first object of its class.
     */
    @RevisionInfo(revision = "$Revision: 1.34 $", name = "$Name: 11.0.0.329_201201102318 $")
    class ClassStats {
        int referenceCount = 1;
        int totalSize = 0;
    }

    /**
     * A java.version that contains "1.3." selects JDK13Sizes. Every other value, including null,
     * selects JDK14Sizes.
     */
    private static Sizes getSizes() {
        String runtimeVersion = SysProp.getProperty("java.version");

        if (runtimeVersion != null && runtimeVersion.indexOf("1.3.") != -1) return new JDK13Sizes();
        else if (runtimeVersion != null && runtimeVersion.indexOf("1.4.") != -1) return new JDK14Sizes();
        else return new JDK14Sizes();
    }

    /**
     * Counts every primitive field except long and double as 4 bytes, while array elements use
     * their natural width. Pointers are 4 bytes and the class header is 8.
     */
    @RevisionInfo(revision = "$Revision: 1.34 $", name = "$Name: 11.0.0.329_201201102318 $")
    static class JDK13Sizes implements Sizes {
        public int getPrimitiveSize(Class clazz) {
            if (clazz.equals(long.class) || clazz.equals(double.class)) return 8;
            else return 4;
        }

        public int getPrimitiveArraySize(Class clazz) {
            if (clazz.equals(char.class) || clazz.equals(short.class)) return 2; // per entry
            else if (clazz.equals(int.class) || clazz.equals(float.class)) return 4;
            else if (clazz.equals(boolean.class) || clazz.equals(byte.class)) return 1;
            else return 8;  // double, long - make assumptions
        }

        public int getClassSize() {
            return 8;
        }

        public int getPointerSize() {
            return 4;
        }
    }

    @RevisionInfo(revision = "$Revision: 1.34 $", name = "$Name: 11.0.0.329_201201102318 $")
    static class JDK14Sizes implements Sizes {
        public int getPrimitiveSize(Class clazz) {
            if (clazz.equals(char.class) || clazz.equals(short.class)) return 2;
            else if (clazz.equals(boolean.class) || clazz.equals(byte.class)) return 1;
            else if (clazz.equals(int.class) || clazz.equals(float.class)) return 4;
            else return 8;  // double, long - make assumptions
        }

        public int getPrimitiveArraySize(Class clazz) {
            if (clazz.equals(char.class) || clazz.equals(short.class)) return 2; // per entry
            else if (clazz.equals(boolean.class) || clazz.equals(byte.class)) return 1;
            else if (clazz.equals(int.class) || clazz.equals(float.class)) return 4;
            else return 8;  // double, long - make assumptions
        }

        public int getClassSize() {
            return 8;
        }

        public int getPointerSize() {
            return 4;
        }
    }

    /**
     * Cached layout of the instance fields a class declares itself, not the inherited ones.
     * Callers walk the superclasses to add those.
     */
    @RevisionInfo(revision = "$Revision: 1.34 $", name = "$Name: 11.0.0.329_201201102318 $")
    static class ClassData {
        String className;
        int totalPrimitives = 0;
        Field[] referenceFields;

        /**
         * For example, 12 bytes of primitives and 3 reference fields with 4-byte pointers give 12
         * + 3 * 4 = 24.
         */
        int getDataSize(int refSize) {
            return this.totalPrimitives + (this.referenceFields.length * refSize);
        }

        /**
         * Returns one slot per reference field, in the same order as referenceFields. A field that
         * cannot be read leaves its slot null, and callers skip null slots.
         */
        Object[] getReferencedObjects(Object instance) {
            Object[] ret = new Object[this.referenceFields.length];
            boolean accessFlag = false;

            for (int i = 0; i < this.referenceFields.length; i++) {
                accessFlag = this.referenceFields[i].isAccessible();

                this.referenceFields[i].trySetAccessible();

                try {
                    ret[i] = this.referenceFields[i].get(instance);
                } catch (IllegalAccessException e) {
                    e.printStackTrace(Console.ignore);
                }

                this.referenceFields[i].setAccessible(accessFlag);
            }

            return ret;
        }
    }

    /**
     * Byte costs used by the estimate. Primitive fields and primitive array elements are priced
     * separately, because JDK13Sizes prices them differently.
     */
    @RevisionInfo(revision = "$Revision: 1.34 $", name = "$Name: 11.0.0.329_201201102318 $")
    public static interface Sizes {
        public int getPrimitiveSize(Class clazz);

        public int getPrimitiveArraySize(Class clazz);

        public int getPointerSize();

        public int getClassSize();
    }
}
