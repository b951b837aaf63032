import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * One test for each job of the game, driven through the running MIDlet's keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest extends Phone.Base {

    @Test
    public void job01_splashRunsItsFullTimeThenTheTitle() throws Exception {
        // This runs first, before any test has called toTitle, so elapsedTime must have run its
        // full 2048 and licenseState reached 1 on its own; state 2 is the one toTitle would
        // otherwise force.
        assertEquals(2048L, ((Number) Phone.get(Phone.type("Game"), "elapsedTime")).longValue());
        assertEquals(1, Phone.num(Phone.type("Game"), "licenseState"));
        assertEquals("GameScreen", Phone.current().getClass().getName());
        assertEquals(2, Phone.state());
    }

    @Test
    public void job02_titleMenuAndNewGame() throws Exception {
        Phone.toTitle();
        // Four RIGHTs from entry 0 reach 4, a fifth wraps to 0, and LEFT from 0 wraps back to 4,
        // so the title menu is a ring of five entries.
        Phone.press(Phone.RIGHT, 4);
        assertEquals(4, Phone.num(Phone.screen, "menuIndex"));
        Phone.press(Phone.RIGHT);
        assertEquals(0, Phone.num(Phone.screen, "menuIndex"));
        Phone.press(Phone.LEFT);
        assertEquals(4, Phone.num(Phone.screen, "menuIndex"));
        // RIGHT from 4 wraps to entry 0, whose FIRE passes through state 1 before play; the two
        // frames give the opening dialog time to appear.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.state());
        assertTrue(Phone.waitState(7, 60));
        assertEquals(0, Phone.num(Phone.world(), "sceneId"));
        Phone.frames(2);
        assertTrue(Phone.bool(Phone.screen.getClass(), "dialogActive"));
        assertEquals(50, Phone.num(Phone.screen.getClass(), "dialogGroup"));
    }

    @Test
    public void job03_continueLoadsTheSavedHeroAndScene() throws Exception {
        Phone.newGame();
        // Saves scene 10 and level 7, then puts level back to 1 in memory, so the asserts after
        // Continue pass only if the values came from the save.
        Phone.set(Phone.world(), "sceneId", 10);
        Phone.set(Phone.hero(), "level", 7);
        Phone.call(Phone.world(), "saveGame");
        Phone.set(Phone.hero(), "level", 1);
        Phone.toTitle();
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitState(7, 60));
        assertEquals(10, Phone.num(Phone.world(), "sceneId"));
        assertEquals(7, Phone.num(Phone.hero(), "level"));
        assertNotNull(Phone.get(Phone.world(), "monsters"));
    }

    @Test
    public void job04_soundOffAndOnAndTheTownMusic() throws Exception {
        Class midi = Phone.type("MidiPlayer");
        Phone.toTitle();
        // Entry 2 opens state 4, where DOWN then FIRE sets MidiPlayer.ison to 0 and returns to the
        // title.
        Phone.press(Phone.RIGHT, 2);
        Phone.press(Phone.FIRE);
        assertEquals(4, Phone.state());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.num(midi, "ison"));
        assertEquals(2, Phone.state());
        // Reopening that screen and firing with no DOWN sets ison back to 1, so a new game's first
        // sound must be STARTED.
        Phone.press(Phone.RIGHT, 2);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.num(midi, "ison"));
        Phone.newGame();
        Object music = Phone.get(((Object[]) Phone.get(Phone.screen, "sounds"))[0], "midiPlayer");
        assertEquals(javax.microedition.media.Player.STARTED, ((javax.microedition.media.Player) music).getState());
        // a track of a type the phone cannot play stays silent: play, stop and close do not throw
        String[] types = (String[]) Phone.get(midi, "_mtype");
        // Entry 1 of the static _mtype array is swapped for an unplayable type while one
        // MidiPlayer is built and driven; the finally block restores it even if a call throws,
        // since later tests share the array.
        String type = types[1];
        types[1] = "audio/amr";
        try {
            Object silent = midi.getConstructor(int.class, int.class).newInstance(1, 1);
            Phone.call(silent, "play");
            Phone.call(silent, "stop");
            Phone.call(silent, "close");
        } finally {
            types[1] = type;
        }
    }

    @Test
    public void job05_helpHasThreePages() throws Exception {
        Phone.toTitle();
        // Entry 3 opens state 5; three RIGHTs stop at index 2 instead of wrapping as the title
        // menu does, LEFT steps back to 1, and FIRE returns to the title.
        Phone.press(Phone.RIGHT, 3);
        Phone.press(Phone.FIRE);
        assertEquals(5, Phone.state());
        Phone.press(Phone.RIGHT, 3);
        assertEquals(2, Phone.num(Phone.screen, "menuIndex"));
        Phone.press(Phone.LEFT);
        assertEquals(1, Phone.num(Phone.screen, "menuIndex"));
        Phone.press(Phone.FIRE);
        assertEquals(2, Phone.state());
    }

    @Test
    public void job07_walkRunWallsNpcsAndTheView() throws Exception {
        Phone.newGame();
        Object hero = Phone.hero();
        assertEquals("巨鹿城", Phone.get(Phone.get(Phone.world(), "level"), "mapName"));
        int x = Phone.num(hero, "posX");
        int view = Phone.num(Phone.type("TileMap"), "viewX");
        Phone.hold(Phone.RIGHT, 6);
        assertTrue(Phone.num(hero, "posX") > x);
        assertEquals(9, Phone.num(hero, "state"));
        // a second press while the walk's first ticks run starts a run, which goes on alone
        Phone.call(hero, "setState", 9);
        Phone.frames(6);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.RIGHT);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Phone.RIGHT);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.RIGHT);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Phone.RIGHT);
        Phone.frames(2);
        // State 24 is the run: in three frames it must cover at least 2 × 9 = 18 pixels and push
        // TileMap.viewX past where it started.
        assertEquals(24, Phone.num(hero, "state"));
        x = Phone.num(hero, "posX");
        Phone.frames(3);
        assertTrue(Phone.num(hero, "posX") >= x + 2 * 9);
        assertTrue(Phone.num(Phone.type("TileMap"), "viewX") > view);
        // the wall on the left edge and the NPC at (109, 189) both stop the walk
        Phone.call(hero, "setState", 9);
        // From x 40, a 15-frame LEFT hold ends at x 16. The two frames before the hold let the new
        // position and state take effect.
        Phone.set(hero, "posX", 40);
        Phone.set(hero, "posY", 300);
        Phone.frames(2);
        Phone.hold(Phone.LEFT, 15);
        assertEquals(16, Phone.num(hero, "posX"));
        Phone.call(hero, "setState", 9);
        // At y 185 the hero is level with the NPC, so a walk right from x 80 stops at 109 - 12 - 1
        // = 96, short of the NPC's x 109.
        Phone.set(hero, "posX", 80);
        Phone.set(hero, "posY", 185);
        Phone.frames(2);
        Phone.hold(Phone.RIGHT, 15);
        assertEquals(109 - 12 - 1, Phone.num(hero, "posX"));
    }

    @Test
    public void job08_talkOpensATypedDialogAndAdvancesTheQuest() throws Exception {
        Phone.newGame();
        assertEquals(0, Phone.num(Phone.world(), "stage"));
        // walk up to the NPC at (109, 189) from below; the NPC stops the walk
        Phone.set(Phone.hero(), "posX", 112);
        Phone.set(Phone.hero(), "posY", 230);
        Phone.hold(Phone.UP, 12);
        // From y 230 the UP hold stops at 189 + 10 + 1 = 200, just below the NPC, and FIRE from
        // there opens dialog group 0.
        assertEquals(189 + 10 + 1, Phone.num(Phone.hero(), "posY"));
        Phone.press(Phone.FIRE);
        Class s = Phone.screen.getClass();
        assertTrue(Phone.bool(s, "dialogActive"));
        assertEquals(0, Phone.num(s, "dialogGroup"));
        // Two three-frame waits must show more characters the second time, so the text is typed
        // out over frames rather than shown whole.
        Phone.frames(3);
        int shown = Phone.num(s, "visibleChars");
        Phone.frames(3);
        assertTrue(Phone.num(s, "visibleChars") > shown);
        assertEquals(1, Phone.num(Phone.screen, "speakerType"));
        Phone.closeDialog();
        assertEquals(1, Phone.num(Phone.world(), "stage"));
    }

    @Test
    public void job09_questCountsKillsAndEndsWithTheCredits() throws Exception {
        Phone.newGame();
        Object world = Phone.world();
        // With 9 of 10 steps done at stage 1, one kind-0 kill in scene 10 completes the step:
        // stage goes to 2, stepCount back to 0, and taskTimer starts.
        Phone.set(world, "stage", 1);
        Phone.set(world, "stepTarget", 10);
        Phone.set(world, "stepCount", 9);
        Phone.enterScene(10, 180, 60);
        killOne(0);
        assertEquals(2, Phone.num(world, "stage"));
        assertEquals(0, Phone.num(world, "stepCount"));
        assertTrue(Phone.num(world, "taskTimer") > 0);
        // a scripted dialog on entering scene 12 at stage 5
        Phone.set(world, "stage", 5);
        // Dialog group 3 must open within two frames of arriving, and closing it is what moves
        // stage to 6.
        Phone.enterScene(12, 186, 60);
        Phone.frames(2);
        assertTrue(Phone.bool(Phone.screen.getClass(), "dialogActive"));
        assertEquals(3, Phone.num(Phone.screen.getClass(), "dialogGroup"));
        Phone.closeDialog();
        assertEquals(6, Phone.num(world, "stage"));
        // the last boss ends the quest: the credits roll, then the title
        Phone.set(world, "stage", 21);
        // A stepTarget of 1 lets the single kind-14 kill in scene 33 finish stage 21; state 18
        // must follow within 10 frames, and the title within 80 after that.
        Phone.set(world, "stepTarget", 1);
        Phone.enterScene(33, 186, 340);
        killOne(14);
        assertTrue(Phone.waitState(18, 10));
        assertTrue(Phone.waitState(2, 80));
    }

    /** Puts the hero beside the first living monster of a kind, strong enough to kill it. */
    static Object killOne(int kind) throws Exception {
        Object hero = Phone.hero();
        Object[] monsters = (Object[]) Phone.get(Phone.world(), "monsters");
        for (Object m : monsters) {
            // Dead monsters of the kind are skipped, so a kind already killed in this scene still
            // yields a living one.
            if (Phone.num(m, "dataIndex") == kind && Phone.num(m, "hp") > 0) {
                // Attack 500 against hp 1 makes any landed hit fatal.
                Phone.set(hero, "attack", 500);
                Phone.set(m, "hp", 1);
                Phone.set(m, "chaseRange", 0);
                Phone.set(m, "range", 0);
                // Each of up to 20 rounds re-reads the monster's position, puts the hero 14 pixels
                // to its left in state 9 with facing and direction 0, and fires, so a miss or a
                // moved monster costs only another round.
                for (int i = 0; i < 20 && Phone.num(m, "hp") > 0; i++) {
                    Phone.set(hero, "posX", Phone.num(m, "posX") - 14);
                    Phone.set(hero, "posY", Phone.num(m, "posY"));
                    Phone.set(hero, "facing", 0);
                    Phone.set(hero, "direction", 0);
                    Phone.call(hero, "setState", 9);
                    Phone.frames(1);
                    Phone.press(Phone.FIRE);
                    Phone.frames(3);
                }
                assertTrue("kind " + kind + " never died", Phone.num(m, "hp") <= 0);
                return m;
            }
        }
        throw new AssertionError("no monster of kind " + kind);
    }

    @Test
    public void job10_doorsLoadTheNextScene() throws Exception {
        Phone.newGame();
        // Stage 1 plus unlockDoors opens the way; holding DOWN from (186, 360) walks into a door,
        // and the screen passes states 15 and 14 before play resumes in scene 10 at y 60 with six
        // monsters.
        Phone.set(Phone.world(), "stage", 1);
        Phone.call(Phone.get(Phone.world(), "level"), "unlockDoors");
        Phone.set(Phone.hero(), "posX", 186);
        Phone.set(Phone.hero(), "posY", 360);
        Phone.hold(Phone.DOWN, 6);
        assertTrue(Phone.waitState(15, 30));
        assertTrue(Phone.waitState(14, 40));
        assertEquals(10, Phone.num(Phone.world(), "sceneId"));
        assertTrue(Phone.waitState(7, 20));
        assertEquals(60, Phone.num(Phone.hero(), "posY"));
        assertEquals(6, ((Object[]) Phone.get(Phone.world(), "monsters")).length);
    }

    @Test
    public void job11_meleeChainsHitsKillsAndRewards() throws Exception {
        Phone.newGame();
        Phone.enterScene(10, 180, 60);
        Object hero = Phone.hero();
        Object[] monsters = (Object[]) Phone.get(Phone.world(), "monsters");
        Object m = monsters[0];
        // Hp 1000 keeps the monster alive so the chain can be watched. With the hero 14 pixels to
        // its left, two FIRE presses one frame apart must leave the hero in state 10 past
        // frameStep 4, with damage dealt and comboCount above 0.
        Phone.set(m, "hp", 1000);
        Phone.set(m, "maxHp", 1000);
        Phone.set(m, "chaseRange", 0);
        Phone.set(m, "range", 0);
        Phone.set(hero, "posX", Phone.num(m, "posX") - 14);
        Phone.set(hero, "posY", Phone.num(m, "posY"));
        Phone.frames(2);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.frames(4);
        assertEquals(10, Phone.num(hero, "state"));
        assertTrue(Phone.num(hero, "frameStep") > 4);
        assertTrue(Phone.num(m, "hp") < 1000);
        assertTrue(Phone.num(hero, "comboCount") > 0);
        // Gold and experience are read only after eight more frames, so killOne's kill alone must
        // raise both.
        Phone.frames(8);
        int gold = Phone.num(hero, "gold");
        int xp = Phone.num(hero, "experience");
        Phone.set(hero, "level", 30);
        killOne(Phone.num(m, "dataIndex"));
        assertTrue(Phone.num(hero, "gold") > gold);
        assertTrue(Phone.num(hero, "experience") > xp);
        // out of view, a dead monster comes back at its spawn point
        Phone.set(hero, "posX", 300);
        Phone.set(hero, "posY", 360);
        Phone.frames(5);
        assertTrue(Phone.num(m, "hp") > 0);
    }

    @Test
    public void job12_monstersStrikeAndTheHeroDies() throws Exception {
        Phone.newGame();
        Phone.enterScene(10, 180, 60);
        Object hero = Phone.hero();
        Object m = ((Object[]) Phone.get(Phone.world(), "monsters"))[0];
        // With hp 10 beside the first monster, the loop waits up to 40 frames for any hit. Then hp
        // 1 makes the next hit fatal, and state 32 must follow within 80 frames with hp at or
        // below 0.
        Phone.set(hero, "hp", 10);
        Phone.set(hero, "posX", Phone.num(m, "posX") - 14);
        Phone.set(hero, "posY", Phone.num(m, "posY"));
        for (int i = 0; i < 40 && Phone.num(hero, "hp") == 10; i++) {
            Phone.frames(1);
        }
        assertTrue(Phone.num(hero, "hp") < 10);
        Phone.set(hero, "hp", 1);
        assertTrue(Phone.waitState(32, 80));
        assertTrue(Phone.num(hero, "hp") <= 0);
    }

    @Test
    public void job13_levelUpRefillsAndGivesPoints() throws Exception {
        Phone.newGame();
        Phone.enterScene(10, 180, 60);
        Object hero = Phone.hero();
        // Experience 19 plus one kind-0 kill reaches level 2, which refills hp from 1 and mana
        // from 0 to their maximums, leaves 6 skill points and starts effectTimer.
        Phone.set(hero, "experience", 19);
        Phone.set(hero, "hp", 1);
        Phone.set(hero, "mana", 0);
        killOne(0);
        assertEquals(2, Phone.num(hero, "level"));
        assertEquals(Phone.num(hero, "maxHp"), Phone.num(hero, "hp"));
        assertEquals(Phone.num(hero, "maxMana"), Phone.num(hero, "mana"));
        assertEquals(6, Phone.num(hero, "skillPoints"));
        assertTrue(Phone.num(hero, "effectTimer") > 0);
    }

    @Test
    public void job14_skillsCycleCastAndTheRageSpecial() throws Exception {
        Phone.newGame();
        Object hero = Phone.hero();
        // tierLevels is static on Game, so setting tier 1 to 2 and tier 2 to 0 makes those skills
        // usable here; both are written back to -1 at the end.
        byte[] tiers = (byte[]) Phone.get(Phone.type("Game"), "tierLevels");
        tiers[1] = 2;
        tiers[2] = 0;
        // Here '1' cycles skillIndex and '3' casts, with six frames between casts. Mana goes from
        // 10 to 8 on the first cast, with eight shots in playerShots. Index 2 then costs 4 (8 to
        // 4) and sets flashTimer above 40. From 2, '1' wraps to 0, whose cast takes 3 (4 to 1) and
        // raises hp from 1 to 3.
        Phone.press('1');
        assertEquals(1, Phone.num(hero, "skillIndex"));
        Phone.set(hero, "mana", 10);
        Phone.press('3');
        Phone.frames(2);
        assertEquals(8, ((java.util.Vector) Phone.get(Phone.world(), "playerShots")).size());
        assertEquals(8, Phone.num(hero, "mana"));
        Phone.frames(6);
        Phone.press('1');
        Phone.press('3');
        Phone.frames(2);
        assertEquals(4, Phone.num(hero, "mana"));
        assertTrue(Phone.num(hero, "flashTimer") > 40);
        Phone.frames(6);
        Phone.press('1');
        assertEquals(0, Phone.num(hero, "skillIndex"));
        Phone.set(hero, "hp", 1);
        Phone.press('3');
        Phone.frames(2);
        assertEquals(1, Phone.num(hero, "mana"));
        assertEquals(3, Phone.num(hero, "hp"));
        Phone.frames(6);
        // A comboCount of 100 lets '0' start state 11, which spends the whole combo back to 0.
        Phone.set(hero, "comboCount", 100);
        Phone.press('0');
        Phone.frames(1);
        assertEquals(11, Phone.num(hero, "state"));
        assertEquals(0, Phone.num(hero, "comboCount"));
        tiers[1] = -1;
        tiers[2] = -1;
    }

    @Test
    public void job15_pickupsRestoreSixtyPercent() throws Exception {
        Phone.newGame();
        Object hero = Phone.hero();
        Phone.set(hero, "hp", 1);
        Phone.set(hero, "mana", 0);
        // Two pickups land on the hero, the last argument 1 then 0; three frames later hp is 1 + 6
        // = 7 and mana 0 + 6 = 6.
        Phone.call(Phone.type("Game"), "addPickup", Phone.num(hero, "posX"), Phone.num(hero, "posY"), 1);
        Phone.call(Phone.type("Game"), "addPickup", Phone.num(hero, "posX"), Phone.num(hero, "posY"), 0);
        Phone.frames(3);
        assertEquals(7, Phone.num(hero, "hp"));
        assertEquals(6, Phone.num(hero, "mana"));
    }

    @Test
    public void job16_inGameMenuRows() throws Exception {
        Phone.newGame();
        // SOFT_LEFT in play opens state 3, whose first row resumes play. Other rows open state 4,
        // which SOFT_RIGHT leaves back to state 3, and state 5; UP then FIRE after leaving state 5
        // ends on the title.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(3, Phone.state());
        Phone.press(Phone.FIRE);
        assertEquals(7, Phone.state());
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(4, Phone.state());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(3, Phone.state());
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        assertEquals(5, Phone.state());
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(2, Phone.state());
    }

    @Test
    public void job17_saveThenContinueRestoresTheHero() throws Exception {
        Phone.newGame();
        Object world = Phone.world();
        Object hero = Phone.hero();
        Phone.set(world, "stage", 4);
        // This marks item 12 as owned and puts item 9 in slot 0, so the restore must cover items
        // as well as the hero's fields.
        ownArmourAndWearSword();
        Object[] values = {"level", 5, "experience", 33, "hp", 21, "maxHp", 40, "mana", 7, "attack", 15,
                "defense", 9, "gold", 1234, "ingots", 17, "strength", 8, "vitality", 6, "agility", 5,
                "skillPoints", 2, "posX", 120, "posY", 250};
        for (int i = 0; i < values.length; i += 2) {
            Phone.set(hero, (String) values[i], values[i + 1]);
        }
        // SOFT_LEFT, three DOWNs and FIRE save through the in-game menu and drop back to play;
        // stage is then cleared, so the later check of 4 can pass only from the save.
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.FIRE);
        assertEquals(7, Phone.state());
        Phone.set(world, "stage", 0);
        Phone.toTitle();
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitState(7, 60));
        assertEquals(4, Phone.num(world, "stage"));
        for (int i = 0; i < values.length; i += 2) {
            assertEquals((String) values[i], ((Number) values[i + 1]).intValue(), Phone.num(hero, (String) values[i]));
        }
        assertEquals(9, ((byte[]) Phone.get(Phone.type("Game"), "equippedItems"))[0]);
        assertEquals(1, ((byte[]) Phone.get(Phone.type("Game"), "itemCounts"))[12]);
    }

    static void ownArmourAndWearSword() throws Exception {
        byte[] counts = (byte[]) Phone.get(Phone.type("Game"), "itemCounts");
        counts[12] = 1;
        ((byte[]) Phone.get(Phone.type("Game"), "equippedItems"))[0] = 9;
    }

    @Test
    public void job18_characterMenuPages() throws Exception {
        Phone.newGame();
        Object hero = Phone.hero();
        // SOFT_RIGHT opens state 22 and FIRE opens state 19, where SOFT_LEFT spends a point for +2
        // attack and leaves 2 points.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(22, Phone.state());
        Phone.press(Phone.FIRE);
        assertEquals(19, Phone.state());
        int attack = Phone.num(hero, "attack");
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(attack + 2, Phone.num(hero, "attack"));
        assertEquals(2, Phone.num(hero, "skillPoints"));
        Phone.press(Phone.SOFT_RIGHT);
        // equipment: the weapon slot lists the owned weapon, which is then worn
        ((byte[]) Phone.get(Phone.type("Game"), "itemCounts"))[9] = 1;
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(20, Phone.state());
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(21, Phone.state());
        assertEquals(1, Phone.num(Phone.type("Game"), "itemIndexCount"));
        Phone.press(Phone.FIRE);
        assertEquals(20, Phone.state());
        assertEquals(9, ((byte[]) Phone.get(Phone.type("Game"), "equippedItems"))[0]);
        assertEquals(attack + 2 + 4, Phone.num(hero, "attack"));
        // quest info: the dialog of the current stage
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(7, Phone.state());
        assertTrue(Phone.bool(Phone.screen.getClass(), "dialogActive"));
        assertEquals(30, Phone.num(Phone.screen.getClass(), "dialogGroup"));
        Phone.closeDialog();
    }

    @Test
    public void job19_shopsBuyAndSell() throws Exception {
        Phone.newGame();
        Object hero = Phone.hero();
        Phone.set(hero, "gold", 50);
        Phone.set(hero, "ingots", 10);
        // At (105, 325) FIRE opens dialog 21; closing it opens state 24 with three items, and FIRE
        // buys item 9 for 2 ingots, 10 to 8.
        Phone.set(hero, "posX", 105);
        Phone.set(hero, "posY", 325);
        Phone.frames(2);
        Phone.press(Phone.FIRE);
        assertEquals(21, Phone.num(Phone.screen.getClass(), "dialogGroup"));
        Phone.closeDialog();
        assertEquals(24, Phone.state());
        assertEquals(3, Phone.num(Phone.type("Game"), "itemIndexCount"));
        Phone.press(Phone.FIRE);
        byte[] counts = (byte[]) Phone.get(Phone.type("Game"), "itemCounts");
        assertEquals(1, counts[9]);
        assertEquals(8, Phone.num(hero, "ingots"));
        // After SOFT_RIGHT leaves the shop, the trader at (45, 110) opens dialog 51 and then state
        // 23, where FIRE sells item 9 back: its count goes from 1 to 0 and gold from 50 to 51.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.set(hero, "posX", 45);
        Phone.set(hero, "posY", 110);
        Phone.frames(2);
        Phone.press(Phone.FIRE);
        assertEquals(51, Phone.num(Phone.screen.getClass(), "dialogGroup"));
        Phone.closeDialog();
        assertEquals(23, Phone.state());
        Phone.press(Phone.FIRE);
        assertEquals(0, counts[9]);
        assertEquals(51, Phone.num(hero, "gold"));
    }

    @Test
    public void job20_treasureShop() throws Exception {
        Phone.newGame();
        Object hero = Phone.hero();
        Class sms = Phone.type("SmsSender");
        Phone.set(hero, "ingots", 20);
        Phone.set(hero, "gold", 100);
        // STAR opens state 26. Its first row, state 27, trades ingots for 10 skill points, and the
        // second row's purchase leaves 11 ingots and 0 gold out of 20 and 100.
        Phone.press(Phone.STAR);
        assertEquals(26, Phone.state());
        Phone.press(Phone.FIRE);
        assertEquals(27, Phone.state());
        int points = Phone.num(hero, "skillPoints");
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(points + 10, Phone.num(hero, "skillPoints"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(11, Phone.num(hero, "ingots"));
        assertEquals(0, Phone.num(hero, "gold"));
        Phone.press(Phone.SOFT_RIGHT);
        // Row 3, state 30, sets buyTripled and takes ingots from 11 to 1. Row 4, state 31, then
        // cannot pay, so buyGoldDouble stays false and the screen moves to state 29.
        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.FIRE);
        assertEquals(30, Phone.state());
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.bool(Phone.screen, "buyTripled"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.DOWN, 4);
        Phone.press(Phone.FIRE);
        assertEquals(31, Phone.state());
        Phone.press(Phone.SOFT_LEFT);
        assertFalse(Phone.bool(Phone.screen, "buyGoldDouble"));
        // short of ingots: the top-up screen, whose billing never pays
        assertEquals(29, Phone.state());
        // Two SOFT_LEFTs send the SMS request; after ten frames requested is true, completed is
        // still false, and neither the state nor the ingots have changed.
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.SOFT_LEFT);
        Phone.frames(10);
        assertTrue(Phone.bool(sms, "requested"));
        assertFalse(Phone.bool(sms, "completed"));
        assertEquals(29, Phone.state());
        assertEquals(1, Phone.num(hero, "ingots"));
        // paid (set by this test alone): the waiting screen adds 10 ingots
        Phone.set(sms, "completed", true);
        assertTrue(Phone.waitState(33, 10));
        assertTrue(Phone.waitState(29, 20));
        assertEquals(11, Phone.num(hero, "ingots"));
        assertFalse(Phone.bool(sms, "completed"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(31, Phone.state());
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.bool(Phone.screen, "buyGoldDouble"));
        // The screen object lives for the whole JVM, so both flags are cleared for the tests after
        // this one.
        Phone.set(Phone.screen, "buyTripled", false);
        Phone.set(Phone.screen, "buyGoldDouble", false);
    }

    @Test
    public void job21_reviveInTownOrBackToTitle() throws Exception {
        Phone.newGame();
        Phone.enterScene(10, 180, 60);
        Object hero = Phone.hero();
        // takeDamage 1000 kills the hero in scene 10. In state 32, SOFT_LEFT takes ingots from 5
        // to 0 and revives the hero in scene 0 at x 50 with full hp and mana; a second death
        // answered with SOFT_RIGHT goes to the title.
        Phone.set(hero, "ingots", 5);
        Phone.set(hero, "mana", 0);
        Phone.call(hero, "takeDamage", 1000);
        assertTrue(Phone.waitState(32, 40));
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(0, Phone.num(hero, "ingots"));
        assertTrue(Phone.waitState(7, 80));
        assertEquals(0, Phone.num(Phone.world(), "sceneId"));
        assertEquals(Phone.num(hero, "maxHp"), Phone.num(hero, "hp"));
        assertEquals(Phone.num(hero, "maxMana"), Phone.num(hero, "mana"));
        assertEquals(50, Phone.num(hero, "posX"));
        Phone.call(hero, "takeDamage", 1000);
        assertTrue(Phone.waitState(32, 40));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, Phone.state());
    }

    @Test
    public void job22_hidingPausesPlay() throws Exception {
        Phone.newGame();
        // Showing a Form hides GameScreen and the state becomes 9. If hidden frames are not
        // painted, frames(3) runs out its 200 × 3 + 3000 = 3600 ms limit, and the check still
        // holds.
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        display.setCurrent(new Form("call"));
        Phone.frames(3);
        assertEquals(9, Phone.state());
        display.setCurrent((javax.microedition.lcdui.Displayable) Phone.screen);
        Phone.frames(5);
        assertEquals(9, Phone.state());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(7, Phone.state());
    }
}
