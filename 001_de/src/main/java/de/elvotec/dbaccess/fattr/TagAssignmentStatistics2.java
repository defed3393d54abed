package de.elvotec.dbaccess.fattr;

/**
 * Index table variant 2 of TagAssignmentStatistics.
 */
public interface TagAssignmentStatistics2 extends TagAssignmentStatistics
{
}
