/*
 * Ant task that scans a Java source file for a line declaring public static final int CURRENT = N
 * and publishes N as the release.version property, overwriting any earlier value. Lines are read
 * in order and the search stops at the first match; when none matches, the property is left unset.
 */
package com.welvivik.anttasks;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class ReleaseVersionGetter extends Task {
	
    private String dirs = null;

    private String pathToRelease = null;

    public void setPathToRelease(String pathToRelease) {
        this.pathToRelease = pathToRelease;
    }
    
    private static Pattern RELEASE = Pattern.compile("^\\s*public\\s+static\\s+final\\s+int\\s+CURRENT\\s*=\\s*(\\d+)\\s*;*");

    /**
     * Set by matches and read right after it in execute, so the two calls must stay adjacent.
     */
    private Matcher matcher;

    @SuppressWarnings("static-access")
    public void execute() throws BuildException {
        if (pathToRelease == null) {
            throw new BuildException("pathToRelease parameter not set");
        }
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(pathToRelease))))) {
	        while(br.ready()){
	        	String s = br.readLine();
	        	if (matches(RELEASE, s)) {
	                System.out.println(s);
	                // Group 1 holds only the digits, e.g. "public static final int CURRENT = 42;"
	                // gives "42".
	                getProject().setProperty("release.version", matcher.group(1));	        		
	        		return;
	        	}
	        }
        } catch (IOException e) {
            throw new BuildException(e);
		}
    }
    
    private boolean matches(Pattern pattern, String string) {
        return (matcher=pattern.matcher(string)).matches();
    }
   
    public static void main(String[] args) {
    	ReleaseVersionGetter st = new ReleaseVersionGetter();
    	st.setPathToRelease("k:\\Trunk\\src\\com\\gmware\\lib\\tools\\Release.java");
    	st.execute();
	}

}
