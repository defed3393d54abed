package de.elvotec.dbaccess.fattr;

/**
 * Index table variant 4 of FAttrTarget.
 */
public interface FAttrTarget4 extends FAttrTarget
{
}
