/*
 * Reads a starter Java source and, for each import of a class named like ...Bot or ...Opponent,
 * finds that source under the starter's root and collects the names it reads as sp.NAME, plus the
 * names from its own matching imports and from a paired opponent source. A non-empty set gets
 * PERIOD_CHANGE_STRATEGY appended and is written one per line to a .txt named after the bot, but
 * only when that file is missing or holds a different set. The matches helper stores its Matcher
 * in a shared field, so each group(1) read must directly follow its own matches call.
 */
package com.welvivik.anttasks;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class BotParametersUpdater extends Task {

	private String pathToTxtDir = null;
	private String pathToStarter = null;
	/**
	 * Only letters and whitespace may precede the method name, and the line must end with an
	 * opening brace, so "public int getBetRaiseTypeParameter(int k) {" matches, while a
	 * declaration whose brace sits on the next line does not.
	 */
	private static final Pattern GENERATING_METHOD = Pattern.compile("^[a-zA-Z\\s]+getBetRaiseTypeParameter\\(.*\\{+\\s*$");
	/**
	 * Added in full when a bot's own source declares the generating method, so these names need
	 * not appear as sp.NAME anywhere; linked and opponent sources never trigger this.
	 */
	private static final String[] GENERATED_PARAMETER_NAMES = {"FLOP_EXPECTED_BET", "TURN_EXPECTED_BET", "FLOP_NEUTRAL_BET", "TURN_NEUTRAL_BET", "FLOP_UNEXPECTED_BET",
			"TURN_UNEXPECTED_BET", "FLOP_CATCHED_INI_BET", "TURN_CATCHED_INI_BET", "FLOP_RAISE", "FLOP_FOLD",
			"FLOP_FOLD_WITH_POSITION", "FLOP_FOLD_OOP", "FLOP_AVERAGE_FOLD", "FLOP_AVERAGE_FOLD_WITH_POSITION",
			"FLOP_AVERAGE_FOLD_OOP", "FLOP_WEAK_FOLD", "FLOP_WEAK_FOLD_WITH_POSITION", "FLOP_WEAK_FOLD_OOP",
			"FLOP_DRAW_FOLD", "FLOP_DRAW_FOLD_WITH_POSITION", "FLOP_DRAW_FOLD_OOP", "TURN_RAISE", "TURN_FOLD",
			"TURN_FOLD_WITH_POSITION", "TURN_FOLD_OOP", "TURN_AVERAGE_FOLD", "TURN_AVERAGE_FOLD_WITH_POSITION",
			"TURN_AVERAGE_FOLD_OOP", "TURN_WEAK_FOLD", "TURN_WEAK_FOLD_WITH_POSITION", "TURN_WEAK_FOLD_OOP",
			"TURN_DRAW_FOLD", "TURN_DRAW_FOLD_WITH_POSITION", "TURN_DRAW_FOLD_OOP", "RIVER_BET", "RIVER_RAISE",
			"RIVER_FOLD", "RIVER_FOLD_WITH_POSITION", "RIVER_FOLD_OOP", "RIVER_AVERAGE_FOLD",
			"RIVER_AVERAGE_FOLD_WITH_POSITION", "RIVER_AVERAGE_FOLD_OOP", "RIVER_WEAK_FOLD",
			"RIVER_WEAK_FOLD_WITH_POSITION", "RIVER_WEAK_FOLD_OOP",
			"FLOP_EXPECTED_BET_SUPERSTRONG", "TURN_EXPECTED_BET_SUPERSTRONG", "FLOP_NEUTRAL_BET_SUPERSTRONG", 
			"TURN_NEUTRAL_BET_SUPERSTRONG", "FLOP_UNEXPECTED_BET_SUPERSTRONG", "TURN_UNEXPECTED_BET_SUPERSTRONG",
			"FLOP_CATCHED_INI_BET_SUPERSTRONG", "TURN_CATCHED_INI_BET_SUPERSTRONG", "FLOP_RAISE_SUPERSTRONG",
			"TURN_RAISE_SUPERSTRONG", "RIVER_BET_SUPERSTRONG", "RIVER_RAISE_SUPERSTRONG",
			"FLOP_EXPECTED_BET_STRONG", "TURN_EXPECTED_BET_STRONG", "FLOP_NEUTRAL_BET_STRONG", 
			"TURN_NEUTRAL_BET_STRONG", "FLOP_UNEXPECTED_BET_STRONG", "TURN_UNEXPECTED_BET_STRONG",
			"FLOP_CATCHED_INI_BET_STRONG", "TURN_CATCHED_INI_BET_STRONG", "FLOP_RAISE_STRONG",
			"TURN_RAISE_STRONG", "RIVER_BET_STRONG", "RIVER_RAISE_STRONG",
			"FLOP_EXPECTED_BET_AVERAGE", "TURN_EXPECTED_BET_AVERAGE", "FLOP_NEUTRAL_BET_AVERAGE", 
			"TURN_NEUTRAL_BET_AVERAGE", "FLOP_UNEXPECTED_BET_AVERAGE", "TURN_UNEXPECTED_BET_AVERAGE",
			"FLOP_CATCHED_INI_BET_AVERAGE", "TURN_CATCHED_INI_BET_AVERAGE", "FLOP_RAISE_AVERAGE",
			"TURN_RAISE_AVERAGE", "RIVER_BET_AVERAGE", "RIVER_RAISE_AVERAGE",
			"FLOP_EXPECTED_BET_DRAW", "TURN_EXPECTED_BET_DRAW", "FLOP_NEUTRAL_BET_DRAW", 
			"TURN_NEUTRAL_BET_DRAW", "FLOP_UNEXPECTED_BET_DRAW", "TURN_UNEXPECTED_BET_DRAW",
			"FLOP_CATCHED_INI_BET_DRAW", "TURN_CATCHED_INI_BET_DRAW", "FLOP_RAISE_DRAW",
			"TURN_RAISE_DRAW", "RIVER_BET_DRAW", "RIVER_RAISE_DRAW",
			"FLOP_EXPECTED_BET_WEAK", "TURN_EXPECTED_BET_WEAK", "FLOP_NEUTRAL_BET_WEAK", 
			"TURN_NEUTRAL_BET_WEAK", "FLOP_UNEXPECTED_BET_WEAK", "TURN_UNEXPECTED_BET_WEAK",
			"FLOP_CATCHED_INI_BET_WEAK", "TURN_CATCHED_INI_BET_WEAK", "FLOP_RAISE_WEAK",
			"TURN_RAISE_WEAK", "RIVER_BET_WEAK", "RIVER_RAISE_WEAK",
			"OTHER"};
	
	/**
	 * Appended after all discovered names, so the LinkedHashSet keeps it last unless it was
	 * already found.
	 */
	private static final String[] PARAMETERS_FOR_ALL = {"PERIOD_CHANGE_STRATEGY"};	
	/**
	 * Serves both inside PARAMETER and as the split delimiter in parseBotFile, hence the escaped
	 * dot.
	 */
	private static final String KEY_REGEX = "sp\\.";
	/**
	 * Group 1 is the class name, which must end in Bot or Opponent, optionally followed by digits
	 * or p and then Base: "import a.b.FooBot17p5;" gives "a.b.FooBot17p5", but "import
	 * a.b.FooBotHelper;" does not match.
	 */
	private static final Pattern BOT_CLASS_NAME = Pattern.compile("^\\s*import\\s+(.*(Bot|Opponent)[0-9p]*(Base)*)\\s*;\\s*(//.*)?\\s*");
	/**
	 * The character just before sp. must be a non-identifier character, so "x = sp.FLOP_RAISE;"
	 * matches, but "esp.X" does not, and neither does sp. at the very start of a line.
	 */
	private static final Pattern PARAMETER = Pattern.compile("^.*[^a-zA-Z0-9_]+" + KEY_REGEX + "([A-Z0-9_]+)\\s*.*");
	/**
	 * Tested on each piece left after splitting on sp.: "f(sp.A_1, sp.B)" splits into "f(", "A_1,
	 * " and "B)", which yield A_1 and B.
	 */
	private static final Pattern OPENING_PARAMETER = Pattern.compile("^([A-Z0-9_]+)\\s*.*");
	
	/**
	 * Every caller reads its groups from here, so any later matches call replaces what an earlier
	 * one captured.
	 */
	private Matcher matcher = null;
	
	public void setPathToTxtDir(String path) {
		this.pathToTxtDir = path;
	}
	
	public void setPathToStarter(String path) {
		this.pathToStarter = path;
	}
	
	public void execute() throws BuildException {
		if (pathToTxtDir == null) {
			throw new BuildException("pathToTxtDir parameter not set");
		}
		if (pathToStarter == null) {
			throw new BuildException("pathToStarter parameter not set");
		}

		File starterFile = new File(pathToStarter);
		if (starterFile.exists()) {
			try {
				parseStarterFile(starterFile);
			} catch (Exception ex) {
				throw new BuildException(ex);
			}
		} else {
			throw new BuildException(pathToStarter + " - file not exist");
		}
	}
	
	/**
	 * Each matching import starts a fresh set ordered as: the bot's own names, then each linked
	 * class's names in import order, then the opponent's names. Duplicates keep their first
	 * position, and an import resolving outside the starter's root is skipped.
	 */
	private void parseStarterFile(File starterFile) {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(starterFile)))) {
			while (reader.ready()) {
				//reading and parsing starter file
				String line = reader.readLine();
				if (matches(BOT_CLASS_NAME, line)) {
					Set<String> botParamsSet = new LinkedHashSet<String>();
					//getting bot file name by class import as <import com.poker.play.limitbots.subpnlbots.PNLChameleonBot17p5;>
					String botFileName = getBotFileName(matcher.group(1));
					if (botFileName != null) {  
						File botFile = new File(botFileName);
						String botName = botFile.getName();
						System.out.println("Parsing " + botName + ":");
						System.out.println("Checking <" + botFileName + ">");
						Map<String, Set<String>> botSets = parseBotFile(botFile, true);
						//appending parameters from bot file
						botParamsSet.addAll(botSets.get("Parameters"));
						for (String linkedClass : botSets.get("Classes")) {
							//getting bot file name from each found class, reading and appending parameters from bot file 
							System.out.println("Checking <" + linkedClass + ">");
							// Linked classes are parsed with parseClasses false, so their own
							// imports and any generating method are not followed; the walk goes
							// one level deep.
							botParamsSet.addAll(parseBotFile(new File(linkedClass), false).get("Parameters"));
						}
						// A missing opponent source is not an error, because parseBotFile returns
						// empty sets for a file that does not exist.
						String opponentFileName = getOpponentFileByBot(botFileName);
						//getting opponent file name by bot file name, reading and appending parameters from opponent file 
						System.out.println("Checking <" + opponentFileName + ">");
						botParamsSet.addAll(parseBotFile(new File(opponentFileName), false).get("Parameters"));
						
						if (!botParamsSet.isEmpty()) {
							Collections.addAll(botParamsSet, PARAMETERS_FOR_ALL);
							//creating or updating txt file in pathToTxtDir
							updateTxtFileIfNeed(botParamsSet, botName);
						}	
					}
				}
			}
		} catch (Exception ex){
			throw new BuildException(ex);
		}
	}
	
	/**
	 * The tests run in order against the whole path, so the specific names win over the catch-all,
	 * and Chameleon or Balance anywhere else, even in a directory name, fails the build. Otherwise
	 * every Bot is replaced, e.g. "x/FooBot2.java" becomes "x/FooOpponent2.java".
	 */
	private static String getOpponentFileByBot(String botFileName) {
		if (botFileName.contains("PNLBalanceBot17")) {
			return botFileName.replace("PNLBalanceBot17", "PNLBalanceOpponent17p5");
		} else if (botFileName.contains("PNLChameleonBot17")) {
			return botFileName.replace("PNLChameleonBot17", "PNLBalanceOpponent17p6");
		} else if (botFileName.contains("PNLChameleonBot13")) {
			return botFileName.replace("PNLChameleonBot13", "PNLBalanceOpponent17p6");
		} else if (botFileName.contains("PNLChameleonBot18")) {
			return botFileName.replace("PNLChameleonBot18", "PNLBalanceOpponent18");
		} else if (botFileName.contains("SPINChameleonBot4")) {
			return botFileName.replace("SPINChameleonBot4", "SPINOpponent4");
		} else if (botFileName.contains("FLChameleonBot3")) {
			return botFileName.replace("FLChameleonBot3", "FLBalanceOpponent3");
		} else if (botFileName.contains("Chameleon") || botFileName.contains("Balance")) { 
			throw new BuildException("Undefined " + botFileName);
		} else { 
			return botFileName.replace("Bot", "Opponent");
		}
	}
	
	/**
	 * The source root is found by searching the starter path for the first 10 characters of the
	 * class path, ignoring case. For example, starter "K:\src\com\welvivik\S.java" and class
	 * "com.welvivik.b.FooBot" give "K:\src\com\welvivik\b\FooBot.java", with the root part
	 * spelled as in the starter path. The result is null when the prefix is not found. A class name
	 * shorter than 10 characters throws StringIndexOutOfBoundsException.
	 */
	private String getBotFileName(String classPath) {
		classPath = classPath.replace(".", File.separator);
		int index = pathToStarter.toLowerCase().indexOf(classPath.toLowerCase().substring(0, 10));
		return (index != -1) ? pathToStarter.substring(0, index) + classPath + ".java" : null;
	}
	
	/**
	 * Both keys are always present with a LinkedHashSet, even for a nonexistent file, so callers
	 * use get without a null check.
	 */
	private Map<String, Set<String>> parseBotFile(File file, Boolean parseClasses) {
		Map<String, Set<String>> botSets = new HashMap<String, Set<String>> (); 
		botSets.put("Classes", new LinkedHashSet<String>());
		botSets.put("Parameters", new LinkedHashSet<String>());
		if (file.exists()) {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)))){
				while (reader.ready()) {
					String line = reader.readLine();
					// An import matching BOT_CLASS_NAME is never scanned for parameters; this call
					// replaces the shared matcher, which the loop below sets again for each piece.
					if (matches(PARAMETER, line) && !matches(BOT_CLASS_NAME, line)) {						
						String[] parts = line.split(KEY_REGEX);
						for (String part : parts) {
							if (matches(OPENING_PARAMETER, part)) {
								botSets.get("Parameters").add(matcher.group(1));
							}
						}
					}
					if (parseClasses) {
						if (matches(BOT_CLASS_NAME, line)) {
							String linkedClass = getBotFileName(matcher.group(1));
							// An import outside the starter's source root has no file to read.
							if (linkedClass != null) {
								botSets.get("Classes").add(linkedClass);
							}
						}
						if (matches(GENERATING_METHOD, line)) {
							/*
							 * If a generating method (GENERATING_METHOD) is met, 
							 * then add all GENERATED_PARAMETER_NAMES to parameters of the bot, 
							 */
							Collections.addAll(botSets.get("Parameters"), GENERATED_PARAMETER_NAMES);
						}
					}
				}
			} catch (Exception ex) {
				throw new BuildException(ex);
			}
		}
		return botSets;
	}
	
	/**
	 * Only the last extension is dropped, so "FooBot.java" writes "<pathToTxtDir>/FooBot.txt"; a
	 * name without a dot is used whole.
	 */
	private void updateTxtFileIfNeed(Set<String> paramsSet, String fileName) {
		int dotIndex = fileName.lastIndexOf('.');
		if (dotIndex != -1) {
			fileName = fileName.substring(0, dotIndex);
		}
		File txtFile = new File(pathToTxtDir + File.separator + fileName + ".txt");
		if (isNeedUpdate(txtFile, paramsSet)) {
			System.out.println("Writing <" + txtFile + ">");
			// Overwrites the file as windows-1251 text in set order, ending each line with \n on
			// every platform.
			try (OutputStreamWriter writer = new OutputStreamWriter(new DataOutputStream(new FileOutputStream(txtFile)), "windows-1251")){
				for (String param : paramsSet) {
					writer.write(param);
					writer.write("\n");
				}
			} catch (Exception ex) {
				throw new BuildException(ex);
			}
		}
	}
	
	/**
	 * Existing lines are compared with Set.equals, which ignores order and repeats: a file holding
	 * "B" then "A" equals the set {A, B}, so reordering alone never causes a rewrite.
	 */
	private boolean isNeedUpdate(File txtFile, Set<String> paramsSet) {
		boolean result = !txtFile.exists();
		if (!result) {
			Set<String> paramsSetFromFile = new LinkedHashSet<String>();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(txtFile)))) {
				while (reader.ready()) {
					paramsSetFromFile.add(reader.readLine());
				}
			} catch (Exception ex) {
				throw new BuildException(ex);
			}
			result = !paramsSet.equals(paramsSetFromFile); 
		}
		return result;
	}
	
	private boolean matches(Pattern pattern, String string) {
		return (matcher = pattern.matcher(string)).matches();
	}
	
	/**
	 * Runs the task outside Ant with fixed Windows paths and fails with a BuildException if the
	 * starter file is absent.
	 */
	public static void main(String[] args) {
		BotParametersUpdater updater = new BotParametersUpdater();
		updater.setPathToTxtDir("k:\\runtime\\BotParametersUpdater");
		updater.setPathToStarter("k:\\trunk_clean\\src\\com\\gmware\\lib\\games\\holdem\\play\\PlayHoldemStarter.java");
		updater.execute();
	}
}
