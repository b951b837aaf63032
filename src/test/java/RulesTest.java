/*
 * Checks the game's rules by driving the running game through the Phone helpers, which look
 * classes up by name, call methods by name and read or set fields by name. Tests run in ascending
 * name order, so rule1 runs before any test in this class starts a new game, and rule6, which
 * starts none, sees whatever state rule5 left. Most tests call Phone.newGame, force hero or world
 * fields to known values, call one rule and assert on the fields afterwards. Arrays fetched once,
 * such as the doors or the item counts, are expected to show later changes, so the test relies on
 * getting the game's own arrays.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules the jobs rest on, in a fresh game of their own.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest extends Phone.Base {

    @Test
    public void rule1_integrityChecksPassAfterTheFullSplashAndNoSaveYet() throws Exception {
        // The calls return boxed results, so each hash check is compared with Boolean.FALSE as an
        // object.
        Class game = Phone.type("Game");
        assertEquals(Boolean.FALSE, Phone.call(game, "verifyHash0"));
        assertEquals(Boolean.FALSE, Phone.call(game, "verifyHash1"));
        assertEquals(Boolean.FALSE, Phone.call(game, "verifyHash2"));
        // openResource is given the Game class and a path, and must find the item data there.
        assertNotNull(Phone.call(game, "openResource", game, "/item.dat"));
        Phone.newGame();
        assertEquals(Boolean.FALSE, Phone.call(Phone.world(), "loadGame"));
    }

    @Test
    public void rule2_questCountsOnlyTheWantedKindAndDoorsUnlockAsStagesPass() throws Exception {
        Phone.newGame();
        Object world = Phone.world();
        short[][] doors = (short[][]) Phone.get(Phone.get(world, "level"), "doors");
        // Each pair is a door index and the stage whose nextStage call opens it; column 9 of a
        // door's row holds 1 while locked and 0 once open. For {6, 5}, setting stage to 4 and
        // calling nextStage must clear doors[6][9].
        int[][] unlocks = {{0, 1}, {6, 5}, {1, 8}, {13, 14}, {2, 17}, {20, 20}};
        for (int[] u : unlocks) {
            assertEquals("door " + u[0], 1, doors[u[0]][9]);
        }
        // stage 0 -> 1 through the NPC's story dialog; stage 1 counts ten kills of kind 0 only
        Phone.call(world, "nextStage");
        assertEquals(1, Phone.num(world, "stage"));
        assertEquals(10, Phone.num(world, "stepTarget"));
        // Reaching stage 1 opens door 0, while door 6 waits for stage 5.
        assertEquals(0, doors[0][9]);
        assertEquals(1, doors[6][9]);
        // An event of kind 3 adds nothing while stage 1 wants kind 0.
        Phone.call(world, "onStageEvent", 3);
        assertEquals(0, Phone.num(world, "stepCount"));
        for (int i = 0; i < 9; i++) {
            Phone.call(world, "onStageEvent", 0);
        }
        assertEquals(9, Phone.num(world, "stepCount"));
        assertEquals(1, Phone.num(world, "stage"));
        // The tenth kind-0 event meets stepTarget 10, so the stage moves to 2, stepCount resets
        // and taskTimer is set to 30.
        Phone.call(world, "onStageEvent", 0);
        assertEquals(2, Phone.num(world, "stage"));
        assertEquals(0, Phone.num(world, "stepCount"));
        assertEquals(30, Phone.num(world, "taskTimer"));
        for (int[] u : unlocks) {
            // Stage is forced to one below the pair's stage so that nextStage lands exactly on it.
            Phone.set(world, "stage", u[1] - 1);
            Phone.call(world, "nextStage");
            assertEquals("door " + u[0], 0, doors[u[0]][9]);
        }
        // the boss stages count one kill of their boss
        int[][] targets = {{3, 10}, {6, 1}, {10, 15}, {12, 20}, {15, 1}, {17, 20}, {19, 20}, {21, 1}, {2, 0}};
        for (int[] t : targets) {
            // The result is cast to Number because its boxed type is not fixed by the test.
            assertEquals("stage " + t[0], t[1], ((Number) Phone.call(world, "eventsToClear", t[0])).intValue());
        }
    }

    @Test
    public void rule3_damageLessDefenceIsAtLeastOne() throws Exception {
        Phone.newGame();
        Object hero = Phone.hero();
        Phone.set(hero, "hp", 100);
        Phone.set(hero, "defense", 2);
        // 5 damage less 2 defence takes 3, so hp falls from 100 to 97.
        Phone.call(hero, "takeDamage", 5);
        assertEquals(97, Phone.num(hero, "hp"));
        // The hit that landed set cooldown, so it is cleared for the next hit to count.
        Phone.set(hero, "cooldown", 0);
        // 1 less 2 defence is -1, raised to the floor of 1, so hp goes from 97 to 96.
        Phone.call(hero, "takeDamage", 1);
        assertEquals(96, Phone.num(hero, "hp"));
        // while hurt, and while the shield holds, hits are ignored
        Phone.call(hero, "takeDamage", 50);
        assertEquals(96, Phone.num(hero, "hp"));
        Phone.set(hero, "cooldown", 0);
        // With cooldown clear, a running flashTimer alone still blocks the hit.
        Phone.set(hero, "flashTimer", 10);
        Phone.call(hero, "takeDamage", 50);
        assertEquals(96, Phone.num(hero, "hp"));
        Phone.set(hero, "flashTimer", 0);
        // Enters a scene so that the world holds monsters; monsters[0] is the target.
        Phone.enterScene(10, 180, 60);
        Object m = ((Object[]) Phone.get(Phone.world(), "monsters"))[0];
        Phone.set(m, "hp", 50);
        Phone.set(m, "defense", 3);
        // 5 less defence 3 takes 2, from 50 to 48; the next hit of 2 is floored to 1, from 48 to
        // 47, with no cooldown reset needed between them.
        Phone.call(m, "takeDamage", 5);
        assertEquals(48, Phone.num(m, "hp"));
        Phone.call(m, "takeDamage", 2);
        assertEquals(47, Phone.num(m, "hp"));
    }

    @Test
    public void rule4_levelNeedsLevelSquaredTimesTwentyAndHalvesUnlessDoubled() throws Exception {
        Phone.newGame();
        Object hero = Phone.hero();
        Phone.set(hero, "level", 1);
        Phone.set(hero, "experience", 0);
        // Gains are halved while buyTripled is off: 39 gives 19, under the 1 × 1 × 20 = 20 needed
        // at level 1.
        Phone.call(hero, "addExperience", 39);
        assertEquals(1, Phone.num(hero, "level"));
        assertEquals(19, Phone.num(hero, "experience"));
        // 2 halves to 1, making 20, so the hero reaches level 2 and experience resets to 0.
        Phone.call(hero, "addExperience", 2);
        assertEquals(2, Phone.num(hero, "level"));
        assertEquals(0, Phone.num(hero, "experience"));
        // one level a call at most; the rest carries over
        Phone.call(hero, "addExperience", 400);
        assertEquals(3, Phone.num(hero, "level"));
        assertEquals(120, Phone.num(hero, "experience"));
        // With buyTripled on, 60 is added whole: 120 + 60 = 180 = 3 × 3 × 20, so level 4 with
        // nothing left.
        Phone.set(Phone.screen, "buyTripled", true);
        Phone.call(hero, "addExperience", 60);
        assertEquals(4, Phone.num(hero, "level"));
        assertEquals(0, Phone.num(hero, "experience"));
        Phone.set(Phone.screen, "buyTripled", false);
        // At level 36 even 10000 experience raises no level.
        Phone.set(hero, "level", 36);
        Phone.call(hero, "addExperience", 10000);
        assertEquals(36, Phone.num(hero, "level"));
    }

    @Test
    public void rule5_pricesAndSkillTiers() throws Exception {
        Phone.newGame();
        Object world = Phone.world();
        Object hero = Phone.hero();
        Class game = Phone.type("Game");
        byte[] counts = (byte[]) Phone.get(game, "itemCounts");
        // Entry 1 of tierLevels is the one that items 3 to 5 change below.
        byte[] tiers = (byte[]) Phone.get(game, "tierLevels");
        // equipment (item 10, price 5) is paid in ingots, and needs as much gold as well
        Phone.set(hero, "gold", 4);
        Phone.set(hero, "ingots", 20);
        // With 20 ingots but gold 4, below the price of 5, nothing is bought.
        Phone.call(world, "buyItem", 10, 1);
        assertEquals(0, counts[10]);
        Phone.set(hero, "gold", 5);
        // At gold 5 the purchase goes through: 20 − 5 = 15 ingots, and the gold is checked but not
        // spent.
        Phone.call(world, "buyItem", 10, 1);
        assertEquals(1, counts[10]);
        assertEquals(15, Phone.num(hero, "ingots"));
        assertEquals(5, Phone.num(hero, "gold"));
        Phone.set(hero, "ingots", 4);
        // 4 ingots are short of 5, so the count stays 1.
        Phone.call(world, "buyItem", 10, 1);
        assertEquals(1, counts[10]);
        // selling pays half the price, rounded down
        Phone.call(world, "sellItem", 10, 1);
        assertEquals(0, counts[10]);
        assertEquals(7, Phone.num(hero, "gold"));
        // skills: gold buys a higher tier only, and the new tier replaces the group's old one
        Phone.set(hero, "gold", 200);
        // Item 3 costs 30 of the 200 gold, and entry 1 of the tiers stays 0.
        Phone.call(world, "buyItem", 3, 1);
        assertEquals(0, tiers[1]);
        assertEquals(170, Phone.num(hero, "gold"));
        // Item 5 costs 120, from 170 to 50, sets the tier to 2 and takes item 3 out of the counts,
        // so the group holds only its newest tier.
        Phone.call(world, "buyItem", 5, 1);
        assertEquals(2, tiers[1]);
        assertEquals(0, counts[3]);
        assertEquals(1, counts[5]);
        assertEquals(50, Phone.num(hero, "gold"));
        // Item 4 would not raise the tier held, so neither tier nor gold changes.
        Phone.call(world, "buyItem", 4, 1);
        assertEquals(2, tiers[1]);
        assertEquals(50, Phone.num(hero, "gold"));
        // an item above the hero's level cannot be worn
        counts[11] = 1;
        Phone.call(world, "equipItem", 11);
        assertEquals(-1, ((byte[]) Phone.get(game, "equippedItems"))[0]);
    }

    @Test
    public void rule6_drawQueueReadsClipBytesAsUnsigned() throws Exception {
        Class sprites = Phone.type("SpriteManager");
        Class map = Phone.type("TileMap");
        // Positions are taken from the map's view origin, so the frame sits 7 across and 300 down
        // from it.
        int x = Phone.num(map, "viewX") + 7;
        int y = Phone.num(map, "viewY") + 300;
        // a 200 by 200 frame whose bottom-left corner is on screen is queued at its full size
        Phone.call(sprites, "addImageObjectBytes", 56, x, y, new byte[]{0, 0, (byte) 200, (byte) 200}, 36, 0, 0);
        short[] posX = (short[]) Phone.get(sprites, "posX");
        short[] posY = (short[]) Phone.get(sprites, "posY");
        short[] image = (short[]) Phone.get(sprites, "imageId");
        // The scan keeps the last slot whose position and image both match.
        int slot = -1;
        for (int i = 0; i < posX.length; i++) {
            if (posX[i] == x && posY[i] == y && image[i] == 56) {
                slot = i;
            }
        }
        assertTrue(slot >= 0);
        // A width and height of 200 show the bytes were read unsigned and the frame was queued
        // unclipped.
        assertEquals(200, ((short[]) Phone.get(sprites, "frameW"))[slot]);
        assertEquals(200, ((short[]) Phone.get(sprites, "frameH"))[slot]);
    }
}
