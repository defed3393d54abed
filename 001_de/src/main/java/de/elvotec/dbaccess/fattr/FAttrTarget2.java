package de.elvotec.dbaccess.fattr;

/**
 * Index table variant 2 of FAttrTarget.
 */
public interface FAttrTarget2 extends FAttrTarget
{
}
