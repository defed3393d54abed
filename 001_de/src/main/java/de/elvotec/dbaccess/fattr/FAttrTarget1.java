package de.elvotec.dbaccess.fattr;

/**
 * Index table variant 1 of FAttrTarget.
 */
public interface FAttrTarget1 extends FAttrTarget
{
}
