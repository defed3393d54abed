package de.elvotec.dbaccess.fattr;

/**
 * Index table variant 8 of TagAssignmentStatistics.
 */
public interface TagAssignmentStatistics8 extends TagAssignmentStatistics
{
}
