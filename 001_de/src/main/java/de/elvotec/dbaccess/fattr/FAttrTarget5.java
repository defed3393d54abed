package de.elvotec.dbaccess.fattr;

/**
 * Index table variant 5 of FAttrTarget.
 */
public interface FAttrTarget5 extends FAttrTarget
{
}
