/*
 * Ant task that runs the svn client's info command in one working directory and copies the Last
 * Changed Rev and Last Changed Date values from its output into svn.version and svn.commitdate.
 * Every output line is echoed. Any failure is only printed as a stack trace, so the build goes on
 * without these properties.
 */
package com.welvivik.anttasks;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class SvnVersionTaskUniversal extends Task {
	
    /**
     * Here dirs names a single directory, which is used as the command's working directory and is
     * not split.
     */
    private String dirs = null;

    public void setDirs(String dirs) {
        this.dirs = dirs;
    }

    private String pathToSvn = null;

    public void setPathToSvn(String pathToSvn) {
        this.pathToSvn = pathToSvn;
    }
    
    private static Pattern LAST_CHANGED_REVISION = Pattern.compile("^Last Changed Rev: (.*)$");
    private static Pattern LAST_CHANGED_DATE = Pattern.compile("^Last Changed Date: (.*)$");

    private Matcher matcher;

    @SuppressWarnings("static-access")
    public void execute() throws BuildException {
        // Проверка свойства svn версию в каталогах искать которую
        if (dirs == null) {
            throw new BuildException("dirs parameter not set");
        }
        if (pathToSvn == null) {
            throw new BuildException("pathToSvn parameter not set");
        }
        try{
	        ProcessBuilder pb = new ProcessBuilder(pathToSvn, "info");   // svn info
	        pb.directory(new File(dirs));
	        Process p = pb.start();
	        // Output is read only after the process exits, and the loop below ends as soon as the
	        // reader reports nothing ready.
	        p.waitFor();
	        BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
	        while(br.ready()){
	        	String s = br.readLine();
	        	if (matches(LAST_CHANGED_REVISION, s)) {
	        		// Group 1 is the rest of the line, e.g. "Last Changed Rev: 1234" gives "1234";
	        		// the date is kept verbatim in svn's own format.
	        		getProject().setProperty("svn.version", matcher.group(1));
	        	} else if (matches(LAST_CHANGED_DATE, s)){
	        		getProject().setProperty("svn.commitdate", matcher.group(1));
	        	}
	        	System.out.println(s);
	        }
	        br.close();
	        p.getErrorStream().close();
	        p.getOutputStream().close();
        } catch (Exception ex) {
			ex.printStackTrace();
		}
    }
    
    private boolean matches(Pattern pattern, String string) {
        return (matcher=pattern.matcher(string)).matches();
    }
   
    public static void main(String[] args) {
    	SvnVersionTaskUniversal st = new SvnVersionTaskUniversal();
    	st.setDirs("z:/Trunk/src");
    	st.setPathToSvn("\"c:\\Program Files\\SlikSvn\\bin\\svn.exe\"");
    	st.execute();
	}

}
