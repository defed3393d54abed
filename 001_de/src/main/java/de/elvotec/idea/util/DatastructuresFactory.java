package de.elvotec.idea.util;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.MemoryManager;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.log.Console;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Object: Factory for the creation of internally used datastructures. <br/>
 * Import: <dl><dd>initialized by idea.properties</dd></dl>
 * Usage: It is meant to be a factory for our Datastructures.
 * The selection  of the underlying datastructures has got in first position
 * the initialisation parameters from the system properties.
 * In second position it defaults to implementations maintained
 * in this factory.<br/>
 * Description:<dl><dd>
 * Most of the usage of List should have the flavour
 * <code>DatastructuresFactory.REPORT_LIST</code>. </dd></dl><br/>
 */
@RevisionInfo(revision = "$Revision: 1.11 $", name = "$Name: 11.0.0.329_201201102318 $")
public class DatastructuresFactory {

    public static final String REPORT_LIST = "reddot.report.list.impl";


    public static final String REPORT_LIST_BASEDIR  = "baseDir";       // the place where to store the files
    public static final String REPORT_LIST_FILEBASE = "fileBase";      // the base name of the files
    public static final String REPORT_LIST_FILEEXT  = "fileExtension"; // the extension of the files

    // The encoding of the file written to and read from disk.
    public static final String REPORT_LIST_ENCODING = "encoding";

    // The maximum number of list entries before they are serialized to disk.
    public static final String REPORT_LIST_MAXSEGMENTSIZE = "maxSegmentSize";

    // The maximum number of lines written to disk.
    public static final String REPORT_LIST_MAXMEMORYLINES = "maxMemoryLines";

    private static final Map defaultFlavours = (Map) MemoryManager.register(
            DatastructuresFactory.class.getName(), new HashMap());

    static {
        // Built-in fallback used when the system property REPORT_LIST is not set.
        defaultFlavours.put(REPORT_LIST, FileBackedList.class.getName());
    }

    /**
     * No instances intended.
     */
    private DatastructuresFactory() {
    }

    /**
     * Returns null when no class name is configured, or when loading, instantiating or init(Map)
     * fails; failures are printed to Console.ignore.
     */
    private static Object getInitialisedInstance(String listFlavour, Map parameters) {

        // A null map becomes empty, so init(Map) never receives null and the setter loop has
        // nothing to do.
        if (parameters == null) parameters = new HashMap();

        Object instanz = null;

        // A system property overrides the built-in default for the same flavour key.
        String className = SysProp.getProperty(listFlavour);
        Class clazz = null;   // the class for reflection

        if (className == null) // use our defaults
            className = (String) defaultFlavours.get(listFlavour);

        if (className == null) return null;

        try {

            // Loaded through the thread's context class loader, so the configured class must be
            // visible from there.
            clazz = Thread.currentThread().getContextClassLoader().loadClass(className);

        } catch (ClassNotFoundException e1) {

            e1.printStackTrace(Console.ignore);
            return null;

        }

        boolean initMethodCalled = false;

        try {
            // Needs an accessible no-argument constructor.
            instanz = clazz.newInstance(); // use default constructor
        } catch (InstantiationException e1) {
            e1.printStackTrace(Console.ignore);
            return null;

        } catch (IllegalAccessException e1) {
            e1.printStackTrace(Console.ignore);
            return null;
        }



        // first alternative, look for an init(Map) method;

        try {

            Class[] initParams = {Map.class};
            // Preferred path: a public init(Map) receives the whole parameter map at once.
            Method initMethod = clazz.getMethod("init",initParams );
            Object[] initValues = {parameters};
            ReflectionHelper.invoke ("DatastructuresFactory.getInitialisedInstance", initMethod, instanz, initValues);
            initMethodCalled = true;

        } catch (NoSuchMethodException nsme) {
            // A missing init(Map) is not an error; setters are tried next.
            nsme.printStackTrace(Console.ignore);
            // if it does not exist
            // use alternative:

        } catch (IllegalArgumentException e) {
            e.printStackTrace(Console.ignore);
            return null;

        } catch (IllegalAccessException e) {
            e.printStackTrace(Console.ignore);
            return null;

        } catch (InvocationTargetException e) {
            e.printStackTrace(Console.ignore);
            return null;

        }

        // ok, alternative approach; just use the .setXXX methods via introspection

        Iterator it = parameters.keySet().iterator();

        // Runs only when init(Map) was not called. A property that cannot be set is printed and
        // skipped, and the instance is still returned.
        while (!initMethodCalled && it.hasNext()) {

            Map.Entry parameter = (Map.Entry) it.next();

            try {

                PropertyDescriptor pd = new PropertyDescriptor( (String) parameter.getKey(), clazz);
                Method setter = pd.getWriteMethod();
                Object value = parameter.getValue();
                Object[] values = {value};
                ReflectionHelper.invoke ("DatastructuresFactory.getInitialisedInstance.", setter, instanz, values);

            } catch (IntrospectionException e) {
                e.printStackTrace(Console.ignore);

            } catch (IllegalArgumentException e) {
                e.printStackTrace(Console.ignore);

            } catch (IllegalAccessException e) {
                e.printStackTrace(Console.ignore);

            } catch (InvocationTargetException e) {
                e.printStackTrace(Console.ignore);

            }

        }
        return instanz;
    }

    /**
     * visible for searching the java.util.List usage
     * @return a java.util.List from the Factory.
     */
    public static List getList(String listFlavour) {
        // An unknown flavour yields null, which also fails the instanceof test and is reported as
        // Class=null.
        Object obj = getInitialisedInstance(listFlavour, null);
        if (!(obj instanceof List))
            throw new IllegalArgumentException("Class="+obj+" referenced by flavour="+
                                               listFlavour+" is not a java.util.List implementation.");
        return (List) obj;
    }
}
