package de.elvotec.dbaccess.fattr;

/**
 * Index table variant 3 of TagAssignmentStatistics.
 */
public interface TagAssignmentStatistics3 extends TagAssignmentStatistics
{
}
