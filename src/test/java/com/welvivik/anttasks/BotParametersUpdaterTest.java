/*
 * Checks the bot-parameters target of the example build. It writes a starter class that imports
 * two bots, plus bot, base-class and opponent sources that read sp.* fields. It then runs the
 * target with the starter path and an output folder and compares the text file written for each
 * bot. A second run checks that a file holding the same names in another order is left untouched.
 */
package com.welvivik.anttasks;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class BotParametersUpdaterTest extends ExampleBuild {

    @Test
    public void writesParametersOfEachBot() throws Exception {
        String play = "Work/src/com/welvivik/play/";
        // The two play imports decide which bots get a file, FooBot.txt and FLChameleonBot3.txt;
        // the trailing comment on the second import does not stop it from counting.
        File starter = write(play + "PlayStarter.java", "package com.welvivik.play;",
                "import com.welvivik.play.FooBot;", "import com.welvivik.play.FLChameleonBot3; // limit", "public class PlayStarter {}");
        // FLOP_RAISE is read twice here and TURN_RAISE again in FooOpponent, yet each appears only
        // once in the expected FooBot.txt.
        write(play + "FooBot.java", "import com.welvivik.play.FooBotBase;", "import org.other.OtherBot;", "class FooBot extends FooBotBase {",
                "    int a = sp.FLOP_RAISE + sp.TURN_RAISE;", "    int b = sp.FLOP_RAISE;", "}");
        write(play + "FooBotBase.java", "class FooBotBase {", "    int c = sp.BASE_LIMIT;", "}");
        write(play + "FooOpponent.java", "class FooOpponent {", "    int d = sp.OPPONENT_LIMIT, e = sp.TURN_RAISE;", "}");
        write(play + "FLChameleonBot3.java", "class FLChameleonBot3 {", "    protected int getBetRaiseTypeParameter(int street) {",
                "        return sp.CHAMELEON_LIMIT;", "    }", "}");
        write(play + "FLBalanceOpponent3.java", "class FLBalanceOpponent3 {", "    int f = sp.BALANCE_LIMIT;", "}");
        File txtDir = tmp.newFolder("txt");
        String[] properties = {"txt.dir", txtDir.getPath(), "starter", starter.getPath()};
        run("bot-parameters", properties);

        File fooTxt = new File(txtDir, "FooBot.txt");
        List<String> foo = Files.readAllLines(fooTxt.toPath());
        // The expected order is the bot's names, then its base class's, then the opponent's, with
        // PERIOD_CHANGE_STRATEGY appended although no source reads it.
        assertEquals(Arrays.asList("FLOP_RAISE", "TURN_RAISE", "BASE_LIMIT", "OPPONENT_LIMIT", "PERIOD_CHANGE_STRATEGY"), foo);
        List<String> chameleon = Files.readAllLines(new File(txtDir, "FLChameleonBot3.txt").toPath());
        assertEquals("FLOP_EXPECTED_BET", chameleon.get(0));
        // Only the first line and the last four are pinned, so whatever the task writes between
        // them is not checked here.
        assertEquals(Arrays.asList("OTHER", "CHAMELEON_LIMIT", "BALANCE_LIMIT", "PERIOD_CHANGE_STRATEGY"),
                chameleon.subList(chameleon.size() - 4, chameleon.size()));

        // The same names in another order count as unchanged, so the file is not rewritten.
        Collections.reverse(foo);
        Files.write(fooTxt.toPath(), foo);
        run("bot-parameters", properties);
        // A rewrite would restore the original order, so equality with the reversed list shows the
        // second run kept the file.
        assertEquals(foo, Files.readAllLines(fooTxt.toPath()));
    }
}
