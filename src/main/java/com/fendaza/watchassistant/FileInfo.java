/*
 * Plain holder for one file's path, name and last-modified time.
 */
package com.fendaza.watchassistant;

public class FileInfo
{
    String path;
    String name;
    long lastModified;
}
