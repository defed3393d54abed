package de.elvotec.dbaccess.fattr;

/**
 * Index table variant 7 of TagAssignmentStatistics.
 */
public interface TagAssignmentStatistics7 extends TagAssignmentStatistics
{
}
