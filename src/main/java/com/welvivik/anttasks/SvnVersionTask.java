/*
 * Ant task that combines the SVN metadata of several directories through one SvnVersion. It
 * exposes the highest revision as svn.version and the latest commit time in two formats as
 * svn.commitdate1 and svn.commitdate2, and echoes all three. Existing values of these properties
 * are overwritten.
 */
package com.welvivik.anttasks;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class SvnVersionTask extends Task {

    /**
     * Свойство со списком путей к каталогам, разделенным «;», в которых нужно найти версию (номер ревизии SVN).
     */
    private String dirs = null;

    public void setDirs(String dirs) {
        this.dirs = dirs;
    }

    private static final ThreadLocal<SimpleDateFormat> outputDateFormat1 = new ThreadLocal<SimpleDateFormat>() {
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        }
    };
    /**
     * The second format drops the colons and seconds, e.g. 14:05:09 becomes "1405" after the date.
     */
    private static final ThreadLocal<SimpleDateFormat> outputDateFormat2 = new ThreadLocal<SimpleDateFormat>() {
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd HHmm", Locale.US);
        }
    };

    public void execute() throws BuildException {
        // Проверка свойства svn версию в каталогах искать которую
        if (dirs == null) {
            throw new BuildException("dirs parameter not set");
        }

        SvnVersion svnVersion = new SvnVersion();
        // A run of several ';' splits as one, so "a;;b" yields two directories; an IOException
        // from any of them aborts the task.
        for (String dir : dirs.split(";+")) {
            try {
                svnVersion.prepareFile(new File(dir));
            } catch (IOException e) {
                throw new BuildException(e.getMessage(), e);
            }
        }
        
        // With no .svn data found, version stays 0 and the date is derived from 0 by
        // SvnVersion.date.
        Date d = svnVersion.date();
        getProject().setProperty("svn.version", ""+svnVersion.version());
        getProject().setProperty("svn.commitdate1", outputDateFormat1.get().format(d));
        getProject().setProperty("svn.commitdate2", outputDateFormat2.get().format(d));

        System.out.println("svn.version = " + getProject().getProperty("svn.version"));
        System.out.println("svn.commitdate1 = " + getProject().getProperty("svn.commitdate1"));
        System.out.println("svn.commitdate2 = " + getProject().getProperty("svn.commitdate2"));
    }

}
