package de.elvotec.dbaccess.fattr;

/**
 * Index table variant 8 of FAttrTarget.
 */
public interface FAttrTarget8 extends FAttrTarget
{
}
