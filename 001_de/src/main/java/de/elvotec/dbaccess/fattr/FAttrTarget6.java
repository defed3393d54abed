package de.elvotec.dbaccess.fattr;

/**
 * Index table variant 6 of FAttrTarget.
 */
public interface FAttrTarget6 extends FAttrTarget
{
}
