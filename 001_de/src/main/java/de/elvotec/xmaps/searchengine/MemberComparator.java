package de.elvotec.xmaps.searchengine;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;

/**
 * A comparator class that can be used for comparing objects. The compared objects must implement either one getter
 * annotated with {@link Compare} or getters with the same name. They must return objects that implement Comparable.
 */
@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 61735 $")
public class MemberComparator implements Comparator<Object> {
    /** logger for this class. */
    private static final Logger log = LoggerFactory.getLogger(LoggerConstants.FULLTEXTSEARCH);

    private String comparisonId;

    /**
     * Boxed from the constructor's primitive argument, so it is never null.
     */
    private Boolean ascending;

    /**
     * Creates a new member comparator.
     * @param comparisonId
     *            The comparison id that has to match the comparison id of the {@link Compare} annotation.
     * @param ascending
     *            True if the comparator should sort in ascending order.
     */
    public MemberComparator(String comparisonId, boolean ascending) {
        this.comparisonId = comparisonId;
        this.ascending = ascending;
    }

    /**
     * Takes the first public no-arg method on object1 whose Compare id matches, calls the method
     * of the same name on object2, and compares the two results. It returns -1 whatever the
     * argument order when no method matches, a result is not Comparable, or reflection fails.
     */
    @Override
    public int compare(Object object1, Object object2) {
        try {
            for (Method m : object1.getClass().getMethods()) {
                if (m.isAnnotationPresent(Compare.class) && m.getParameterTypes().length == 0) {
                    Compare comp = m.getAnnotation(Compare.class);
                    if (comparisonId.equals(comp.comparisonId())) {
                        Object o1 = ReflectionHelper.invoke("MemberComparator.compare", m, object1, new Object[0]);
                        // The method is looked up by name on object2's own class, which can differ
                        // from object1's. If that class has no such public method, a
                        // NoSuchMethodException is thrown and the result is -1.
                        Method m2 = object2.getClass().getMethod(m.getName());
                        Object o2 = ReflectionHelper.invoke("MemberComparator.compare", m2, object2, new Object[0]);
                        if ((o1 instanceof Comparable) && (o2 instanceof Comparable)) {
                            Comparable comp1 = (Comparable) o1;
                            Comparable comp2 = (Comparable) o2;
                            // Descending order swaps the operands instead of negating the result.
                            return ascending.booleanValue() ? comp1.compareTo(comp2) : comp2.compareTo(comp1);
                        }
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            log.warn("Comparison failed. Comparison method should take no parameters.", e, new Object[0]);
        } catch (IllegalAccessException e) {
            log.warn("Comparison failed. Comparison method should be declared as public.", e, new Object[0]);
        } catch (InvocationTargetException e) {
            log.warn("Comparison failed. Invoking the comparison method failed.", e, new Object[0]);
        } catch (SecurityException e) {
            log.warn("Comparison failed. Invoking the comparison method failed.", e, new Object[0]);
        } catch (NoSuchMethodException e) {
            log.warn("Comparison failed. Invoking the comparison method failed.", e, new Object[0]);
        }
        return -1;
    }
}
