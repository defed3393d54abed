package de.elvotec.liveserver.inlinefunction;

/**
 * Holder of the inline functions registered as "rdeDynament". No function of it is called anywhere
 * in the server (expressions are evaluated by {@link LsInlineFunctions#evaluateExpression}), so this
 * object adds none.
 */
public class DynaMentProcessingInlineFunction {
}
