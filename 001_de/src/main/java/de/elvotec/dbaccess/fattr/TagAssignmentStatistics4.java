package de.elvotec.dbaccess.fattr;

/**
 * Index table variant 4 of TagAssignmentStatistics.
 */
public interface TagAssignmentStatistics4 extends TagAssignmentStatistics
{
}
