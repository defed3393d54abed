package de.elvotec.dbaccess.fattr;

/**
 * Index table variant 6 of TagAssignmentStatistics.
 */
public interface TagAssignmentStatistics6 extends TagAssignmentStatistics
{
}
