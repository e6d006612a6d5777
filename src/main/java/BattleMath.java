/**
 * Static combat arithmetic on Combatant fields. Each stat getter scales a raw stat by 10 plus a
 * skill bonus, which statWeights grants to one element per stat, and then by a percentage bonus,
 * using integer arithmetic. The damage methods subtract the defender's scaled stat from the
 * attacker's, then multiply by the element matchup, a critical factor, rear-row doubling and a
 * random spread, and never return less than 1. The chance rolls draw on GameScreen.randomInt, and
 * levelUp changes the unit's experience fields.
 */
public class BattleMath {

   /**
    * Row r has its single 1 in column r+1, so element 0 never gets a skill bonus. Attack reads row
    * 0, defense row 1.
    */
   static final byte[][] statWeights = new byte[][]{{0, 1, 0, 0, 0, 0}, {0, 0, 1, 0, 0, 0}, {0, 0, 0, 1, 0, 0}, {0, 0, 0, 0, 1, 0}, {0, 0, 0, 0, 0, 1}};
   /**
    * The damage methods index this as [defender element][attacker element]. 10 is neutral, so 15
    * gives one and a half times and 6 gives six tenths of neutral damage; row and column 0 are all
    * 10.
    */
   static final byte[][] matchupTable = new byte[][]{{10, 10, 10, 10, 10, 10}, {10, 10, 6, 10, 15, 10}, {10, 15, 10, 10, 10, 6}, {10, 10, 10, 10, 6, 15}, {10, 6, 10, 15, 10, 10}, {10, 10, 15, 6, 10, 10}};


   public static boolean rollEvade(Combatant target) {
      return GameScreen.randomInt(0, 99) <= target.evasion;
   }

   public static boolean rollEscape(Combatant runner, Combatant chaser) {
      // Speeds must not sum to zero. Equal speeds give 60+35 = 95; runner 30 against chaser 10
      // gives 125, so the roll always passes.
      int threshold = runner.speed * 120 / (runner.speed + chaser.speed) + 35;
      return GameScreen.randomInt(0, 99) < threshold;
   }

   public static int baseAttack(Combatant unit) {
      // Example: attack 50, bonus 0 and an unweighted element give 50*10*100/1000 = 50. Element 1
      // at skill level 2 gives 50*12*100/1000 = 60, so each skill level adds a tenth.
      return unit.attack * (10 + statWeights[0][unit.element] * unit.skillLevel) * (100 + unit.attackBonus) / 1000;
   }

   public static int baseMagic(Combatant unit) {
      return unit.magicPower * (10 + statWeights[2][unit.element] * unit.skillLevel) * (100 + unit.attackBonus) / 1000;
   }

   public static int baseDefense(Combatant unit) {
      return unit.defense * (10 + statWeights[1][unit.element] * unit.skillLevel) * (100 + unit.defenseBonus) / 1000;
   }

   public static int baseResist(Combatant unit) {
      return unit.magicDefense * (10 + statWeights[4][unit.element] * unit.skillLevel) * (100 + unit.defenseBonus) / 1000;
   }

   public static int calcDamage(Combatant attacker, Combatant defender, boolean critical) {
      // With a neutral matchup, a front-row defender, no critical and a random draw of 10, this is
      // gap*10*20*1*100/40000, half the attack-minus-defense gap. A critical uses 3*(10+skill
      // bonus) in place of 20, which is 1.5 times with no bonus. A rear-row defender doubles the
      // result, and a gap of zero or less yields the floor of 1.
      return Math.max(1, (baseAttack(attacker) - baseDefense(defender)) * matchupTable[defender.element][attacker.element] * (critical?3 * (10 + statWeights[3][attacker.element] * attacker.skillLevel):20) * (defender.isFront?1:2) * (90 + GameScreen.randomInt(0, 20)) / 40000);
   }

   public static int calcMagicDamage(Combatant attacker, Combatant defender, int bonus, boolean critical) {
      return Math.max(1, (bonus + baseMagic(attacker) - baseResist(defender)) * matchupTable[defender.element][attacker.element] * (critical?3 * (10 + statWeights[3][attacker.element] * attacker.skillLevel):20) * (defender.isFront?1:2) * (90 + GameScreen.randomInt(0, 20)) / 40000);
   }

   public static int calcDamageWithBonus(Combatant attacker, Combatant defender, int bonus, boolean critical) {
      return Math.max(1, (bonus + baseAttack(attacker) - baseDefense(defender)) * matchupTable[defender.element][attacker.element] * (critical?3 * (10 + statWeights[3][attacker.element] * attacker.skillLevel):20) * (defender.isFront?1:2) * (90 + GameScreen.randomInt(0, 20)) / 40000);
   }

   public static int identityBonus(Combatant unit, int value) {
      return value;
   }

   public static int calcGroupPower(Combatant[] monsters, Combatant player) {
      int total = 0;

      for(int index = 0; index < monsters.length; ++index) {
         int scaled = ((Monster)monsters[index]).attackPower * (100 + 15 * (monsters[index].level - player.level)) / 100;
         // Each level the monster is above the player adds 15% of attackPower, and each level
         // below removes 15%. The result is clamped to between a tenth and 150% of attackPower:
         // attackPower 100 eight levels below gives -20, which is raised to 10.
         int clamped = Math.max(((Monster)monsters[index]).attackPower / 10, Math.min(((Monster)monsters[index]).attackPower * 150 / 100, scaled));
         total += clamped;
      }

      return Math.max(total, 1);
   }

   /**
    * Consumes experience level by level, starting at unit.level, and returns the levels gained
    * without changing unit.level. Example: side 0, level 1, exp 200 pays 50, then 140, then stops
    * at a threshold of 160 with exp 10. It returns 2 and leaves expToNext at 160.
    */
   public static int levelUp(Combatant unit) {
      int level = unit.level;

      int threshold;
      do {
         if(level == 1) {
            threshold = 50;
            unit.expToNext = 50;
         } else {
            threshold = (unit.side == 0?100:110) + 20 * level;
            unit.expToNext = threshold;
         }

         if(unit.exp < threshold) {
            return level - unit.level;
         }

         ++level;
         unit.exp -= threshold;
      } while(true);
   }

   public static boolean rollInitiative(Combatant[] allies, Combatant[] enemies) {
      int roll = GameScreen.randomInt(1, 100);
      int allyLevel = 0;
      int enemyLevel = 0;

      int index;
      for(index = 0; index < allies.length; ++index) {
         if(allies[index].alive) {
            allyLevel = Math.max(allyLevel, allies[index].level);
         }
      }

      for(index = 0; index < enemies.length; ++index) {
         if(enemies[index].alive) {
            enemyLevel = Math.max(enemyLevel, enemies[index].level);
         }
      }

      // Uses the highest living level on each side, or 0 if none are alive. Allies at 10 against
      // enemies at 5 give 30, so a roll of 30 or less succeeds.
      return roll <= 2 * (allyLevel - enemyLevel) + 20;
   }

   public static int applyLuck(short value, Combatant unit) {
      // Integer division: luck 49 adds nothing and luck 100 adds 2.
      return value + unit.luck / 50;
   }
}
