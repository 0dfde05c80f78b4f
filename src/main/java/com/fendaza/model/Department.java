/*
 * Public-field record of a department: group, name, member count, steps.
 */
package com.fendaza.model;

public class Department {
    public long id;
    public long groupId;
    public String departmentName;
    public int userCount;
    public int steps;
}
