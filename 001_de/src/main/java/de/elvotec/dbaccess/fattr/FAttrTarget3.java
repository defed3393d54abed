package de.elvotec.dbaccess.fattr;

/**
 * Index table variant 3 of FAttrTarget.
 */
public interface FAttrTarget3 extends FAttrTarget
{
}
