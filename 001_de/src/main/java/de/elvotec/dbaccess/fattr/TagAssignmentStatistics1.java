package de.elvotec.dbaccess.fattr;

/**
 * Index table variant 1 of TagAssignmentStatistics.
 */
public interface TagAssignmentStatistics1 extends TagAssignmentStatistics
{
}
