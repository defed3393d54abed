package de.elvotec.dbaccess.fattr;

/**
 * Index table variant 7 of FAttrTarget.
 */
public interface FAttrTarget7 extends FAttrTarget
{
}
