/*
 * Collects attribute names referenced as "[#content.NAME#]" from the first value of each
 * relational expression the visitor is given. The names accumulate in one set across all visits,
 * and duplicates collapse.
 */
package de.elvotec.xmaps.dynament;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.xmaps.constraints.expressions.Expression;
import de.elvotec.xmaps.constraints.expressions.ExpressionVisitorAdapter;
import de.elvotec.xmaps.constraints.expressions.RelationalExpression;
import de.elvotec.xmaps.constraints.expressions.ValueExpression;

import java.util.HashSet;
import java.util.Set;

/**
 * retrieves referenced attributes from analyzed constraints
 */
@RevisionInfo(revision="$Revision: 61735 $",name = "$Name: 16.0.0.687_201612052302 $")
public class ReferencedAttributesSelector extends ExpressionVisitorAdapter
{
    private Set<String> referencedAttributes = new HashSet<>();

    @Override
    public boolean visitRelationalExpression(final Expression expression)
    {
        final RelationalExpression relationalExpression = (RelationalExpression) expression;
        final ValueExpression valueExpression = relationalExpression.getValue1();

        String value = valueExpression.getValue();
        if (value.startsWith("[#content.") && value.endsWith("#]")) //$NON-NLS-1$ //$NON-NLS-2$
        {
            // Removes the prefix and suffix, e.g. "[#content.title#]" becomes "title".
            value = value.substring("[#content.".length(), value.length() - "#]".length()); //$NON-NLS-1$ //$NON-NLS-2$
            this.referencedAttributes.add(value);
        }

        return true;
    }

    public Set<String> getReferencedAttributes()
    {
        return referencedAttributes;
    }
}
