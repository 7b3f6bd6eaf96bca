/*
 * Collects the highest revision and latest timestamp from Subversion working-copy metadata.
 * prepareFile walks a directory tree and, for each directory named .svn, hands its entries file to
 * read, which folds values into the version and date fields. Repeated calls keep accumulating, so
 * several trees can be combined before version and date are read.
 */
package com.welvivik.anttasks;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SvnVersion {

    private static final ThreadLocal<SimpleDateFormat> inputDateFormat = new ThreadLocal<SimpleDateFormat>() {
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        }
    };

    private int version = 0;
    private long date = 0;


    public int version() {
        return version;
    }

    public Date date() {
        // Shifts the stored instant by the default zone's offset at that instant, e.g. plus three
        // hours in a zone three hours ahead of UTC.
        return new Date(date + TimeZone.getDefault().getOffset(date));
    }

    public void prepareFile(File file) throws IOException {
        if (file.isDirectory()) {
            // A .svn directory is read but not descended into, and plain files are skipped.
            if (".svn".equals(file.getName())) {
                read(new File(file, "entries"));
            } else {
                for (File f : file.listFiles()) {
                    prepareFile(f);
                }
            }
        }
    }

    private void read(File entries) throws IOException {
        BufferedReader br = new BufferedReader(new FileReader(entries));
        try {
            String line1 = br.readLine();
            if (line1 == null) return;
            String line2 = br.readLine();
            // Each pair of adjacent lines is tried as timestamp then revision, e.g.
            // yyyy-MM-ddTHH:mm:ss.ffffffZ followed by a line of digits, with the text before the
            // first '.' parsed; a failing pair is skipped and the window moves by one line.
            while (line2 != null) {
                try {
                    int curVersion = Integer.parseInt(line2);
                    String timeStamp = line1.substring(0, line1.indexOf('.'));
                    long curDate = inputDateFormat.get().parse(timeStamp).getTime();

                    // The two maximums are kept separately, so the revision and the date can come
                    // from different entries.
                    version = Math.max(version, curVersion);
                    date = Math.max(date, curDate);
                } catch (Exception ignored) {
                } finally {
                    line1 = line2;
                    line2 = br.readLine();
                }
            }
        } finally {
            br.close();
        }
    }

    public static void main(String[] args) throws IOException {
        SvnVersion svnVersion = new SvnVersion();
        svnVersion.prepareFile(new File("S:\\Projects\\IGAS\\src\\com\\gmware\\applications\\mga\\mgaimport"));
        System.out.println(svnVersion.version);
        System.out.println(svnVersion.date);
    }

}
