package de.elvotec.dbaccess.fattr;

/**
 * Index table variant Old of FAttrTarget.
 */
public interface FAttrTargetOld extends FAttrTarget
{
}
