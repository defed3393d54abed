package de.elvotec.dbaccess.fattr;

/**
 * Index table variant 5 of TagAssignmentStatistics.
 */
public interface TagAssignmentStatistics5 extends TagAssignmentStatistics
{
}
