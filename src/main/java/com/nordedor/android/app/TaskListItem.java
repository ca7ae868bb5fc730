/*
 * Plain holder for one task-list row, filled field by field by the list builder and read by the
 * adapter. Its action string encodes what a tap does.
 */
package com.nordedor.android.app;

public class TaskListItem
{
    public String number = null;
    public String title = null;
    public String titlecolor = null;
    public String action = null;
    public String summary = null;
    /**
     * Starts empty, so builders can append to it or clear it without a null check.
     */
    public StringBuilder detail = new StringBuilder();
    public String image = null;
    public String resourceId = null;
    
    public TaskListItem(){

    }
    public TaskListItem(String number, String title, String titlecolor, String action, String summary, StringBuilder detail, String image, String resourceFilePath){
        this.number = number;
        this.title = title;
        this.titlecolor = titlecolor;
        this.action = action;
        this.summary = summary;
        this.detail = detail;
        this.image = image;
        this.resourceId = resourceFilePath;
    }
    @Override 
    public String toString() 
    { 
        // Group rows have a null title, so they print as null.
        return title; 
    }
}
