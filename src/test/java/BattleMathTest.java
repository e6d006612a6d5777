/*
 * Unit tests of the combat formulas in BattleMath, pinning each result with hand-picked stats.
 * Randomness is fixed by replacing GameScreen's static random through reflection, so each expected
 * value follows from one known roll. Because the field is static, the stub stays in place for
 * later tests in the same run. fighter gives a combatant equal physical and magic stats, so one
 * combatant serves both kinds of formula.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.Test;

public class BattleMathTest {

   // every GameScreen.randomInt(minimum, ...) from now on gives minimum + value
   private static void roll(final int value) throws Exception {
      // Only nextInt() is overridden; any other Random method still draws real random values.
      Field random = GameScreen.class.getDeclaredField("random");
      random.setAccessible(true);
      random.set(null, new Random() {
         public int nextInt() {
            return value;
         }
      });
   }

   private static Combatant fighter(int attack, int defense, int element) {
      Combatant fighter = new Combatant();
      fighter.attack = (short)attack;
      fighter.defense = (short)defense;
      fighter.magicPower = (short)attack;
      fighter.magicDefense = (short)defense;
      fighter.element = (byte)element;
      return fighter;
   }

   @Test
   public void statsTakeTheSkillOfTheirOwnWeightRowAndTheBonus() {
      Combatant unit = fighter(50, 50, 1);
      unit.skillLevel = 2;
      unit.attackBonus = 20;
      // With element 1, skill level 2 and a 20 bonus, attack is expected at 72 while defense stays
      // at its base of 50.
      assertEquals(72, BattleMath.baseAttack(unit));
      assertEquals(50, BattleMath.baseDefense(unit));
      // row 1, the defense row, raises element 2
      unit.element = 2;
      // Element 2 moves the raise to defense: attack drops to 60, which is 50 plus its 20 percent
      // bonus.
      assertEquals(60, BattleMath.baseAttack(unit));
      assertEquals(60, BattleMath.baseDefense(unit));
      unit.element = 0;
      unit.defenseBonus = 10;
      // With element 0 only the bonuses remain: 50 plus 20 percent gives 60 for magic, and 50 plus
      // 10 percent gives 55 for defense and resist.
      assertEquals(60, BattleMath.baseMagic(unit));
      assertEquals(55, BattleMath.baseDefense(unit));
      assertEquals(55, BattleMath.baseResist(unit));
   }

   @Test
   public void damageHalvesTheDifferenceAtAMidRollAndIsNeverBelowOne() throws Exception {
      roll(10);
      Combatant attacker = fighter(100, 0, 0);
      Combatant defender = fighter(0, 60, 0);
      // An attack of 100 against a defense of 60 leaves 40, which is halved to 20 at roll 10; the
      // true flag expects 30.
      assertEquals(20, BattleMath.calcDamage(attacker, defender, false));
      assertEquals(30, BattleMath.calcDamage(attacker, defender, true));
      assertEquals(20, BattleMath.calcMagicDamage(attacker, defender, 0, false));
      assertEquals(40, BattleMath.calcDamageWithBonus(attacker, defender, 40, false));
      defender.isFront = false;
      // A defender in the back row takes the full 40.
      assertEquals(40, BattleMath.calcDamage(attacker, defender, false));
      // element 4 against element 1 is strong
      attacker.element = 4;
      defender.element = 1;
      defender.isFront = true;
      assertEquals(30, BattleMath.calcDamage(attacker, defender, false));
      defender.defense = 200;
      // A defense of 200 is above the attack, and the result is floored at 1.
      assertEquals(1, BattleMath.calcDamage(attacker, defender, false));
   }

   @Test
   public void theFasterRunnerEscapesMore() throws Exception {
      Combatant fast = fighter(0, 0, 0);
      fast.speed = 30;
      Combatant slow = fighter(0, 0, 0);
      slow.speed = 10;
      roll(99);
      assertTrue(BattleMath.rollEscape(fast, slow));
      assertFalse(BattleMath.rollEscape(slow, slow));
      // Rolls 64 and 65 bracket the point where the slow runner stops escaping the fast one.
      roll(64);
      assertTrue(BattleMath.rollEscape(slow, fast));
      roll(65);
      assertFalse(BattleMath.rollEscape(slow, fast));
   }

   @Test
   public void levelUpSpendsExpLevelByLevel() {
      Combatant unit = new Combatant();
      unit.level = 1;
      unit.exp = 220;
      // 220 exp at level 1 buys two levels, leaves 30 and sets expToNext to 160, while level stays
      // at 1: levelUp only returns the count.
      assertEquals(2, BattleMath.levelUp(unit));
      assertEquals(30, unit.exp);
      assertEquals(160, unit.expToNext);
      assertEquals(1, unit.level);
      unit.side = 1;
      unit.level = 2;
      unit.exp = 150;
      // On side 1 at level 2, 150 exp buys exactly one level, leaves nothing and sets 170 for the
      // next.
      assertEquals(1, BattleMath.levelUp(unit));
      assertEquals(0, unit.exp);
      assertEquals(170, unit.expToNext);
   }

   @Test
   public void groupPowerScalesByLevelGapWithinItsClamp() {
      Combatant player = new Combatant();
      player.level = 3;
      Monster[] group = new Monster[3];
      for(int index = 0; index < group.length; ++index) {
         group[index] = new Monster();
         group[index].attackPower = 100;
      }
      group[0].level = 5;
      group[1].level = 13;
      group[2].level = -7;
      // Each monster has a power of 100; level gaps of +2, +10 and -10 against the player's 3 give
      // 130, 150 and 10.
      assertEquals(130 + 150 + 10, BattleMath.calcGroupPower(group, player));
      // An empty group yields 1, not 0.
      assertEquals(1, BattleMath.calcGroupPower(new Monster[0], player));
   }

   @Test
   public void initiativeComparesTheHighestLivingLevels() throws Exception {
      Combatant ally = new Combatant();
      ally.level = 50;
      ally.alive = false;
      Combatant enemy = new Combatant();
      enemy.level = 5;
      // no ally alive: 2 * (0 - 5) + 20 = 10
      roll(9);
      // Roll 9 is below the threshold of 10 and roll 10 is not; the dead level-50 ally counts for
      // nothing.
      assertTrue(BattleMath.rollInitiative(new Combatant[]{ally}, new Combatant[]{enemy}));
      roll(10);
      assertFalse(BattleMath.rollInitiative(new Combatant[]{ally}, new Combatant[]{enemy}));
   }

   @Test
   public void luckAddsOnePerFullFifty() {
      Combatant unit = new Combatant();
      unit.luck = 49;
      assertEquals(7, BattleMath.applyLuck((short)7, unit));
      unit.luck = 50;
      // Luck 50 is the first value that adds one.
      assertEquals(8, BattleMath.applyLuck((short)7, unit));
   }
}
